/*
 * Table model that refuses every cell edit and answers null for rows past the end of its data
 * instead of delegating to the superclass.
 */
package unnamed;

import javax.swing.table.DefaultTableModel;

/**
 * The read-only table model used by the {@link ResultTablePanel}.
 */
final class ResultTableModel extends DefaultTableModel
{

  ResultTableModel( ResultTablePanel resultTablePanel )
  {
  }

  @Override
  public final boolean isCellEditable( int row, int column )
  {
    return false;
  }

  @Override
  public final Object getValueAt( int row, int column )
  {
    final Object o;

    // dataVector is the inherited row store; when it is null or the row is too high, the result is
    // null.
    if (this.dataVector == null || row >= this.dataVector.size())
      {
        o = null;
      }
    else
      {
        o = super.getValueAt(row, column);
      }

    return o;
  }
}
