/*
 * Checks a device tracker gateway, dt, against PostgreSQL, a GreenMail SMTP server on port 25 and
 * a local UDP socket that receives as the phone. Each test first queues a request for listener
 * ann, then device() fills the device tables and starts the Manager last, so the first poll finds
 * everything in place.
 */
package welredex.ml.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class DeviceTrackerTest
{
	static final String GATEWAYS="BEGIN udp(udp)\nconfirm_delivery = no\nconfirm_action = no\nlisteners_are_900 = no\nconfirm_timeout = 2s\nEND\n"
		+"BEGIN smtp(mail)\nserver = localhost\nsender = notifier@localhost\nconfirm_delivery = no\nconfirm_action = no\nlisteners_are_900 = no\nEND\n";
	static final String CARRIER="BEGIN carrier(acme)\nnetwork_provider_id = acme\nsms_email_user_prefix = sms\nsms_email_domain = acme.example\nEND\n";

	private GreenMail _mail=new GreenMail(new ServerSetup(25, null, "smtp"));
	private DatagramSocket _device;

	@Before
	public void setUp() throws Exception
	{
		_mail.start();
		_device=TestSupport.listener();
		TestSupport.requestTable();
		TestSupport.deviceTables();
		// Columns follow the request cursor: id, gateway, subject, content, address, resend
		// interval, time to live; here the address is a listener name, not a network address.
		TestSupport.sql("insert into test_request values (1, 'dt', 'S', 'C', 'ann', '1h', '1s')");
	}

	@After
	public void tearDown() throws Exception
	{
		TestSupport.stop();
		_mail.stop();
		_device.close();
	}

	private void device(int protocol, boolean udp) throws Exception
	{
		TestSupport.sql("insert into ml_device values ('phone', "+protocol+")", "insert into ml_listening values ('ann', 'phone', 'y')",
			"insert into ml_device_address values ('phone', 'acme', '5551234', 'y', now())",
			"insert into ml_device_address values ('phone', '_UDP_', 'localhost:"+_device.getLocalPort()+"', '"+(udp ? "y" : "n")+"', now())");
		// address_deactivation is what turns the UDP row to 'n' in the fallback test.
		TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER
			+"address_deactivation = update ml_device_address set active = 'n' where device_name = ? and medium = ? and address = ?\nEND\n"+GATEWAYS+CARRIER
			+"BEGIN devicetracker(dt)\nudp_gateway = udp\nsmtp_gateway = mail\nconfirm_action = no\nEND\n");
	}

	@Test
	public void sendsByUdpWithTheDevicesListenerProtocol() throws Exception
	{
		device(1, true);
		// With protocol 1 the attributes after [S]C are just 1, against ten characters for
		// protocol 2.
		assertEquals("[S]C1", TestSupport.receive(_device));
	}

	@Test
	public void sendsSmsMailWithoutAnActiveUdpAddress() throws Exception
	{
		device(2, false);
		assertTrue(_mail.waitForIncomingEmail(10000, 1));
		assertEquals("sms5551234@acme.example", _mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}

	@Test
	public void fallsBackToMailWhenNoConfirmationComes() throws Exception
	{
		device(2, true);
		// Nothing confirms this datagram, so after the udp gateway's 2-second confirm_timeout the
		// tracker mails the SMS address and deactivates the UDP one.
		assertTrue(TestSupport.receive(_device).matches("\\[S\\]C[0-9a-z]{3}0000012"));
		assertTrue(_mail.waitForIncomingEmail(10000, 1));
		assertEquals("n", TestSupport.query("select active from ml_device_address where medium = '_UDP_'"));
	}

	@Test
	public void rejectsBadSetups() throws Exception
	{
		TestSupport.assertSetupFails("BEGIN carrier(c)\nsms_email_domain = acme.example\nEND\n", "A carrier needs network_provider_id.");
		TestSupport.assertSetupFails(GATEWAYS+"BEGIN devicetracker(dt)\nudp_gateway = udp\nsmtp_gateway = post\nconfirm_action = no\nEND\n",
			"Device tracker dt: SMTP gateway post not found.");
	}
}
