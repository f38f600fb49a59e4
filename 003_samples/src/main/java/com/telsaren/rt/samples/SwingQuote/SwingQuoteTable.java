/*
 * Shows a read-only list of fields, one row each, with Fid, Name and Value columns in a private
 * model that setRow fills once setRowCount has made room. Column 0 holds FidCell objects, which
 * FidCellRenderer draws as icon plus number and the auto-created sorter orders through compareTo.
 * The other columns are plain strings.
 */
package com.telsaren.rt.samples.SwingQuote;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SwingQuoteTable extends JTable
{
	private static final long serialVersionUID = 1L;

	public static class FidCell implements Comparable<FidCell>
	{
		public FidCell(Icon icon, int fid)
		{
			this.icon = icon;
			this.fid = fid;
		}

		@Override
		public int compareTo(FidCell o)
		{
			// Numeric three-way comparison without subtraction, so ids far apart can't overflow.
			// It puts 9 before 10, where text order would put "10" first.
			return (fid < o.fid) ? -1 : ((fid == o.fid) ? 0 : 1);
		}

		public Icon icon;
		public int fid;
	}

	private static class FidCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void setValue(Object value)
		{
			// Null (a row not filled yet) shows no icon and no text.
			if (value == null)
			{
				setIcon(null);
				setText("");
				return;
			}
			FidCell fidCell = (FidCell) value;

			setIcon(fidCell.icon);
			setText(Integer.toString(fidCell.fid));
		}
	}

	private static class SwingQuoteTableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			if (columnIndex == 0) return FidCell.class;
			return String.class;
		}
	}

	private final DefaultTableModel tableModel = new SwingQuoteTableModel();

	public SwingQuoteTable()
	{
		tableModel.setColumnIdentifiers(new String[] { "Fid", "Name", "Value" });
		// The columns are built from the identifiers during setModel, so the width calls must
		// follow it.
		super.setModel(tableModel);
		super.setDefaultRenderer(FidCell.class, new FidCellRenderer());
		super.setAutoCreateRowSorter(true);
		super.setEnabled(false);
		super.getColumnModel().getColumn(0).setPreferredWidth(70);
		super.getColumnModel().getColumn(1).setPreferredWidth(200);
		super.getColumnModel().getColumn(2).setPreferredWidth(280);
	}

	public FidCell getFidCellAt(int rowIndex, int columnIndex)
	{
		// Reads by model indices. Returns null for an empty cell and throws ClassCastException if
		// the cell isn't a FidCell.
		return (FidCell) tableModel.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		tableModel.setValueAt(value, rowIndex, columnIndex);
	}

	/**
	 * A new FidCell is stored on each call, so a cell fetched earlier through getFidCellAt doesn't
	 * see the new icon or id.
	 */
	public void setRow(int rowIndex, int fid, Icon icon, String fieldName, String fieldValue)
	{
		FidCell fidCell = new FidCell(icon, fid);
		tableModel.setValueAt(fidCell, rowIndex, 0);
		tableModel.setValueAt(fieldName, rowIndex, 1);
		tableModel.setValueAt(fieldValue, rowIndex, 2);
	}

	@Override
	public int getRowCount()
	{
		return tableModel.getRowCount();
	}

	public void setRowCount(int rowCount)
	{
		tableModel.setRowCount(rowCount);
	}
}
