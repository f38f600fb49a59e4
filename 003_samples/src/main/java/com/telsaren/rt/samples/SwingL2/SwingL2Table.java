/*
 * Shows one side of a level-2 book as a read-only, unsorted table of five String columns. The
 * first three headers carry the caller's label, so "Bid" gives "Bid Price", "Bid Volume" and "Bid
 * Time". Rows are inserted, removed or resized by position in a private model.
 */
package com.telsaren.rt.samples.SwingL2;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class SwingL2Table extends JTable
{
	private static final long serialVersionUID = 1L;

	private static class SwingL2TableModel extends DefaultTableModel
	{
		private static final long serialVersionUID = 1L;

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return String.class;
		}
	}

	private final DefaultTableModel tableModel = new SwingL2TableModel();

	public SwingL2Table(String label)
	{
		tableModel.setColumnIdentifiers(new String[] { label + " Price", label + " Volume", label + " Time", "Order Code", "Market Maker ID" });
		super.setModel(tableModel);
		super.setEnabled(false);
		super.getColumnModel().getColumn(0).setPreferredWidth(50);
		super.getColumnModel().getColumn(1).setPreferredWidth(50);
		super.getColumnModel().getColumn(2).setPreferredWidth(50);
		super.getColumnModel().getColumn(3).setPreferredWidth(100);
		super.getColumnModel().getColumn(4).setPreferredWidth(100);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		// Only the column is mapped from view to model, so writes land in the right field after a
		// header is dragged. Rows need no mapping because no sorter is set.
		tableModel.setValueAt(value, rowIndex, convertColumnIndexToModel(columnIndex));
	}
	
	/**
	 * Inserting at rowIndex pushes that row and every one below it down by one. Values must come
	 * in header order.
	 */
	public void insertRow(int rowIndex, String price, String volume, String time, String order_code, String maker)
	{
		String[] row = {price, volume, time, order_code, maker};
		tableModel.insertRow(rowIndex, row);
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

	public void removeRow(int index)
	{
		// Later rows move up by one.
		tableModel.removeRow(index);
	}
	
	@Override
	public String getValueAt(int row, int column)
	{
		// Every column is declared String, so the cast holds as long as callers store only
		// strings. The column is a view index, which a dragged header moves; getModel() reads
		// by model index.
		return (String) tableModel.getValueAt(row, convertColumnIndexToModel(column));
	}
}
