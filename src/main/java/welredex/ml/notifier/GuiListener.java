/*
 * Relays events from a Notifier's control window to that Notifier: the Stop button shuts it down,
 * Poll now forces an immediate poll, moving the slider sets a new poll interval and rewrites the
 * interval label, and closing the window shuts the Notifier down without disposing the frame. Each
 * event's source is matched by equality against the components passed to the constructor.
 */
package welredex.ml.notifier;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//----------------------------------------------------------------------
class GuiListener extends WindowAdapter implements ActionListener, ChangeListener {

    private Notifier _notifier;
    private final JButton stopButton;
    private final JButton checkNowButton;
    private final JSlider intervalSlider;
    private final JLabel intervalLabel;

    GuiListener(Notifier notifier, JButton stopButton, JButton checkNowButton, JSlider intervalSlider, JLabel intervalLabel) {
        this.stopButton     = stopButton;
        this.checkNowButton = checkNowButton;
        this.intervalSlider = intervalSlider;
        this.intervalLabel  = intervalLabel;
        _notifier = notifier;
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source.equals(stopButton)) {
            _notifier.shutdown();
        } else if (source.equals(checkNowButton)) {
            _notifier.pollNow();
        }
    }

    public void stateChanged(ChangeEvent e) {
        if (e.getSource().equals(intervalSlider)) {
            // createGui builds this slider with a range of 1 to 10000, so the value is a whole
            // number of seconds in that range.
            int second = intervalSlider.getValue();
            _notifier.setIntervalAndUpdateCounter(second);
            intervalLabel.setText("Interval: " + Manager.secondToTimeString(second));
        }
    }

    public void windowClosing(WindowEvent e) {
        _notifier.shutdownWithoutGui();
    }

}
