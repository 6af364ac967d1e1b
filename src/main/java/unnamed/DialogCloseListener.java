/*
 * Every action event, such as an Ok click, disposes the about dialog that was given to the
 * constructor.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DialogCloseListener implements ActionListener
{
  private AboutDialog dialog;

  DialogCloseListener( AboutDialog dialog )
  {
    this.dialog = dialog;
  }

  @Override
  public final void actionPerformed( ActionEvent evt )
  {
    this.dialog.dispose();
  }
}
