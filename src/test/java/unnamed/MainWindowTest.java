/*
 * Opens the real MainWindow for each test and drives it through Swing. openWindow takes the newest
 * Frame as the window, find walks the component tree recursively, and button looks up a button by
 * its visible text. The tests check the toolbar state and tabs at start, open and close the about
 * dialog, and check how StatusLabel's colour behaves when blinking stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The start: the main window with its toolbar and views, and the about dialog.
 */
public class MainWindowTest {

    private JFrame frame;

    @Before
    public void openWindow() {
        new MainWindow().buildWindow();
        Frame[] frames = Frame.getFrames();
        // The last entry of Frame.getFrames is taken as the window just built; closeWindow
        // disposes it after each test so windows do not pile up.
        frame = (JFrame) frames[frames.length - 1];
    }

    @After
    public void closeWindow() {
        frame.dispose();
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                // Every container is searched, matches included, so buttons inside nested toolbars
                // and panels are found.
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private AbstractButton button(String text) {
        // get() throws if no button has that text, which fails the test.
        return find(frame, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    @Test
    public void opensWithTitleToolbarAndBothViews() {
        assertTrue(frame.isShowing());
        assertEquals("Chipinhalt Zulassungsbescheinigung Teil I", frame.getTitle());
        // two readers: reading and choosing a reader are offered, export and print wait for data
        assertTrue(button("Lesen").isEnabled());
        assertTrue(button("Kartenleser").isEnabled());
        assertFalse(button("Export").isEnabled());
        assertFalse(button("Drucken").isEnabled());
        assertTrue(button("Info").isEnabled());
        JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Nach Abschnitten", tabs.getTitleAt(0));
        assertEquals("Alphabetisch", tabs.getTitleAt(1));
    }

    @Test
    public void aboutShowsTheLicenceAndOkClosesIt() throws Exception {
        // invokeLater returns at once, so the test thread stays free to poll for the dialog while
        // the click runs on the event thread.
        SwingUtilities.invokeLater(button("Info")::doClick);
        AboutDialog about = null;
        // Polls every 100 ms for a showing AboutDialog, with no time limit, so a dialog that never
        // opens makes the test hang.
        while (about == null) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof AboutDialog) {
                    about = (AboutDialog) window;
                }
            }
        }
        assertEquals("Version: 1.6", find(about, JLabel.class).get(0).getText());
        assertTrue(find(about, JEditorPane.class).get(0).getText().contains("Bouncy Castle"));
        AbstractButton ok = find(about, AbstractButton.class).stream().filter(b -> "Ok".equals(b.getText()))
                .findFirst().get();
        SwingUtilities.invokeAndWait(ok::doClick);
        // isDisplayable becomes false only once the window is disposed, so Ok must dispose the
        // dialog and not just hide it.
        assertFalse(about.isDisplayable());
    }

    @Test
    public void aMessageShowsInItsColourWhenBlinkingStopsInTheHiddenPhase() throws Exception {
        // The hidden phase is detected as foreground equal to background; stopping and setting red
        // happen in one event-thread task, so no blink step can fall in between.
        StatusLabel label = new StatusLabel("start");
        label.setForeground(Color.red);
        label.setBlinking(true);
        boolean[] stopped = {false};
        while (!stopped[0]) {
            Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                if (label.getForeground().equals(label.getBackground())) {
                    label.setBlinking(false);
                    label.setForeground(Color.RED);
                    label.setText("x");
                    stopped[0] = true;
                }
            });
        }
        // After 1.5 seconds any pending blink step has had time to run, and the red set after
        // stopping must still be in place.
        Thread.sleep(1500);
        assertEquals(Color.RED, label.getForeground());
    }
}
