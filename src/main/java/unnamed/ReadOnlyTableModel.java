package unnamed;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only table model used by {@link DataTable}.
 */
final class ReadOnlyTableModel extends DefaultTableModel {

    /**
     * Constructor. Does nothing else than calling its superclass constructor.
     *
     * @param table the owner of this instance
     */
    ReadOnlyTableModel(final DataTable table) {
        // The owning table is accepted but not stored.
        super();
    }

    /**
     * Returns a literal value, which results in the table entries to be refractory against attempts from the UI to alter
     * its content.
     */
    @Override
    public final boolean isCellEditable(final int row, final int column) {
        return false;
    }

    /**
     * Returns the value found at the specified coordinates, or null if there is no such row.
     *
     * @param row    the row selector
     * @param column the column selector
     * @return the object found
     */
    @Override
    public final Object getValueAt(final int row, final int column) {
        // Renderers can ask for a row that no longer exists while the data is being replaced or
        // cleared, so an out-of-range row returns null instead of throwing.
        if (dataVector != null && row < dataVector.size()) {
            return super.getValueAt(row, column);
        } else {
            return null;
        }
    }
}
