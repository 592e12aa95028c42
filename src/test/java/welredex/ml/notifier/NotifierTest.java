/*
 * Checks a notifier end to end over PostgreSQL and a local UDP socket (polling, delivery,
 * deletion, reconnecting, shutdown and the time columns), plus helpers tested without a running
 * Manager. startNotifier wraps TestSupport.NOTIFIER in a notifier(n) block at verbosity 2 and adds
 * the UDP gateway with confirmations off.
 */
package welredex.ml.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Test;

public class NotifierTest
{
	private DatagramSocket _listener;

	@After
	public void tearDown() throws Exception
	{
		TestSupport.stop();
		if (_listener != null)
			_listener.close();
	}

	private String listen() throws Exception
	{
		_listener=TestSupport.listener();
		return "localhost:"+_listener.getLocalPort();
	}

	private Notifier startNotifier(String extra) throws Exception
	{
		return TestSupport.start("verbosity = 2\nBEGIN notifier(n)\n"+TestSupport.NOTIFIER+extra+"END\n"+TestSupport.UDP).getNotifier("n");
	}

	@Test
	public void pollsDeliversByUdpAndDeletesWhenTimeToLiveHasPassed() throws Exception
	{
		TestSupport.requestTable();
		// Time to live 2s with a 1h resend interval: one datagram, then the row is deleted.
		TestSupport.sql("insert into test_request values (1, 'udp', 'hello', 'world', '"+listen()+"', '1h', '2s')");
		startNotifier("");
		assertTrue(TestSupport.receive(_listener).matches("\\[hello\\]world[0-9a-z]{3}0000012"));
		TestSupport.waitFor(() -> TestSupport.query("select id from test_request") == null);
	}

	@Test
	public void shutdownQueryEndsItsNotifierWhileMainWaitsForTheOther() throws Exception
	{
		TestSupport.requestTable();
		TestSupport.sql("drop table if exists test_shutdown", "create table test_shutdown (name varchar(8), answer varchar(8))",
			"insert into test_shutdown values ('a', 'no'), ('b', 'no')");
		// Each notifier appends its name and the closing quote, giving where name = 'a' or 'b'.
		String notifier=TestSupport.NOTIFIER+"shutdown_query = select answer from test_shutdown where name = '";
		String file=TestSupport.setupFile("BEGIN notifier(a)\n"+notifier+"a'\nEND\nBEGIN notifier(b)\n"+notifier+"b'\nEND\n");
		TestSupport.stop();
		Thread main=new Thread(() -> {
			try
			{
				// Manager.main returns only once the last notifier has ended, which this thread's
				// liveness shows.
				Manager.main(new String[] {file});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		main.start();
		TestSupport.waitFor(() -> Manager.getDefaultInstance() != null);
		TestSupport._manager=Manager.getDefaultInstance();
		Notifier a=TestSupport._manager.getNotifier("a");
		// Two poll periods with shutdown_query answering no leave a running.
		Thread.sleep(2000);
		assertTrue(a.isAlive());
		TestSupport.sql("update test_shutdown set answer = 'yes' where name = 'a'");
		TestSupport.waitFor(() -> !a.isAlive());
		// An ended notifier is dropped from its Manager.
		assertNull(TestSupport._manager.getNotifier("a"));
		Thread.sleep(1000);
		// main stays alive while b still runs.
		assertTrue(main.isAlive());
		TestSupport.sql("update test_shutdown set answer = 'yes' where name = 'b'");
		main.join(10000);
		assertFalse(main.isAlive());
	}

	@Test
	public void udpGatewayWithOnlyASenderPortBindsEveryAddress() throws Exception
	{
		// A sender_port without a sender address binds the socket to the wildcard address;
		// reflection reads the private socket to check.
		Gateway g=TestSupport.start(TestSupport.UDP.replace("END", "sender_port = 0\nEND")).getGateway("udp");
		Field socket=UdpGateway.class.getDeclaredField("_dgSocket");
		socket.setAccessible(true);
		assertTrue(((DatagramSocket)socket.get(g)).getLocalAddress().isAnyLocalAddress());
	}

	@Test
	public void reconnectsAfterItsSessionIsEnded() throws Exception
	{
		TestSupport.requestTable();
		String address=listen();
		startNotifier("");
		// Lets the notifier connect before its sessions are ended.
		Thread.sleep(1500);
		// Ends every session of user notifier except this statement's own, the notifier's
		// included; the request inserted next arrives only if the notifier reconnects.
		TestSupport.sql("select pg_terminate_backend(pid) from pg_stat_activity where usename = 'notifier' and pid <> pg_backend_pid()");
		TestSupport.sql("insert into test_request values (1, 'udp', 'again', '', '"+address+"', '1h', '1h')");
		assertTrue(TestSupport.receive(_listener).startsWith("[again]"));
	}

	@Test
	public void readsResendIntervalAndTimeToLiveFromColumnsSixAndSeven() throws Exception
	{
		TestSupport.requestTable();
		// Bare numbers are minutes: 10 gives 600000 ms and 2 gives 120000 ms; row 2 with a null
		// resend interval ends with both at 0; 30s and 1h give 30000 and 3600000.
		TestSupport.sql("insert into test_request values (1, 'udp', 's', 'c', 'localhost:9', '10', '2')",
			"insert into test_request values (2, 'udp', 's', 'c', 'localhost:9', null, '2')",
			"insert into test_request values (3, 'udp', 's', 'c', 'localhost:9', '30s', '1h')");
		Notifier n=startNotifier("poll_every = 1h\n");
		// The cursor orders by id, so once 3 is loaded so are 1 and 2.
		TestSupport.waitFor(() -> n.getNotification("3") != null);
		assertEquals(600000, n.getNotification("1")._resendInterval);
		assertEquals(120000, n.getNotification("1")._timeToLive);
		assertEquals(0, n.getNotification("2")._resendInterval);
		assertEquals(0, n.getNotification("2")._timeToLive);
		assertEquals(30000, n.getNotification("3")._resendInterval);
		assertEquals(3600000, n.getNotification("3")._timeToLive);
	}

	@Test
	public void checksTheIsolation() throws Exception
	{
		TestSupport.requestTable();
		assertTrue(startNotifier("isolation = 3\n").isAlive());
		try
		{
			startNotifier("isolation = 4\n");
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Invalid isolation 4: use 0 to 3.", e.getMessage());
		}
	}

	@Test
	public void countsParametersOutsideQuotes()
	{
		// The leading return marker counts; the ? in single quotes and the one in double quotes do
		// not.
		assertEquals(3, Notifier.countParameters("{? = call f(?, '?', \"a?\", ?)}"));
	}

	@Test
	public void writesTheAttributes() throws Exception
	{
		Notifier notifier=new Notifier();
		Field id=Notifier.class.getDeclaredField("_id");
		id.setAccessible(true);
		// Sets the private id directly, since a bare Notifier has no setup to read one from.
		id.set(notifier, 5);
		UdpGateway g=new UdpGateway();
		g._protocol=2;
		g._isTrackingDelivery=true;
		assertEquals("03p0000012", new Notification(notifier, 1, g, "s", "c", "a", 0, 0, 0).getAttributes());
		g._isTrackingAction=true;
		g._isTrackingDelivery=false;
		// Switching from delivery to action tracking changes the first three characters, and id 35
		// shows as z, its base-36 digit.
		assertEquals("07900000z2", new Notification(notifier, 35, g, "s", "c", "a", 0, 0, 0).getAttributes());
		g._protocol=0;
		// Protocol 0 adds no attributes at all.
		assertEquals("", new Notification(notifier, 1, g, "s", "c", "a", 0, 0, 0).getAttributes());
	}
}
