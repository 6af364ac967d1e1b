package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Used by Swing to paint a table cell when the table is being displayed on screen; wraps long texts.
 */
public final class WrappingCellRenderer extends JTextArea implements TableCellRenderer {

    /**
     * Fixed font used to render the individual cells (non-bold indicates, that this tag is not a header).
     */
    private final Font plainFont;

    /**
     * Fixed font used to render the individual cells (bold indicates, that this tag is a header).
     */
    private final Font boldFont;

    /**
     * Determines the gap used around a cell with plain contents.
     */
    private final Insets normalMargin;

    /**
     * Determines the gap used around a cell with bold contents.
     */
    private final Insets boldMargin;

    /**
     * Background color of every second row.
     */
    private final Color stripeColor;

    /**
     * Font used in structured mode.
     */
    private final Font smallFont;

    /**
     * Whether the renderer uses the column widths and bold keys given to the second constructor.
     */
    private boolean structured;

    /**
     * Column widths used in the mode set by the {@link #structured} field.
     */
    private List widths;

    /**
     * Values of the first column whose rows are shown in bold in structured mode.
     */
    private Set boldKeys;

    /**
     * Height of the tallest cell rendered so far in the current row, counted from its first column.
     */
    private int tallestCell;

    public WrappingCellRenderer() {
        super();
        plainFont = new Font("Arial", Font.PLAIN, 12);
        boldFont = new Font("Arial", Font.BOLD, 14);
        normalMargin = new Insets(1, 2, 1, 1);
        boldMargin = new Insets(5, 5, 5, 1);
        stripeColor = new Color(224, 224, 224);
        smallFont = new Font("Arial", Font.PLAIN, 10);
        super.setLineWrap(true);
        super.setWrapStyleWord(true);
        super.setFont(plainFont);
    }

    /**
     * Special constructor overload initializing the sensitive fields.
     * @param widths   sequence of the column widths
     * @param boldKeys set of the keys for those rows which will appear in a bold font
     */
    public WrappingCellRenderer(final List widths, final Set boldKeys) {
        this();
        this.structured = true;
        this.widths = widths;
        this.boldKeys = boldKeys;
    }

    /**
     * The renderer has no other option than simply returning 'this', since text wrapping is only available for the {@link
     * JTextArea} component.
     */
    @Override
    public final Component getTableCellRendererComponent(final JTable table, final Object value, final boolean
            isSelected, final boolean hasFocus, final int row, final int column) {
        // Every cell value must be a String or null; any other type throws ClassCastException
        // here.
        setText((String) value);
        if (structured) {
            super.setFont(smallFont);
            Object key = table.getValueAt(row, 0);
            // A null boldKeys set would throw here, so the structured constructor needs a non-null
            // set.
            if (boldKeys.contains(key)) {
                super.setFont(smallFont.deriveFont(Font.BOLD));
            }
            setMargin(normalMargin);
        } else if (column == 1 && table.getValueAt(row, 2) == null) {
            setFont(boldFont);
            setMargin(boldMargin);
            setBackground(table.getGridColor());
        } else {
            setFont(plainFont);
            setMargin(normalMargin);
        }
        // The renderer is sized to the column width so that getPreferredSize returns the height of
        // the wrapped text.
        int width = table.getColumnModel().getColumn(column).getWidth();
        if (structured) {
            // In structured mode the width comes from the given list, at the column's index, less
            // 4 pixels; the list needs an Integer for every column.
            width = (Integer) widths.get(column) - 4;
        }
        setSize(width, getPreferredSize().height);
        // The row height may shrink only when the last column is rendered, and only to the tallest
        // cell of the row, so that one pass over the row never shrinks and then grows it again.
        tallestCell = column == 0 ? getPreferredSize().height : Math.max(tallestCell, getPreferredSize().height);
        if (column == table.getColumnCount() - 1 && table.getRowHeight(row) > tallestCell) {
            table.setRowHeight(row, tallestCell);
        }
        // Any cell that wraps to more lines than fit increases the row height, so the tallest cell
        // decides the row height.
        if (table.getRowHeight(row) < getPreferredSize().height) {
            table.setRowHeight(row, getPreferredSize().height);
        }
        // The background is set on every call because the same component paints all cells and
        // would otherwise keep the previous cell's colour.
        if (!structured) {
            if (isSelected) {
                super.setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            } else {
                // Header cells keep the grid colour; even rows use the table background and odd rows
                // use the stripe colour.
                Color background = column == 1 && table.getValueAt(row, 2) == null ? table.getGridColor()
                        : row % 2 == 0 ? table.getBackground() : stripeColor;
                super.setForeground(table.getForeground());
                super.setBackground(background);
            }
        } else {
            setBorder(null);
            super.setForeground(Color.black);
            super.setBackground(Color.white);
        }
        return this;
    }
}
