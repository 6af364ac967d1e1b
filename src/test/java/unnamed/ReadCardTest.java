/*
 * Starts the sample card once for the class through StandInCard and loads it into a shared
 * DocumentVerifier on the first virtual reader. The tests check the parsed values and verification
 * results. The same verifier feeds ResultTablePanel for the export and layout tests and
 * TablePrintable for the printing tests. export runs exportTo on a second thread and drives its
 * save dialog from the test thread. print calls a Printable twice per page, the way a printing
 * system does. The card process is stopped after the last test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads the sample card of the stand-in through pcscd and the virtual reader, then exports and
 * prints what was read.
 */
public class ReadCardTest {

    /**
     * Shared by all tests; removeCard closes it after the last one.
     */
    private static StandInCard card;
    private static DocumentVerifier verifier;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void readSampleCard() throws Exception {
        card = new StandInCard("stubs/sample-card.properties");
        verifier = new DocumentVerifier();
        // The reader must be named because there are two virtual readers, as
        // twoReadersAndNoneChosenAsksForOne shows.
        verifier.setReaderName(StandInCard.READER);
        verifier.load();
    }

    @AfterClass
    public static void removeCard() throws Exception {
        card.close();
    }

    @Test
    public void readsTheEntriesOfAllPartsAndVerifiesThem() {
        assertEquals("MU-123AB", verifier.lookup(DataTag.A));
        assertEquals("Mustermann", verifier.lookup(DataTag.C11));
        assertEquals("Max", verifier.lookup(DataTag.C12));
        assertEquals("Bezirkshauptmannschaft Musterstadt", verifier.lookup(DataTag.PROPER_AUTHORITY_NAME));
        assertEquals("960", verifier.lookup(DataTag.N1));
        assertEquals("Limousine", verifier.lookup(DataTag.A1));
        // Validity and authentication are separate results; ReadErrorsTest has data that fails
        // validity while the chip still authenticates.
        assertTrue(verifier.isValid());
        assertTrue(verifier.isAuthenticated());
    }

    @Test
    public void twoReadersAndNoneChosenAsksForOne() {
        DocumentVerifier unchosen = new DocumentVerifier();
        assertEquals(List.of(StandInCard.READER, "Virtual PCD 00 01"), unchosen.getReaderNames());
        // With two readers present and none named, load must refuse with E014 instead of picking
        // one.
        unchosen.setReaderName(null);
        try {
            unchosen.load();
            fail();
        } catch (CardAccessException e) {
            assertEquals("E014", e.getErrorCode());
        } finally {
            unchosen.setReaderName(StandInCard.READER);
        }
    }

    @Test
    public void exportsTheRowsAsCsvAndXml() throws Exception {
        ResultTablePanel panel = new ResultTablePanel(verifier);
        panel.reload();
        String csv = export(panel, "CSV Datei", "daten.csv");
        // CSV here means tab-separated columns and CRLF line ends, with a header row naming the
        // three columns.
        assertTrue(csv.startsWith("Code\tBezeichnung\tWert\r\n"));
        assertTrue(csv.contains("\r\nA\tAmtliches Kennzeichen\tMU-123AB\r\n"));
        assertTrue(csv.contains("\r\nA.2\tNationale Angabe A.2\tGenehmigt für Anhängerbetrieb;mit Bremse\r\n"));
        String xml = export(panel, "XML Datei", "daten.xml");
        // Each row is a Zeile element under eVRC, indented with tabs and ended by LF.
        assertTrue(xml.startsWith("<eVRC>\n\t<Zeile>\n"));
        assertTrue(xml.contains("\t\t<Code>A</Code>\n\t\t<Bezeichnung>Amtliches Kennzeichen</Bezeichnung>\n"
                + "\t\t<Wert>MU-123AB</Wert>\n"));
        // a cleared table exports its header alone
        panel.clear();
        // After clear, only the header line is left.
        assertEquals("Code\tBezeichnung\tWert\r\n", export(panel, "CSV Datei", "daten.csv"));
    }

    /** Exports through the save dialog, approved here with the given filter, and returns the file written. */
    private String export(ResultTablePanel panel, String filter, String written) throws Exception {
        // exportTo blocks while its save dialog is open, so it runs on another thread while this
        // one finds and approves the dialog.
        Thread exporter = new Thread(() -> {
            try {
                panel.exportTo(null);
            } catch (IOException e) {
                // Runnable cannot throw IOException, so it is wrapped; the test does not see that
                // exception and instead fails when the file is missing.
                throw new UncheckedIOException(e);
            }
        });
        exporter.start();
        JFileChooser chooser = null;
        while (chooser == null) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog) {
                    // Any showing JDialog is taken, with the chooser expected as the first
                    // component of its content pane.
                    chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
        }
        final JFileChooser dialog = chooser;
        // Filter and file are set on the event thread. The file is chosen as daten and read back
        // as daten.csv or daten.xml, so the chosen filter decides the extension.
        SwingUtilities.invokeAndWait(() -> {
            for (FileFilter f : dialog.getChoosableFileFilters()) {
                if (f.getDescription().equals(filter)) {
                    dialog.setFileFilter(f);
                }
            }
            dialog.setSelectedFile(new File(folder.getRoot(), "daten"));
            dialog.approveSelection();
        });
        // Waits until the file has been written before it is read.
        exporter.join();
        return Files.readString(new File(folder.getRoot(), written).toPath(), StandardCharsets.UTF_8);
    }

    /** The alphabetical view of the sample card, its table laid out to the given width. */
    private static JTable alphabeticTable(int width) {
        ResultTablePanel panel = new ResultTablePanel(verifier);
        panel.reload();
        JTable table = (JTable) panel.createScrollPane().getViewport().getView();
        // Giving a width and calling doLayout sizes the columns as a window of that width would,
        // without showing one.
        table.setSize(width, table.getHeight());
        table.doLayout();
        return table;
    }

    @Test
    public void aRowKeepsTheHeightOfItsTallestCell() {
        JTable table = alphabeticTable(760);
        int row = 0;
        // The loop has no bound, so A.2 must be in the table.
        while (!"A.2".equals(table.getValueAt(row, 0))) {
            row++;
        }
        // A.2's value has two lines and its other cells one: rendered again, the row keeps its height throughout
        for (int column = 0; column < table.getColumnCount(); column++) {
            table.prepareRenderer(table.getCellRenderer(row, column), row, column);
        }
        int height = table.getRowHeight(row);
        // The row must be taller than the default, which shows that the two-line value made it
        // grow.
        assertTrue(height > table.getRowHeight());
        for (int column = 0; column < table.getColumnCount(); column++) {
            table.prepareRenderer(table.getCellRenderer(row, column), row, column);
            // Rendering the one-line cells after the two-line one must not shrink the row again.
            assertEquals(height, table.getRowHeight(row));
        }
    }

    /** Prints a page as the printing system does, asking for it twice: first to lay it out, then to draw it. */
    private static BufferedImage print(TablePrintable printable, PageFormat format, int index) throws Exception {
        // The image has the PageFormat's size in points, one pixel per point, and is filled white
        // so that inked counts only what was drawn.
        BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, page.getWidth(), page.getHeight());
        // The first call draws into a throwaway 1×1 image, so only the second call lands on the
        // page; NO_SUCH_PAGE on the first call ends the document.
        if (printable.print(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), format, index)
                == Printable.NO_SUCH_PAGE) {
            return null;
        }
        // A page reported on the first call must still exist on the second.
        assertEquals(Printable.PAGE_EXISTS, printable.print(g, format, index));
        return page;
    }

    /** Counts the pixels of the page that are not white, from column x to column x + width. */
    private static int inked(BufferedImage page, int x, int width) {
        int inked = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            // Both ends are included, so a width of 0 counts the single column x, and a width of
            // page width − 1 covers the whole page.
            for (int column = x; column <= x + width; column++) {
                inked += page.getRGB(column, y) == Color.WHITE.getRGB() ? 0 : 1;
            }
        }
        return inked;
    }

    @Test
    public void printsTheTablePageByPage() throws Exception {
        // the width the table has in the window
        TablePrintable printable = new TablePrintable(alphabeticTable(760), JTable.PrintMode.FIT_WIDTH,
                new MessageFormat("Chipinhalt Zulassungsbescheinigung Teil I"));
        PageFormat format = new PageFormat();
        int pages = 0;
        BufferedImage page;
        while ((page = print(printable, format, pages)) != null) {
            // More than 1000 non-white pixels count as a printed page, so a page that is only
            // cleared fails.
            assertTrue("page " + pages + " is blank", inked(page, 0, page.getWidth() - 1) > 1000);
            pages++;
        }
        // The alphabetical table must need more than one page and fewer than six in the default
        // format.
        assertTrue("pages: " + pages, pages > 1 && pages < 6);
    }

    @Test
    public void aNarrowTableIsPrintedToTheRightEdgeOfThePage() throws Exception {
        // a table narrower than the page has its last column stretched to the right edge, where the row frames end
        PageFormat format = new PageFormat();
        BufferedImage page = print(new TablePrintable(alphabeticTable(300), JTable.PrintMode.FIT_WIDTH, null),
                format, 0);
        // The right edge of the imageable area; inked(page, right, 0) counts that one column,
        // which must be inked over more than half the imageable height.
        int right = (int) (format.getImageableX() + format.getImageableWidth());
        assertTrue(inked(page, right, 0) > format.getImageableHeight() / 2);
    }
}
