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

    private static StandInCard card;
    private static DocumentVerifier verifier;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void readSampleCard() throws Exception {
        card = new StandInCard("stubs/sample-card.properties");
        verifier = new DocumentVerifier();
        verifier.setInput(StandInCard.READER);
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
        assertTrue(verifier.isValid());
        assertTrue(verifier.hasStoredData());
    }

    @Test
    public void twoReadersAndNoneChosenAsksForOne() {
        DocumentVerifier unchosen = new DocumentVerifier();
        assertEquals(List.of(StandInCard.READER, "Virtual PCD 00 01"), unchosen.getParts());
        unchosen.setInput(null);
        try {
            unchosen.load();
            fail();
        } catch (CardAccessException e) {
            assertEquals("E014", e.getErrorCode());
        } finally {
            unchosen.setInput(StandInCard.READER);
        }
    }

    @Test
    public void exportsTheRowsAsCsvAndXml() throws Exception {
        ResultTablePanel panel = new ResultTablePanel(verifier);
        panel.reload();
        String csv = export(panel, "CSV Datei", "daten.csv");
        assertTrue(csv.startsWith("Code\tBezeichnung\tWert\r\n"));
        assertTrue(csv.contains("\r\nA\tAmtliches Kennzeichen\tMU-123AB\r\n"));
        assertTrue(csv.contains("\r\nA.2\tNationale Angabe A.2\tGenehmigt für Anhängerbetrieb;mit Bremse\r\n"));
        String xml = export(panel, "XML Datei", "daten.xml");
        assertTrue(xml.startsWith("<eVRC>\n\t<Zeile>\n"));
        assertTrue(xml.contains("\t\t<Code>A</Code>\n\t\t<Bezeichnung>Amtliches Kennzeichen</Bezeichnung>\n"
                + "\t\t<Wert>MU-123AB</Wert>\n"));
    }

    /** Exports through the save dialog, approved here with the given filter, and returns the file written. */
    private String export(ResultTablePanel panel, String filter, String written) throws Exception {
        Thread exporter = new Thread(() -> {
            try {
                panel.exportTo(null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        exporter.start();
        JFileChooser chooser = null;
        while (chooser == null) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog) {
                    chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
        }
        final JFileChooser dialog = chooser;
        SwingUtilities.invokeAndWait(() -> {
            for (FileFilter f : dialog.getChoosableFileFilters()) {
                if (f.getDescription().equals(filter)) {
                    dialog.setFileFilter(f);
                }
            }
            dialog.setSelectedFile(new File(folder.getRoot(), "daten"));
            dialog.approveSelection();
        });
        exporter.join();
        return Files.readString(new File(folder.getRoot(), written).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void printsTheTablePageByPage() throws Exception {
        ResultTablePanel panel = new ResultTablePanel(verifier);
        panel.reload();
        JTable table = (JTable) panel.createScrollPane().getViewport().getView();
        // the width the table has in the window
        table.setSize(760, table.getHeight());
        table.doLayout();
        TablePrintable printable = new TablePrintable(table, JTable.PrintMode.FIT_WIDTH,
                new MessageFormat("Chipinhalt Zulassungsbescheinigung Teil I"));
        PageFormat format = new PageFormat();
        int pages = 0;
        while (true) {
            BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = page.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, page.getWidth(), page.getHeight());
            // as the printing system does, each page is asked for twice: first to lay it out, then to draw it
            if (printable.print(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), format, pages)
                    == Printable.NO_SUCH_PAGE) {
                break;
            }
            assertEquals(Printable.PAGE_EXISTS, printable.print(g, format, pages));
            int inked = 0;
            for (int y = 0; y < page.getHeight(); y++) {
                for (int x = 0; x < page.getWidth(); x++) {
                    inked += page.getRGB(x, y) == Color.WHITE.getRGB() ? 0 : 1;
                }
            }
            assertTrue("page " + pages + " is blank", inked > 1000);
            pages++;
        }
        assertTrue("pages: " + pages, pages > 1 && pages < 6);
    }
}
