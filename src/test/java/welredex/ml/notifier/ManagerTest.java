/*
 * Checks how Manager reads a setup file, which lines make it fail, and its static time and alias
 * helpers.
 */
package welredex.ml.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class ManagerTest
{
	@After
	public void tearDown() throws Exception
	{
		TestSupport.stop();
	}

	@Test
	public void parsesScopesContinuedLinesEscapesCommentsAndVerbosity() throws Exception
	{
		Manager m=TestSupport.start("# udp(hidden).enable = yes\n! udp(hidden).enable = yes\n// udp(hidden).enable = yes\n"
			+"global.verbosity = 3\n"
			+"udp(plain).enable = yes\nudp(plain).confirm_delivery = no\nudp(plain).confirm_action = no\n"
			+"udp(plain).listeners_are_900 = no\nudp(plain).description = a\\tb\\u0041\\x42\\\\c\n"
			+"begin UDP (scoped)\nconfirm_delivery = no\nconfirm_action = no\nlisteners_are_900 = no\n"
			+"description = one \\\n    two\\=\\\nthree\nEND\n");
		assertEquals(3, m.getVerbosity());
		assertNull(m.getGateway("hidden"));
		assertEquals("a\tbAB\\c", m.getGateway("plain").getProperties().getProperty("description"));
		Properties scoped=m.getGateway("scoped").getProperties();
		assertEquals("one two=three", scoped.getProperty("description"));
		// Inside a BEGIN block enable is not needed and is not among the properties, while the
		// flat form fails without it.
		assertNull(scoped.getProperty(Manager.ENABLE_TAG));
	}

	@Test
	public void rejectsBadSetupLines() throws Exception
	{
		TestSupport.assertSetupFails("sender = x\n", "Property sender is not of the form alias(name).property.");
		TestSupport.assertSetupFails("nosuch(a).enable = yes\n", "Unknown class alias: nosuch");
		TestSupport.assertSetupFails("udp(u).sender = localhost\n", "u has no enable property.");
		TestSupport.assertSetupFails("udp(u).enable = maybe\n", "enable of u must be yes or no.");
		// The message is NumberFormatException's, passed through unchanged.
		TestSupport.assertSetupFails("verbosity = loud\n", "For input string: \"loud\"");
	}

	@Test
	public void convertsTimeAmounts() throws Exception
	{
		// 1h 30m is 3600 + 1800; a bare 90 is taken in the given unit of 60 seconds; 86400 + 3600
		// + 60 + 1 = 90061.
		assertEquals(5400, Manager.parseTimeToSecond("1h 30m"));
		assertEquals(5400, Manager.parseTimeToSecond("90", 60));
		assertEquals(90061, Manager.parseTimeToSecond("1 day 1 hour 1 min 1 sec"));
		assertEquals(0, Manager.parseTimeToSecond(""));
		try
		{
			Manager.parseTimeToSecond("soon");
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Bad time amount: soon", e.getMessage());
		}
		// 3725 = 3600 + 120 + 5; zero parts are left out, so 7260 shows no seconds and 0 gives an
		// empty string.
		assertEquals("1 hour 2 mins 5 secs", Manager.secondToTimeString(3725));
		assertEquals("2 hours 1 min", Manager.secondToTimeString(7260));
		assertEquals("", Manager.secondToTimeString(0));
	}

	@Test
	public void removesAnAliasAddedInAnyCase()
	{
		Manager.addOrReplaceAlias("Pager", Manager.UDPGATEWAY_CLASS);
		assertEquals(Manager.UDPGATEWAY_CLASS, Manager.removeAlias("Pager"));
		assertNull(Manager.removeAlias("pager"));
	}
}
