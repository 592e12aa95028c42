package welredex.ml.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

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
		_device=new DatagramSocket(0, InetAddress.getByName("localhost"));
		_device.setSoTimeout(10000);
		TestSupport.requestTable();
		TestSupport.sql("drop table if exists ml_device_address, ml_listening, ml_device",
			new String(Files.readAllBytes(Paths.get("sql/device_tracking.sql")), "UTF-8"),
			"insert into test_request values (1, 'dt', 'S', 'C', 'ann', '1h', '1s')");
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
		TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER
			+"address_deactivation = update ml_device_address set active = 'n' where device_name = ? and medium = ? and address = ?\nEND\n"+GATEWAYS+CARRIER
			+"BEGIN devicetracker(dt)\nudp_gateway = udp\nsmtp_gateway = mail\nconfirm_action = no\nEND\n");
	}

	private String receive() throws Exception
	{
		DatagramPacket p=new DatagramPacket(new byte[512], 512);
		_device.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	@Test
	public void sendsByUdpWithTheDevicesListenerProtocol() throws Exception
	{
		device(1, true);
		assertEquals("[S]C1", receive());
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
		assertTrue(receive().matches("\\[S\\]C[0-9a-z]{3}0000012"));
		assertTrue(_mail.waitForIncomingEmail(10000, 1));
		assertEquals("n", TestSupport.query("select active from ml_device_address where medium = '_UDP_'"));
	}

	private void assertSetupFails(String setup, String message) throws Exception
	{
		try
		{
			TestSupport.start(setup);
			fail();
		}
		catch (Exception e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void rejectsBadSetups() throws Exception
	{
		assertSetupFails("BEGIN carrier(c)\nsms_email_domain = acme.example\nEND\n", "A carrier needs network_provider_id.");
		assertSetupFails(GATEWAYS+"BEGIN devicetracker(dt)\nudp_gateway = udp\nsmtp_gateway = post\nconfirm_action = no\nEND\n",
			"Device tracker dt: SMTP gateway post not found.");
	}
}
