/*
 * Checks confirmations as a hosting server hands them to Manager.receiveConfirmation, with a
 * PL/pgSQL test_confirm that logs its arguments as one space-separated line and returns id % 10.
 * Requests go out over a UDP gateway with confirm_delivery = yes, so each notification waits for
 * an ack, and every test waits for that state before confirming.
 */
package welredex.ml.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramSocket;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import welredex.ml.script.InOutInteger;
import welredex.ml.script.ServerContext;

public class HostTest
{
	static final String UDP="BEGIN udp(udp)\nconfirm_delivery = yes\nconfirm_action = no\nlisteners_are_900 = no\nEND\n";
	/**
	 * Twelve placeholders: the return value plus the eleven function arguments.
	 */
	static final String HANDLER="confirm_handler = {? = call test_confirm(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}\n";

	private DatagramSocket _listener;
	private String _address;

	@Before
	public void setUp() throws Exception
	{
		_listener=TestSupport.listener();
		_address="localhost:"+_listener.getLocalPort();
		TestSupport.requestTable();
		// Doubled quotes inside the function body yield a quoted space for concat_ws. Returning id
		// % 10 lets each request choose its result: ids 1, 2 and 3 give 1, 2 and 3.
		TestSupport.sql("drop table if exists test_confirm_log", "create table test_confirm_log (id integer, line varchar(512))",
			"create or replace function test_confirm(nr integer, id integer, code integer, device varchar, respondent varchar,"
			+" action_return varchar, action varchar, gateway varchar, address varchar, subject varchar, content varchar) returns integer as"
			+" 'begin insert into test_confirm_log values (id, concat_ws('' '', nr, id, code, device, respondent, action_return, action,"
			+" gateway, address, subject, content)); return id % 10; end' language plpgsql");
	}

	@After
	public void tearDown() throws Exception
	{
		TestSupport.stop();
		_listener.close();
	}

	private static void confirm(Notifier n, int request, String code, String device) throws Exception
	{
		// The device goes in twice, and r and a land in the log as action return and action, after
		// device and respondent.
		Manager.receiveConfirmation(new InOutInteger(), device, device, String.valueOf(n.getId()), String.valueOf(request), code, "r", "a");
	}

	private void request(int id) throws Exception
	{
		TestSupport.sql("insert into test_request values ("+id+", 'udp', 's', 'c', '"+_address+"', '1h', '1h')");
	}

	private static void waitForAck(final Notifier n, final int id) throws Exception
	{
		// Polls until the notification exists and waits for an ack, the state confirm() needs.
		TestSupport.waitFor(() -> n.getNotification(String.valueOf(id)) != null && n.getNotification(String.valueOf(id)).isWaitingForAck());
	}

	@Test
	public void hostedManagerUsesTheServersPropertiesAndConnection() throws Exception
	{
		request(1);
		ServerContext sc=new ServerContext(TestSupport.CONNECT);
		Properties notifier=new Properties();
		notifier.setProperty("enable", "yes");
		notifier.setProperty("gui", "off");
		notifier.setProperty("poll_every", "1s");
		notifier.setProperty("request_cursor", "select id, gateway, subject, content, address, resend_interval, time_to_live from test_request");
		notifier.setProperty("request_delete", "delete from test_request where id = ?");
		// Notifier keys go in under scope notifier(n) with no connect string; the gateway keys go
		// under an empty scope in the alias(name).property form.
		sc.setProperties("SIS", "notifier(n)", notifier);
		Properties rest=new Properties();
		rest.setProperty("udp(udp).enable", "yes");
		rest.setProperty("udp(udp).confirm_delivery", "yes");
		rest.setProperty("udp(udp).confirm_action", "no");
		rest.setProperty("udp(udp).listeners_are_900", "no");
		sc.setProperties("SIS", "", rest);
		// Clears the previous Manager and the default instance before this one is built from the
		// server context; assigning _manager lets tearDown stop it.
		TestSupport.stop();
		TestSupport._manager=new Manager(sc);
		Notifier n=TestSupport._manager.getNotifier("n");
		// No connect_string was set, so this connection comes from the server context.
		assertNotNull(n.getDatabaseConnection());
		waitForAck(n, 1);
		confirm(n, 1, "1", "phone");
		TestSupport.waitFor(() -> TestSupport.query("select id from test_request") == null);
		sc.shutdown();
		assertFalse(n.isAlive());
	}

	@Test
	public void confirmHandlerGetsTheValuesAndItsResultDecides() throws Exception
	{
		request(1);
		request(2);
		request(3);
		Notifier n=TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER+HANDLER+"END\n"+UDP).getNotifier("n");
		for (int i=1; i <= 3; i++)
			waitForAck(n, i);
		for (int i=1; i <= 3; i++)
			confirm(n, i, "1", "phone");
		TestSupport.waitFor(() -> "3".equals(TestSupport.query("select count(*) from test_confirm_log")));
		// The first value, 0, is the handler's nr for a plain confirmation; compare -4 in the
		// wrong-device test.
		assertEquals("0 1 1 phone phone r a udp "+_address+" s c", TestSupport.query("select line from test_confirm_log where id = 1"));
		// Result 1 keeps request 1 in the table with its notification still waiting; result 2
		// deletes request 2; result 3 ends the wait for 3.
		assertEquals("1", TestSupport.query("select id from test_request where id = 1"));
		assertTrue(n.getNotification("1").isWaitingForAck());
		TestSupport.waitFor(() -> TestSupport.query("select id from test_request where id = 2") == null);
		assertFalse(n.getNotification("3").isWaitingForAck());
	}

	@Test
	public void ackFromAnotherDeviceTakesTheWrongRespondentBranch() throws Exception
	{
		TestSupport.deviceTables();
		TestSupport.sql("insert into ml_device values ('phone', 2)", "insert into ml_listening values ('ann', 'phone', 'y')",
			"insert into ml_device_address values ('phone', '_UDP_', '"+_address+"', 'y', now())",
			"insert into test_request values (1, 'dt', 's', 'c', 'ann', '1h', '1h')");
		Notifier n=TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER+HANDLER+"END\n"+DeviceTrackerTest.GATEWAYS
			+"BEGIN devicetracker(dt)\nudp_gateway = udp\nsmtp_gateway = mail\nconfirm_action = no\nEND\n").getNotifier("n");
		waitForAck(n, 1);
		// The ack names tablet while only phone belongs to ann, so the handler gets nr -4.
		confirm(n, 1, "1", "tablet");
		TestSupport.waitFor(() -> TestSupport.query("select line from test_confirm_log") != null);
		assertTrue(TestSupport.query("select line from test_confirm_log").startsWith("-4 1 1 tablet"));
	}

	@Test
	public void rejectsBadConfirmations() throws Exception
	{
		request(1);
		Notifier n=TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER+"END\n"+UDP).getNotifier("n");
		waitForAck(n, 1);
		// An empty code returns quietly even though notifier 999 does not exist.
		Manager.receiveConfirmation(new InOutInteger(), "", "", "999", "1", "", "", "");
		// An unknown request id on a known notifier throws nothing either.
		confirm(n, 42, "1", "phone");
		try
		{
			Manager.receiveConfirmation(new InOutInteger(), "", "", "999", "1", "1", "", "");
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Notifier 999 not found.", e.getMessage());
		}
		try
		{
			confirm(n, 1, "5", "phone");
			fail();
		}
		catch (Exception e)
		{
			assertEquals("The confirmation code is out of range.", e.getMessage());
		}
		// After the rejected calls the request is still there, so none of them acted on it.
		Thread.sleep(1500);
		assertEquals("1", TestSupport.query("select id from test_request"));
	}
}
