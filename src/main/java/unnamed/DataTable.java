package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Renders a table representation of the data structured by card sections.
 */

final class DataTable {

    /**
     * Read-only model holding the rows of the table.
     */
    private final DefaultTableModel tableModel;

    /**
     * The UI component which is responsible for rendering the data structured by card sections.
     */
    private final JTable table;

    /**
     * Renders the String values of the cells with line wrapping.
     */
    private final WrappingCellRenderer cellRenderer = new WrappingCellRenderer();

    /**
     * The section descriptions given to the constructor, each composed like "name:tag1,tag2,tagX".
     */
    private final String[] parts;

    /**
     * The rows shown in the table; each section starts with a header row [null, name, null]. Set up by
     * {@link #populate()} and reset by {@link #clear()}.
     */
    private List rows;

    /**
     * Source of the values shown in the table.
     */
    private final DocumentVerifier cardData;

    /**
     * The three column headers, also used to look up the columns of the table.
     */
    private static String[] headers = {"Code", "Bezeichnung", "Wert"};

    DataTable(final DocumentVerifier cardData, final String partList) {
        this.cardData = cardData;
        // Each section is separated by ';', so an empty partList yields one empty part, which
        // makes populate() throw since it has no colon.
        this.parts = partList.split(";");
        tableModel = new ReadOnlyTableModel(this);
        // A null data vector gives an empty table that already has the three columns, so the
        // getColumn lookups below find them.
        tableModel.setDataVector(null, headers);
        table = new JTable(tableModel);
        // The renderer reads columns 0 and 2 by model index, so keeping the view order fixed keeps
        // those lookups aligned with what is on screen.
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumn(headers[0]).setPreferredWidth(50);
        table.getColumn(headers[1]).setPreferredWidth(350);
        table.getColumn(headers[2]).setPreferredWidth(350);
        table.getColumn(headers[0]).setCellRenderer(cellRenderer);
        table.getColumn(headers[1]).setCellRenderer(cellRenderer);
        table.getColumn(headers[2]).setCellRenderer(cellRenderer);
        // Column widths and renderers are applied again in populate(), because setDataVector
        // rebuilds the columns and drops these settings.
        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    }

    /**
     * Fills the table with a header row per section, followed by one row per tag of that section.
     */
    final void populate() {
        rows = new ArrayList();
        for (final String part : parts) {
            // A part without ':' gives colon == -1, and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            int colon = part.indexOf(':');
            String sectionName = part.substring(0, colon);
            // The section header row has a null first column and a null value column; the renderer
            // keys its bold style on that null value.
            rows.add(new String[]{null, sectionName, null});
            for (final String code : part.substring(colon + 1).split(",")) {
                // valueOf throws IllegalArgumentException for a code that is not a DataTag name,
                // so a single misspelled code aborts the whole table.
                final DataTag tag = DataTag.valueOf(code);
                String content = cardData.lookup(tag);
                // Missing values become "" rather than null, so only header rows carry a null in
                // the value column.
                content = content != null ? content : "";
                String displayTag = null;
                // A path is shown only for tags whose name starts with "A" or is shorter than five
                // characters; for example "C12" qualifies, "PROPER_AUTHORITY_NAME" does not.
                if (tag.name().startsWith("A") || tag.name().length() < 5) {
                    displayTag = tag.getPath();
                }
                rows.add(new String[]{displayTag, tag.getDescription(), content});
            }
        }
        // This replaces the columns as well as the rows, so the widths and renderers set in the
        // constructor are lost and must be set again below.
        tableModel.setDataVector((Object[][]) rows.toArray(new Object[0][]), headers);
        table.getColumn(headers[0]).setPreferredWidth(50);
        table.getColumn(headers[1]).setPreferredWidth(300);
        table.getColumn(headers[2]).setPreferredWidth(300);
        table.getColumn(headers[0]).setCellRenderer(cellRenderer);
        table.getColumn(headers[1]).setCellRenderer(cellRenderer);
        table.getColumn(headers[2]).setCellRenderer(cellRenderer);
    }

    /**
     * Method to empty the table and return it to the initial state.
     */
    final void clear() {
        // The column structure stays in place, so a later populate() can rebuild the table without
        // recreating it.
        tableModel.setRowCount(0);
        rows = null;
    }

    /**
     * Method to gain access to this component for the purpose of placing it into the content pane.
     */
    final JComponent getView() {
        // Every call wraps the same table in a new scroll pane, so call it only once, or the table
        // moves into the newest pane.
        return new JScrollPane(table);
    }
}
