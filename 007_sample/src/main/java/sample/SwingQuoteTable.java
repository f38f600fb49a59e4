/*
 * Shows a read-only three-column quote table. Column 0 holds a FidCell, painted by FidCellRenderer
 * as an icon plus a number; columns 1 and 2 hold strings. The model reports FidCell as column 0's
 * class, so JTable picks that renderer and the automatic row sorter orders rows by
 * FidCell.compareTo. Callers size the table with setRowCount before filling rows with setRow,
 * because the model's setValueAt only writes to rows that already exist.
 */
package sample;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SwingQuoteTable extends JTable
{
	private static class SwingQuoteTableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Class<?> getColumnClass(
			int column )
		{
			// Column 0's class decides both which renderer JTable uses and how the row sorter
			// compares values.
			if ( column == 0 )
				return FidCell.class;
			else
				return String.class;
		}
	}

	private static class FidCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void setValue(
			Object value )
		{
			// The cast throws ClassCastException for anything but a FidCell in column 0. Null (a row
			// not filled yet) shows no icon and no text.
			if ( value == null )
			{
				setIcon( null );
				setText( "" );
				return;
			}
			FidCell cell = ( FidCell ) value;
			setIcon( cell.icon );
			setText( Integer.toString( cell.fid ) );
		}
	}

	public static class FidCell implements Comparable<FidCell>
	{
		public Icon icon;
		public int fid;

		public FidCell(
			Icon icon,
			int fid )
		{
			this.icon = icon;
			this.fid = fid;
		}

		@Override
		public int compareTo(
			FidCell cell )
		{
			// Compares rather than subtracts, so it cannot overflow; for example, fid 3 against 10
			// gives -1, which is numeric order.
			return ( fid < cell.fid ? -1 : ( fid == cell.fid ? 0 : 1 ) );
		}
	}

	private static final long serialVersionUID = 1L;

	private final DefaultTableModel tableModel;

	public SwingQuoteTable()
	{
		tableModel = new SwingQuoteTableModel();
		tableModel.setColumnIdentifiers( new String[] { "Fid", "Name", "Value" } );
		super.setModel( tableModel );
		super.setDefaultRenderer( FidCell.class, new FidCellRenderer() );
		super.setAutoCreateRowSorter( true );
		// Disabled, so users can neither select nor edit cells; data changes only through the
		// methods below.
		super.setEnabled( false );
		super.getColumnModel().getColumn( 0 ).setPreferredWidth( 70 );
		super.getColumnModel().getColumn( 1 ).setPreferredWidth( 200 );
		super.getColumnModel().getColumn( 2 ).setPreferredWidth( 280 );
	}

	public FidCell getFidCellAt(
		int row,
		int column )
	{
		// Row and column index the model directly, not the sorted view, and the cast fails on a
		// filled String column.
		return ( FidCell ) tableModel.getValueAt( row, column );
	}

	@Override
	public void setValueAt(
		Object value,
		int row,
		int column )
	{
		// Unlike JTable's own version, this passes model indices straight through without
		// converting from view order.
		tableModel.setValueAt( value, row, column );
	}

	public void setRow(
		int row,
		int fid,
		Icon icon,
		String name,
		String value )
	{
		final FidCell cell = new FidCell( icon, fid );
		tableModel.setValueAt( cell, row, 0 );
		tableModel.setValueAt( name, row, 1 );
		tableModel.setValueAt( value, row, 2 );
	}

	@Override
	public int getRowCount()
	{
		return tableModel.getRowCount();
	}

	public void setRowCount(
		int count )
	{
		tableModel.setRowCount( count );
	}
}
