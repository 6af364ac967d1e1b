package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * A {@code Printable} that prints a {@code JTable} page by page, with an
 * optional centered header line, a row of column headers and ruled rows.
 * Rows whose first cell holds one of the highlighted keys are framed with a
 * thicker stroke.
 */
class TablePrintable implements Printable {
	/**
	 * The pagination state below persists between print calls, so one instance serves a single
	 * print job with page indexes requested in increasing order.
	 */
	private final JTable table;
	private final JTableHeader tableHeader;
	private final TableColumnModel columnModel;
	private final int totalWidth;

	private final JTable.PrintMode printMode;
	private final MessageFormat headerFormat;

	/**
	 * The index of the last page laid out; a repeated request for the same page index does not lay
	 * out rows again.
	 */
	private int currentPage = -1;
	private int nextRow = 0;

	/**
	 * The table area covered by the current page; y accumulates the heights of the earlier pages.
	 */
	private final Rectangle pageRect = new Rectangle(0, 0, 0, 0);

	private final Font headerFont = new Font("Arial", Font.PLAIN, 12);

	private WrappingCellRenderer renderer;

	private final Set highlightedKeys = new HashSet(Arrays.asList(new String[] {"A", "C.1.1", "C.1.2", "C.1.3"}));

	private final BasicStroke thinStroke = new BasicStroke(0.5F);
	private final BasicStroke thickStroke = new BasicStroke(1.0F);

	/**
	 * Construct a table printer.
	 * 
	 * @param table The table to print - cannot be {@code null}.
	 * @param printMode The printing mode.
	 * @param headerFormat The header text format. If {@code null}, no header text will be printed. The first argument (= {@code {0}}) is the page number, starting with {@code 1}.
	 */
	public TablePrintable(final JTable table, JTable.PrintMode printMode, MessageFormat headerFormat) {
		this.table = table;
		this.tableHeader = table.getTableHeader();
		this.columnModel = table.getColumnModel();
		// This is taken once, so the scale factor uses the widths at construction, while each
		// column's own width is read at print time.
		this.totalWidth = columnModel.getTotalColumnWidth();
		//
		this.printMode = printMode;
		this.headerFormat = headerFormat;
	}

	/**
	 * Print a page of the table.
	 * 
	 * @param g The graphics object to use - cannot be {@code null}.
	 * @param pageFormat The page format - cannot be {@code null}.
	 * @param pageIndex The page number.
	 * @return {@code Printable.NO_SUCH_PAGE}, if the page requested is beyond the pages for this table, {@code Printable.PAGE_EXISTS}, otherwise.
	 * @throws PrinterException If the printable area is too small.
	 */
	@Override
	public int print(final Graphics g, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
		// Get the printed area dimensions - integers, please:
		final int width = (int) pageFormat.getImageableWidth();
		final int height = (int) pageFormat.getImageableHeight();
		// Make sure we have a positive width.
		if (width <= 0) {
			throw new PrinterException("Width of printable area is too small.");
		}
		// Step 1: Format the header
		final String header = headerFormat == null ? null : headerFormat.format(new Object[] {Integer.valueOf(pageIndex + 1)});
		//
		// The next table has to know the dimensions; we keep them here:
		//
		int tableHeight = height;
		//
		// Step 1.1: Draw the header, if one was provided, and adjust table drawable height:
		//
		final Graphics2D g2d = (Graphics2D) g;
		// All later coordinates are relative to the imageable origin.
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		// If header was requested, draw it.
		if (header != null) {
			g2d.setFont(headerFont);
			final FontMetrics fm = g2d.getFontMetrics();
			final Rectangle2D stringBounds = fm.getStringBounds(header, g2d);
			final int headerY = (int) Math.ceil(stringBounds.getHeight());
			// Reserve the header text height plus a 20 pixel gap
			tableHeight = height - (headerY + 20);
			// If header smaller - center it.
			final int headerX = stringBounds.getWidth() < width ? (int) ((width - stringBounds.getWidth()) / 2) : 0;
			// Baseline of the header text, measured from the top of the printable area
			final int fontBottom = (int) Math.ceil(Math.abs(stringBounds.getY()));
			g2d.setColor(Color.BLACK);
			g2d.setFont(headerFont);
			g2d.drawString(header, headerX, fontBottom);
			// Translate to below the header (Y-wise):
			g2d.translate(0, headerY + 20);
		}
		final int columnCount = table.getColumnCount();
		// Another 20 pixels are kept free below the table.
		tableHeight -= 20;
		// Make sure we have a positive table height.
		if (tableHeight <= 0) {
			throw new PrinterException("Height of printable area is too small.");
		}
		// Step 2: spread the columns in the printed area.
		double columnWidthFactor = 1;
		// Columns are only ever shrunk, never widened.
		if (printMode == JTable.PrintMode.FIT_WIDTH && totalWidth > width) {
			// Shrink the columns to fit the page width.
			assert width > 0;
			assert totalWidth > 1;
			// For example, a 500-wide area and 800 of columns give 0.625, so a 200-wide column
			// prints ceil(125.0) = 125 wide.
			columnWidthFactor = (double) width / totalWidth;
		}
		assert columnWidthFactor > 0;
		final List columnWidths = new ArrayList();
		int columnStart = 0;
		// Draw the table header, if any
		if (tableHeader != null) {
			int columnX = 0;
			Rectangle2D rHeader = null;
			final Font curFont = new Font("Arial", Font.BOLD, 10);
			int headerHeight = 0;
			// Make sure we set the correct paint
			g2d.setColor(Color.BLACK);
			g2d.setFont(curFont);
			// Start drawing using a normal border line:
			g2d.setStroke(thinStroke);
			//
			int fontBottom = 0;
			for (int column = 0; column < columnCount; ++column) {
				// Rounding up can make the scaled widths add up to more than the area.
				int columnWidth = (int) Math.ceil(columnModel.getColumn(column).getWidth() * columnWidthFactor);
				//
				if (column < columnCount - 1) {
					columnStart += columnWidth;
				} else {
					// The last column is extended to the right end of the area.
					columnWidth = width - columnStart;
				}
				// The widths are also needed for the body
				columnWidths.add(Integer.valueOf(columnWidth));
				final String columnHeader = table.getColumnName(column);
				// The column header is never wrapped
				rHeader = g.getFontMetrics().getStringBounds(columnHeader, g);
				if (column == 0) {
					// The baseline of the first column header is used for every header.
					fontBottom = (int) Math.ceil(Math.abs(rHeader.getY()));
				}
				headerHeight = (int) Math.max(headerHeight, rHeader.getHeight());
				g2d.drawString(columnHeader, columnX + (int) ((columnWidth - rHeader.getWidth()) / 2), fontBottom);
				// Translate width-wise
				columnX += columnWidth;
				// Draw the column divider - except on last
				if (column < columnCount - 1) {
					g2d.drawLine(columnX, 0, columnX, headerHeight + 3);
				}
			}
			// Draw the frame around the column headers
			g2d.drawRect(0, 0, width, headerHeight + 3);
			// Translate to below header separator:
			g2d.translate(0, headerHeight + 3);
			// The available table height has now shrunk by the space the table header needed
			tableHeight -= (rHeader.getHeight() + 3);
		}
		// Step 3: move to the part of the table that belongs to the current page
		g2d.translate(-pageRect.x, -pageRect.y);
		// and clip in selection
		pageRect.height++; // One extra pixel so that the last line is included
		// The clip is cumulative with the current clip of g2d.
		g2d.clip(pageRect);
		pageRect.height--; // Reset after clipping!
		// The renderer is rebuilt on each call so it wraps to this page's column widths.
		renderer = new WrappingCellRenderer(columnWidths, highlightedKeys);
		// Step 4: lay out pages until the requested one is reached.
		int firstRow = 0;
		// Pages are laid out in sequence until the requested one is reached; once the rows run
		// out, there is no such page.
		while (currentPage < pageIndex) {
			if (nextRow >= table.getRowCount()) {
				// No point laying out the next rect if we're out of rows
				return Printable.NO_SUCH_PAGE;
			}
			firstRow = nextRow <= 1 ? 0 : nextRow - 1;
			layoutPage(width, tableHeight);
			++currentPage;
		}
		// Step 5: draw the table...
		int currentRowHeight;
		for (int row = firstRow; row < nextRow; row++) {
			// Offset the cells inside the row frame: 2 pixels left, 1 top
			g2d.translate(2, 1);
			// Only a row whose first cell value equals one of the keys gets the thick frame.
			g2d.setStroke(highlightedKeys.contains(table.getValueAt(row, 0)) ? thickStroke : thinStroke);
			currentRowHeight = table.getRowHeight(row) + 2; // Add two to actually encompass the body
			for (int column = 0; column < columnCount; column++) {
				// Paint the cell
				final Component c = getCellComponent(row, column);
				c.paint(g2d);
				g2d.translate(((Integer) columnWidths.get(column)).intValue(), 0);
				// Draw the column divider - except after the last column
				if (column < columnCount - 1) {
					// The -2 and -1 offsets undo the cell inset, so the divider runs from the top
					// of the row frame.
					g2d.drawLine(-2, -1, -2, currentRowHeight - 1);
				}
			}
			// Translate back to the left edge and down to the next row's position:
			final int deltaTranslateX = -width - 2;
			final int deltaTranslateY = currentRowHeight - 1;
			/*
			 * Draw the row frame
			 */
			g2d.translate(deltaTranslateX, deltaTranslateY);
			// Bottom
			g2d.drawLine(0, 0, width, 0);
			// Top
			g2d.drawLine(0, -currentRowHeight, width, -currentRowHeight);
			// Left
			g2d.drawLine(0, 0, 0, -currentRowHeight);
			// Right
			g2d.drawLine(width, 0, width, -currentRowHeight);
		}
		// The thin stroke is restored for the next caller.
		g2d.setStroke(thinStroke);
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Compute layout of the table as it will appear on a physical page.
	 * 
	 * @param pageWidth The width of the page, in graphics units, to which the columns are spread.
	 * @param pageHeight The height of the page, in graphics units.
	 */
	private void layoutPage(int pageWidth, int pageHeight) {
		pageRect.x = 0;
		pageRect.y += pageRect.height;
		pageRect.height = 0;
		pageRect.width = pageWidth + 1; // One extra pixel so that the right frame line is included
		final int nRows = table.getRowCount();
		int currentRowHeight;
		// At least one row is always added, even if it is taller than the page, so layout always
		// progresses.
		do {
			// Always add at least one whole row
			currentRowHeight = configureForOneRow(nextRow++);
			// Add to the page rectangle
			pageRect.height += currentRowHeight;
		} while (nextRow < nRows && pageRect.height + configureForOneRow(nextRow) <= pageHeight);
	}

	/**
	 * Prepare the renderer components of one row and compute its printed height.
	 * 
	 * @param cachedRow The row reference to compute.
	 * @return The row's height.
	 */
	private int configureForOneRow(final int cachedRow) {
		final int nCol = table.getColumnCount();
		// Render every cell of the row; the component heights are not used
		for (int col = 0; col < nCol; ++col) {
			// The renderer is configured for every cell, and the returned height is discarded.
			getCellComponent(cachedRow, col).getHeight();
		}
		// These extra 2 pixels match the row frame padding used in print.
		return table.getRowHeight(cachedRow) + 2;
	}

	/**
	 * Get the table cell rendering component at the specified spot.
	 * 
	 * @param nRow The row integer.
	 * @param nCol The column integer.
	 * @return The {@code Component}.
	 */
	private Component getCellComponent(final int nRow, final int nCol) {
		// Cells are rendered as neither selected nor focused.
		return renderer.getTableCellRendererComponent(table, table.getValueAt(nRow, nCol), false, false, nRow, nCol);
	}
}
