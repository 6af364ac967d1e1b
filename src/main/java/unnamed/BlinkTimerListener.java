package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@code ActionListener} that makes a {@link StatusLabel} flash by
 * alternating its foreground between the saved color and the background color.
 */
final class BlinkTimerListener implements ActionListener {
	/**
	 * When this is true, the text is currently painted in the background color.
	 */
	private boolean hidden;
	private StatusLabel owner;

	BlinkTimerListener(StatusLabel owner) {
		this.owner = owner;
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public final void actionPerformed(final ActionEvent ae) {
		// Each tick toggles the text between visible and hidden.
		if (owner.blinking) {
			owner.setForeground(hidden ? owner.savedForeground : owner.getBackground());
			hidden = !hidden;
		} else {
			// The label restored its foreground when blinking was switched off; later ticks do
			// nothing until blinking is switched on again.
			hidden = false;
		}
	}
}
