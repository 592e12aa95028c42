/*
 * Checks the SMTP gateway against a GreenMail server on port 25: a good address gets the mail with
 * its attributes, a bad one goes to the notifier's error handler, and only the gateway whose
 * password matches the GreenMail user delivers.
 */
package welredex.ml.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class SmtpGatewayTest
{
	private GreenMail _mail=new GreenMail(new ServerSetup(25, null, "smtp"));

	@After
	public void tearDown() throws Exception
	{
		TestSupport.stop();
		_mail.stop();
	}

	@Test
	public void deliversMailAndReportsFailedSendToErrorHandler() throws Exception
	{
		// Started here, not in a shared setUp, because the second test must set its user before
		// starting.
		_mail.start();
		TestSupport.requestTable();
		// Request 2's address, @, cannot be sent; test_error_handler logs code, id and gateway and
		// returns 2.
		TestSupport.sql("drop table if exists test_error",
			"create table test_error (code integer, id integer, gateway varchar(128))",
			"create or replace function test_error_handler(code integer, id integer, gateway varchar) returns integer as"
			+" 'begin insert into test_error values (code, id, gateway); return 2; end' language plpgsql",
			"insert into test_request values (1, 'mail', 'Hello', 'Body', 'user@example.com', '1h', '1h')",
			"insert into test_request values (2, 'mail', 'Hello', 'Body', '@', '1h', '1h')");
		TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER+"error_handler = {? = call test_error_handler(?, ?, ?)}\nEND\n"
			+"BEGIN smtp(mail)\nserver = localhost\nsender = notifier@localhost\nconfirm_delivery = no\nconfirm_action = no\nlisteners_are_900 = no\nEND\n");

		assertTrue(_mail.waitForIncomingEmail(10000, 1));
		MimeMessage m=_mail.getReceivedMessages()[0];
		assertEquals("user@example.com", m.getAllRecipients()[0].toString());
		assertEquals("Hello", m.getSubject());
		// The body is the content with the attributes appended.
		assertTrue(((String)m.getContent()).trim().matches("Body[0-9a-z]{3}0000012"));

		TestSupport.waitFor(() -> TestSupport.query("select id from test_request where id = 2") == null);
		// The failed send reached the handler as code -8, and after the handler's result 2 the
		// request was deleted.
		assertEquals("-8 2 mail", TestSupport.query("select code || ' ' || id || ' ' || gateway from test_error"));
	}

	@Test
	public void logsInWithUserAndPassword() throws Exception
	{
		_mail.setUser("notifier@localhost", "notifier", "secret");
		_mail.start();
		TestSupport.requestTable();
		TestSupport.sql("insert into test_request values (1, 'wrong', 'S', 'C', 'a@example.com', '1h', '1h')",
			"insert into test_request values (2, 'right', 'S', 'C', 'b@example.com', '1h', '1h')");
		// Both gateways share these lines and differ only by the password that precedes them in
		// each block.
		String gateway="server = localhost\nsender = notifier@localhost\nuser = notifier\nconfirm_delivery = no\nconfirm_action = no\nlisteners_are_900 = no\nEND\n";
		TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER+"END\nBEGIN smtp(wrong)\npassword = guess\n"+gateway
			+"BEGIN smtp(right)\npassword = secret\n"+gateway);

		assertTrue(_mail.waitForIncomingEmail(10000, 1));
		// Just one message: the gateway with the wrong password delivered nothing.
		assertEquals(1, _mail.getReceivedMessages().length);
		assertEquals("b@example.com", _mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}
}
