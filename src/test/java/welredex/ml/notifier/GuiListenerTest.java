/*
 * Drives a GuiListener directly, headless, with real Swing components over a notifier that polls
 * only once an hour, so a datagram arriving within receive's 10 seconds can only come from the
 * listener's action. setUp sleeps past the notifier's first poll before it queues the request.
 */
package welredex.ml.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.net.DatagramSocket;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GuiListenerTest
{
	private DatagramSocket _listener;
	private Notifier _notifier;
	private JButton _stop;
	private JButton _pollNow;
	private JSlider _slider;
	private JLabel _label;
	private GuiListener _gui;

	@Before
	public void setUp() throws Exception
	{
		// Set before any Swing component is made, so the test runs without a display.
		System.setProperty("java.awt.headless", "true");
		_listener=TestSupport.listener();
		TestSupport.requestTable();
		_notifier=TestSupport.start("BEGIN notifier(n)\n"+TestSupport.NOTIFIER+"poll_every = 1h\nEND\n"+TestSupport.UDP).getNotifier("n");
		_stop=new JButton("Stop");
		_pollNow=new JButton("Poll now");
		// Range 1 to 10000 seconds, starting at 3600 to match poll_every.
		_slider=new JSlider(1, 10000, 3600);
		_label=new JLabel();
		_gui=new GuiListener(_notifier, _stop, _pollNow, _slider, _label);
		_slider.addChangeListener(_gui);
		Thread.sleep(1500);
		TestSupport.sql("insert into test_request values (1, 'udp', 'gui', '', 'localhost:"+_listener.getLocalPort()+"', '1h', '1h')");
	}

	@After
	public void tearDown() throws Exception
	{
		TestSupport.stop();
		_listener.close();
	}

	@Test
	public void pollNowPolls() throws Exception
	{
		_gui.actionPerformed(new ActionEvent(_pollNow, ActionEvent.ACTION_PERFORMED, "Poll now"));
		assertTrue(TestSupport.receive(_listener).startsWith("[gui]"));
	}

	@Test
	public void sliderChangesTheIntervalAndShiftsTheCountdown() throws Exception
	{
		// Moving to 2 fires the change listener, which relabels the interval and brings the next
		// poll within the receive timeout.
		_slider.setValue(2);
		assertEquals("Interval: 2 secs", _label.getText());
		assertTrue(TestSupport.receive(_listener).startsWith("[gui]"));
	}

	@Test
	public void stopAndWindowClosingEndTheNotifier() throws Exception
	{
		_gui.actionPerformed(new ActionEvent(_stop, ActionEvent.ACTION_PERFORMED, "Stop"));
		assertFalse(_notifier.isAlive());
		Notifier other=TestSupport.start("BEGIN notifier(m)\n"+TestSupport.NOTIFIER+"END\n").getNotifier("m");
		// The event is null, so windowClosing ends the notifier without using it.
		new GuiListener(other, _stop, _pollNow, _slider, _label).windowClosing(null);
		assertFalse(other.isAlive());
	}

	@Test
	public void theWindowIconUnpacks()
	{
		assertNotNull(Images.getNotifier());
	}
}
