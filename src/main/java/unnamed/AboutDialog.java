/*
 * Builds a modal about box over the given frame. A bold version label with the icon above its text
 * sits at the top, the HTML content is shown read-only in a scroll pane in the middle, and an Ok
 * button at the bottom disposes the dialog through DialogCloseListener. The dialog is sized 450 by
 * 323 and centered on the screen.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

final class AboutDialog extends JDialog
{
  public AboutDialog(JFrame frame, String title, String content,
      ImageIcon icon)
  {
    super(frame, title, true);

    getContentPane().setLayout(new BorderLayout(10, 0));

    final JEditorPane middlePane;
    final JLabel label;
    final JPanel buttonPanel;
    final JButton okButton;

    middlePane = new JEditorPane();
    middlePane.setEditable(false);
    middlePane.setContentType("text/html");
    middlePane.setText(content);
    middlePane.setDisabledTextColor(Color.BLACK);
    // Puts the caret at the start so the scroll pane opens at the beginning of the content.
    middlePane.setCaretPosition(0);

    label = new JLabel("Version: 1.6", icon, SwingConstants.CENTER);
    label.setVerticalTextPosition(SwingConstants.TOP);
    label.setHorizontalTextPosition(SwingConstants.CENTER);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setVerticalAlignment(JLabel.CENTER);
    label.setPreferredSize(new Dimension(400, 120));
    
    getContentPane().add(label, BorderLayout.NORTH);

    middlePane.setBorder(null);
    getContentPane().add(new JScrollPane(middlePane), BorderLayout.CENTER);

    buttonPanel = new JPanel();
    okButton = new JButton("Ok");
    buttonPanel.add(okButton);

    okButton.addActionListener(new DialogCloseListener(this));

    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    getContentPane().setBackground(Color.WHITE);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setSize(450, 323);

    // center the dialog on the screen
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // getSize returns a copy, so clamping it only shifts the computed position and never resizes
    // the dialog. On a 1920 by 1080 screen the dialog lands at 735, 378; on a screen narrower than
    // 450 it starts at x 0.
    final Dimension size = getSize();
    if (size.height > screenSize.height)
      {
        size.height = screenSize.height;
      }
    if (size.width > screenSize.width)
      {
        size.width = screenSize.width;
      }
    setLocation((screenSize.width - size.width) / 2,
        (screenSize.height - size.height) / 2);
  }
}
