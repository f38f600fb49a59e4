/*
 * Shows a read-only table of Symbol, Type, Ask and Bid, backed by a private model that callers
 * fill by row index through setRow, setCell and setRowCount. The model reports column 0 as
 * SymbolCell, so the registered SymbolCellRenderer draws it as icon plus text and the auto-created
 * row sorter orders it by compareTo. Rows must first be made with setRowCount, because setting a
 * value in a row that doesn't exist fails.
 */
package com.telsaren.rt.samples.SwingBulk;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SwingBulkTable extends JTable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Column-0 value whose order depends on symbol text alone, so "ABC" sorts before "XYZ"
	 * whatever the icons. A null symbol can't be compared.
	 */
	public static class SymbolCell implements Comparable<SymbolCell>
	{
		public SymbolCell(Icon icon, String symbol)
		{
			this.icon = icon;
			this.symbol = symbol;
		}

		@Override
		public int compareTo(SymbolCell o)
		{
			return symbol.compareTo(o.symbol);
		}

		public Icon icon;
		public String symbol;
	}

	private static class SymbolCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void setValue(Object value)
		{
			// Empty cells pass null here and are drawn blank, not with the previous cell's icon and
			// text.
			if (value == null)
			{
				setIcon(null);
				setText("");
				return;
			}
			SymbolCell symCell = (SymbolCell) value;

			setIcon(symCell.icon);
			setText(symCell.symbol);
		}
	}

	private static class SwingBulkTableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			if (columnIndex == 0) return SymbolCell.class;
			return String.class;
		}
	}

	private final DefaultTableModel tableModel = new SwingBulkTableModel();

	public SwingBulkTable()
	{
		// setModel builds the table's columns from these identifiers, so the width calls below
		// only work after it.
		tableModel.setColumnIdentifiers(new String[] { "Symbol", "Type", "Ask", "Bid" });
		super.setModel(tableModel);
		super.setDefaultRenderer(SymbolCell.class, new SymbolCellRenderer());
		super.setAutoCreateRowSorter(true);
		// Disabled, the table ignores mouse input, so users can't select or edit cells.
		super.setEnabled(false);
		super.getColumnModel().getColumn(0).setPreferredWidth(150);
		super.getColumnModel().getColumn(1).setPreferredWidth(100);
		super.getColumnModel().getColumn(2).setPreferredWidth(150);
		super.getColumnModel().getColumn(3).setPreferredWidth(150);
	}

	/**
	 * Indices go straight to the model. Returns null for an empty cell and throws
	 * ClassCastException if the cell holds anything but a SymbolCell.
	 */
	public SymbolCell getSymbolCellAt(int rowIndex, int columnIndex)
	{
		return (SymbolCell) tableModel.getValueAt(rowIndex, columnIndex);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		tableModel.setValueAt(value, rowIndex, columnIndex);
	}

	public void setRow(int rowIndex, String symbol, Icon icon, String msgType, String ask, String bid)
	{
		SymbolCell symCell = new SymbolCell(icon, symbol);
		tableModel.setValueAt(symCell, rowIndex, 0);
		tableModel.setValueAt(msgType, rowIndex, 1);
		tableModel.setValueAt(ask, rowIndex, 2);
		tableModel.setValueAt(bid, rowIndex, 3);
	}
	
	/**
	 * Updates Symbol and Type only, so Ask and Bid keep their old values.
	 */
	public void setRow(int rowIndex, String symbol, Icon icon, String msgType)
	{
		SymbolCell symCell = new SymbolCell(icon, symbol);
		tableModel.setValueAt(symCell, rowIndex, 0);
		tableModel.setValueAt(msgType, rowIndex, 1);
	}
	
	public void setCell(int rowIndex, int colIndex, String val)
	{
		tableModel.setValueAt(val, rowIndex, colIndex);
	}

	@Override
	public int getRowCount()
	{
		return tableModel.getRowCount();
	}

	/**
	 * Growing adds rows of null cells, which the renderer draws blank. Shrinking drops rows from
	 * the end.
	 */
	public void setRowCount(int rowCount)
	{
		tableModel.setRowCount(rowCount);
	}
}
