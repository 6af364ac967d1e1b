/*
 * Checks the two result views without a card: the DataTable built from the translated sections
 * layout, and ResultTablePanel used as a comparator for codes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Test;

/**
 * The section view's layout from gui_labels and the alphabetical view's code order.
 */
public class ViewsTest {

    @Test
    public void sectionsListEveryEntryOnceUnderTheirHeadings() {
        // A verifier that has loaded nothing is enough, since only the layout of rows is checked.
        DataTable sections = new DataTable(new DocumentVerifier(), Messages.translate("sections"));
        sections.populate();
        TableModel rows = ((JTable) ((JScrollPane) sections.getView()).getViewport().getView()).getModel();
        List<String> headings = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (int row = 0; row < rows.getRowCount(); row++) {
            // A heading row has no value and no code, only its title in column 1; every other row
            // is an entry.
            if (rows.getValueAt(row, 2) == null) {
                assertNull(rows.getValueAt(row, 0));
                headings.add((String) rows.getValueAt(row, 1));
            } else {
                entries.add((String) rows.getValueAt(row, 1));
                if ("C.1.1".equals(rows.getValueAt(row, 0))) {
                    assertEquals(DataTag.C11.getDescription(), rows.getValueAt(row, 1));
                }
            }
        }
        assertEquals(List.of("Dokument und Behörde", "Zulassung", "Zulassungsbesitzer", "Fahrzeug", "Massen und Achsen",
                "Motor, Sitzplätze und Geschwindigkeit", "Umwelt", "Nationale Angaben"), headings);
        List<String> leaves = new ArrayList<>();
        for (DataTag tag : DataTag.values()) {
            if (!tag.hasChildren()) {
                leaves.add(tag.getDescription());
            }
        }
        // Sorting both lists compares them as multisets: each leaf tag's description must appear
        // exactly once among the entries, and nothing else may.
        entries.sort(null);
        leaves.sort(null);
        assertEquals(leaves, entries);
    }

    @Test
    public void codesSortByTheirNumbers() {
        List<String> codes = new ArrayList<>(Arrays.asList("A.10", "B", "A.2", "C.1.1", "A", "A.1"));
        // ResultTablePanel is itself a Comparator of code strings. It compares the numbers as
        // numbers, so A.10 follows A.2, and a code sorts before its longer extensions.
        codes.sort(new ResultTablePanel(new DocumentVerifier()));
        assertEquals(List.of("A", "A.1", "A.2", "A.10", "B", "C.1.1"), codes);
    }
}
