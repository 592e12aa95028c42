/*
 * Each SQL helper opens its own JDBC connection in the driver's default auto-commit mode, so rows
 * it writes are visible to the notifier's connection at once. A test calls start, which first
 * stops any earlier Manager, and its tearDown calls stop; waitFor, listener and receive bound
 * every wait, by 15 and 10 seconds, so a broken notifier fails a test rather than hanging it.
 */
package welredex.ml.notifier;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.junit.Assert;

/**
 * Shared by the tests: the PostgreSQL database that .ci/run sets up, and a Manager started from a
 * setup file the way Manager.main starts it.
 */
final class TestSupport
{
	static final String CONNECT="Server=localhost;Port=5432;Database=notifier;UID=notifier;PWD=notifier";
	/**
	 * Lines for inside a notifier block; callers add BEGIN, any extra keys and END. The cursor's
	 * column order is the one NotifierTest relies on for columns six and seven.
	 */
	static final String NOTIFIER="connect_string = "+CONNECT+"\ngui = off\npoll_every = 1s\n"
		+"request_cursor = select id, gateway, subject, content, address, resend_interval, time_to_live from test_request order by id\n"
		+"request_delete = delete from test_request where id = ?\n";
	static final String UDP="BEGIN udp(udp)\nconfirm_delivery = no\nconfirm_action = no\nlisteners_are_900 = no\nEND\n";

	static Manager _manager;

	static Connection db() throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/notifier", "notifier", "notifier");
	}

	static void sql(String... statements) throws Exception
	{
		try (Connection c=db(); Statement s=c.createStatement())
		{
			for (String st : statements)
				s.execute(st);
		}
	}

	static String query(String select) throws Exception
	{
		try (Connection c=db(); Statement s=c.createStatement(); ResultSet rs=s.executeQuery(select))
		{
			// First column of the first row, or null when there is none; tests wait for null to
			// see a row deleted.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** An empty request table, as example/requests.sql makes it. */
	static void requestTable() throws Exception
	{
		sql("drop table if exists test_request",
			"create table test_request (id integer primary key, gateway varchar(128), subject varchar(256), content varchar(1024),"
			+" address varchar(256), resend_interval varchar(32), time_to_live varchar(32))");
	}

	/** Empty device tracking tables, from sql/device_tracking.sql. */
	static void deviceTables() throws Exception
	{
		// The path is relative to the working directory, so tests run from the project root.
		sql("drop table if exists ml_device_address, ml_listening, ml_device",
			new String(Files.readAllBytes(Paths.get("sql/device_tracking.sql")), "UTF-8"));
	}

	/** Stops the previous Manager of this JVM, then starts one from the setup text. */
	static Manager start(String setup) throws Exception
	{
		stop();
		_manager=new Manager(null, setupFile(setup));
		return _manager;
	}

	static String setupFile(String setup) throws Exception
	{
		File f=File.createTempFile("test", ".notifier");
		f.deleteOnExit();
		try (FileWriter w=new FileWriter(f))
		{
			w.write(setup);
		}
		return f.getPath();
	}

	static void stop() throws Exception
	{
		if (_manager != null)
			_manager.shutdownPerformed(null);
		_manager=null;
		// Clearing the private default instance makes Manager.getDefaultInstance return null until
		// a new Manager is made, which NotifierTest waits on.
		Field f=Manager.class.getDeclaredField("_defaultInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static void assertSetupFails(String setup, String message) throws Exception
	{
		try
		{
			start(setup);
			Assert.fail();
		}
		catch (Exception e)
		{
			Assert.assertEquals(message, e.getMessage());
		}
	}

	/** A UDP listener on this machine, for a request's address "localhost:" + its port. */
	static DatagramSocket listener() throws Exception
	{
		// Port 0 picks a free port, bound to localhost only, matching request addresses
		// localhost:port.
		DatagramSocket s=new DatagramSocket(0, InetAddress.getByName("localhost"));
		s.setSoTimeout(10000);
		return s;
	}

	static String receive(DatagramSocket s) throws Exception
	{
		// Datagrams beyond 512 bytes are cut off.
		DatagramPacket p=new DatagramPacket(new byte[512], 512);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end=System.currentTimeMillis()+15000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}
}
