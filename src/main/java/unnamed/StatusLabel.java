package unnamed;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * <p>A {@code JLabel} instance that flashes when its blinking property holds
 * {@code true}.
 * </p>
 */
public final class StatusLabel extends JLabel {

	Color savedForeground;
	boolean blinking = true;
	private final Timer timer;

	public StatusLabel(final String text) {
		super(text);
		savedForeground = getForeground();
		// The timer fires at once and then every second. Blinking is on by default, so the label
		// flashes from construction.
		timer = new Timer(1000, new BlinkTimerListener(this));
		timer.setInitialDelay(0);
		timer.start();
	}

	/**
	 * Set the blinking property of this {@code StatusLabel}.
	 * 
	 * @param blinking If {@code true}, the label is made to flash.
	 */
	public final void setBlinking(final boolean blinking) {
		this.blinking = blinking;
		// Switching blinking on saves the foreground showing now; switching it off shows that color
		// again at once, so a color set afterwards stays.
		if (blinking) {
			savedForeground = getForeground();
		} else {
			setForeground(savedForeground);
		}
	}

	// The timer stops while the label is out of a displayed window and starts again when it is back.
	@Override
	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

}
