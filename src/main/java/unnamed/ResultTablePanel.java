package unnamed;

import java.awt.Frame;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

/**
 * <p>
 * This is a sort of a simple model for the result component of this
 * application. This class wraps inside a component and a renderer for the
 * table. This component provides an updatable (unmodifiable) table that shows
 * the internal data of the data storage. It sort automatically the data based
 * on the code number of each data entry.
 * </p>
 * <p>
 * It mostly depend on an underlying {@link DefaultTableModel} only to add
 * functionality like cleanup and reload, and automatic sorting.
 * </p>
 */
final class ResultTablePanel implements Comparator
{
  private final DefaultTableModel model;
  private final JTable table;
  private final WrappingCellRenderer renderer;
  private List rows = new ArrayList();
  private final DocumentVerifier store;

  /**
   * The header texts double as column identifiers for getColumn and as the XML element names in
   * exportTo, so they must stay valid XML names.
   */
  private static String[] columnNames =
    { "Code", "Bezeichnung", "Wert" };

  {
    this.renderer = new WrappingCellRenderer();
  }

  /**
   * Creates a new result table.
   * 
   * @param store
   *      the store from which the table will collect the data to populate the
   *      cells of each row.
   */
  ResultTablePanel( final DocumentVerifier store )
  {
    this.store = store;
    this.model = new ResultTableModel(this);
    this.model.setDataVector(null, columnNames);
    this.table = new JTable(this.model);
    this.table.getTableHeader().setReorderingAllowed(false);
    this.table.getColumn(columnNames[0]).setPreferredWidth(60);
    this.table.getColumn(columnNames[2]).setPreferredWidth(340);
    this.table.getColumn(columnNames[1]).setPreferredWidth(340);
    this.table.getColumn(columnNames[0]).setCellRenderer(this.renderer);
    this.table.getColumn(columnNames[1]).setCellRenderer(this.renderer);
    this.table.getColumn(columnNames[2]).setCellRenderer(this.renderer);
    this.table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
  }

  /**
   * Reloads the data from the backed store.
   */
  final void reload()
  {
    DataTag[] tags;
    TableRowSorter sorter;

    this.rows = new ArrayList();

    tags = DataTag.values();
    for (int i = 0; i < tags.length; ++i)
      {
        DataTag entry;
        String value;
        String code;

        entry = tags[i];
        // Before any load, lookup returns null for every tag; this shows such rows, and group
        // tags, as empty values.
        if ((value = this.store.lookup(entry)) == null)
          {
            value = "";
          }
        code = null;
        // Long non-"A" names such as "UNIQUE_SERIAL_NUMBER" get no code and sort through the
        // comparator with a null cell.
        if (entry.name().startsWith("A") || entry.name().length() < 5)
          {
            code = entry.getPath();
          }
        this.rows.add(new String[] { code, entry.getDescription(), value });
      }

    // Replacing the data vector resets the columns, so the widths and renderers are set again
    // below.
    this.model.setDataVector((Object[][]) this.rows.toArray(new Object[0][]),
        columnNames);
    sorter = new TableRowSorter(this.model);
    sorter.setComparator(0, this);
    sorter.setSortable(1, false);
    sorter.setSortable(2, false);
    
    this.table.setRowSorter(sorter);
    // One toggle gives an ascending sort on the code column.
    this.table.getRowSorter().toggleSortOrder(0);
    this.table.getColumn(columnNames[0]).setPreferredWidth(50);
    this.table.getColumn(columnNames[1]).setPreferredWidth(300);
    this.table.getColumn(columnNames[2]).setPreferredWidth(300);
    this.table.getColumn(columnNames[0]).setCellRenderer(this.renderer);
    this.table.getColumn(columnNames[1]).setCellRenderer(this.renderer);
    this.table.getColumn(columnNames[2]).setCellRenderer(this.renderer);
  }

  /**
   * Exports the internal table content to a file chosen by the user in a save
   * dialog. The content is written as CSV or XML, depending on the file filter
   * selected in the dialog.
   * 
   * @throws IOException
   *       if an I/O error occurs in this process.
   */
  final void exportTo( final Frame parent ) throws IOException
  {
    String ext;
    JFileChooser fc;

    // save dialog offering CSV and XML
    fc = new JFileChooser();
    fc.setDialogType(JFileChooser.SAVE_DIALOG);

    final FileFilter csvFilter;
    csvFilter = new FileNameExtensionFilter("CSV Datei", "csv");
    final FileFilter xmlFilter;
    xmlFilter = new FileNameExtensionFilter("XML Datei", "xml");
    // Removes the "All files" filter so the chosen filter is always a FileNameExtensionFilter,
    // which the cast below relies on.
    fc.removeChoosableFileFilter(fc.getFileFilter());
    fc.addChoosableFileFilter(csvFilter);
    fc.addChoosableFileFilter(xmlFilter);
    fc.setFileFilter(csvFilter);
    fc.setMultiSelectionEnabled(false);

    if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
      {
        return;
      }

    ext = ((FileNameExtensionFilter) fc.getFileFilter()).getExtensions()[0];
    String fileName;
    Writer output;

    fileName = fc.getSelectedFile().getPath();
    // The extension comes from the selected filter, not from the typed name, so "x.xml" saved
    // under the CSV filter becomes "x.xml.csv".
    if (!fileName.endsWith("." + ext))
      {
        fileName = fileName + "." + ext;
      }

    final StringBuilder builder;

    builder = new StringBuilder();

    if (ext.equals("csv"))
      {
        // write the header...
        builder.append(columnNames[0]).append('\t').append(columnNames[1])
            .append('\t').append(columnNames[2]).append("\r\n");

        // Exports rows in the order they were loaded, not the sorted order shown on screen; with
        // nothing loaded, or after the table was cleared, only the header is written.
        for (int i = 0; i < this.rows.size(); ++i)
          {
            String[] rowItems;
            rowItems = (String[]) this.rows.get(i);
            if (rowItems[0] != null)
              {
                // Line breaks inside cells would end the record, so they are replaced; multi-line
                // "A" codes are joined together.
                builder.append(rowItems[0].replace("\n", ""));
              }
            builder.append('\t');
            if (rowItems[1] != null)
              {
                builder.append(rowItems[1].replace("\n", ","));
              }
            builder.append('\t');
            if (rowItems[2] != null)
              {
                builder.append(rowItems[2].replace("\n", ";"));
              }
            builder.append("\r\n");
          }
      }
    else
      {
        String firstColumnStart;
        String firstColumnEnd;
        String secondColumnStart;
        String secondColumnEnd;
        String thirdColumnStart;
        String thirdColumnEnd;

        builder.append("<eVRC>\n");

        firstColumnStart = "\t\t<" + columnNames[0] + ">";
        firstColumnEnd = "</" + columnNames[0] + ">\n";
        secondColumnStart = "\t\t<" + columnNames[1] + ">";
        secondColumnEnd = "</" + columnNames[1] + ">\n";
        thirdColumnStart = "\t\t<" + columnNames[2] + ">";
        thirdColumnEnd = "</" + columnNames[2] + ">\n";

        // write the content
        for (int i = 0; i < this.rows.size(); ++i)
          {
            final String[] rowItems;

            builder.append("\t<Zeile>\n");

            rowItems = (String[]) this.rows.get(i);
            builder.append(firstColumnStart)
                .append(rowItems[0] != null ? escapeXml(rowItems[0]) : "")
                .append(firstColumnEnd);
            builder.append(secondColumnStart)
                .append(rowItems[1] != null ? escapeXml(rowItems[1]) : "")
                .append(secondColumnEnd);
            builder.append(thirdColumnStart)
                .append(rowItems[2] != null ? escapeXml(rowItems[2]) : "")
                .append(thirdColumnEnd);

            builder.append("\t</Zeile>\n");
          }

        builder.append("</eVRC>\n");
      }

    output =
             new OutputStreamWriter(new BufferedOutputStream(
                 new FileOutputStream(fileName)), "UTF-8");
    try
      {
        output.write(builder.toString());
      }
    finally
      {
        output.close();
      }
  }

  // escapes the characters that would break the XML structure
  private static String escapeXml( final String s )
  {
    // The ampersand must be replaced first, or the entities added afterwards would be escaped
    // twice.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // compares two string taking care of the fact that most likely, it could
  // represent the code index of the column
  private static int compareCells( String o1, String o2 )
  {
    int r;

    try
      {
        // Compares the numbers after the "A." prefix. For example, "A.2" sorts before "A.10",
        // which a plain string comparison would reverse.
        if (o1.length() > 1 && o2.length() > 1 && o1.charAt(0) == 'A'
            && o2.charAt(0) == 'A')
          {
            // code number prefixed by "A."
            r = Integer.parseInt(o1.substring(2))
                - Integer.parseInt(o2.substring(2));
          }
        else
          {
            // Throws NullPointerException when a cell is null.
            r = o1.compareTo(o2);
          }
      }
    catch (NumberFormatException nfe)
      {
        // combined codes are not numbers, treat them as equal
        r = 0;
      }
    
    return r;
  }

  /**
   * Clears the content of the table of this instance.
   */
  final void clear()
  {
    this.model.setRowCount(0);
    this.rows = new ArrayList();
  }

  /**
   * Gets the scroll pane in which the actual result table is contained. The
   * returned component should be added to the user interface(s).
   * 
   * @return the scroll pane to add to the UI.
   */
  final JScrollPane createScrollPane()
  {
    return new JScrollPane(this.table);
  }

  /**
   * Opens the print box in order to let the user print the content of this
   * result table.
   * 
   * @throws CardAccessException
   *       if printing fails.
   */
  final void print() throws CardAccessException
  {
    final String jobName;
    // Before any load, lookup returns null, so the job name ends in "null".
    jobName = "ZulaReader " + this.store.lookup(DataTag.A);

    final DocFlavor.SERVICE_FORMATTED flavor;
    final HashPrintRequestAttributeSet attributes;

    flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
    attributes = new HashPrintRequestAttributeSet();
    attributes.add(MediaSizeName.ISO_A4);
    attributes.add(new JobName(jobName, null));

    float pageWidth =
         MediaSize.ISO.A4.getX(MediaPrintableArea.MM) ;
    float pageHeight =
         MediaSize.ISO.A4.getY(MediaPrintableArea.MM) ;
    // we give 25 mm of margin...
    attributes.add(new MediaPrintableArea(25, 25, pageWidth - 50, pageHeight - 50,
        MediaPrintableArea.MM));

    PrintService[] printService;
    boolean noPrinters;

    printService = PrintServiceLookup.lookupPrintServices(flavor, null);
    noPrinters = (printService.length == 0);

    MessageFormat footer;
    TablePrintable printable;

    footer = new MessageFormat("Chipinhalt Zulassungsbescheinigung Teil I");
    printable = new TablePrintable(this.table, JTable.PrintMode.FIT_WIDTH,
        footer);

    PrinterJob prnJob;
    boolean ok;

    prnJob = PrinterJob.getPrinterJob();
    prnJob.setPrintable(printable);
    prnJob.setJobName(jobName);

    // Without a print service for this flavor, the native dialog is shown without the A4
    // attributes.
    if (noPrinters)
      {
        ok = prnJob.printDialog();
      }
    else
      {
        ok = prnJob.printDialog(attributes);
      }

    if (ok)
      {
        try
          {
            prnJob.print(attributes);
          }
        catch (PrinterException exc)
          {
            throw new CardAccessException("E029", exc);
          }
      }
  }

  // for implementing the Comparator
  @Override
  public final int compare( Object o1, Object o2 )
  {
    return compareCells((String) o1, (String) o2);
  }
}
