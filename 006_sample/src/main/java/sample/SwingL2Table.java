package sample;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class SwingL2Table extends JTable {
    private static final long serialVersionUID = 1L;
    private final DefaultTableModel tableModel = new SwingL2TableModel();

    public SwingL2Table(String label) {
        // The five identifiers must be set before the model is installed so that the columns 0 to
        // 4 fetched below exist.
        tableModel.setColumnIdentifiers(new String[] { label + " Price", label + " Volume", label + " Time", "Order Code", "Market Maker ID" });
        super.setModel(tableModel);
        // Disabled, so the table takes no edits or selection from the user.
        super.setEnabled(false);
        super.getColumnModel().getColumn(0).setPreferredWidth(50);
        super.getColumnModel().getColumn(1).setPreferredWidth(50);
        super.getColumnModel().getColumn(2).setPreferredWidth(50);
        super.getColumnModel().getColumn(3).setPreferredWidth(100);
        super.getColumnModel().getColumn(4).setPreferredWidth(100);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // The column is a view index, which a dragged header moves.
        tableModel.setValueAt(value, row, convertColumnIndexToModel(column));
    }

    public void insertRow(final int row, final String price, final String volume, final String time, final String orderCode, final String marketMakerId) {
        String[] values = { price, volume, time, orderCode, marketMakerId };
        tableModel.insertRow(row, values);
    }

    @Override
    public int getRowCount() {
        return tableModel.getRowCount();
    }

    /**
     * Growing the count adds empty rows whose cells read back as null.
     */
    public void setRowCount(final int rowCount) {
        tableModel.setRowCount(rowCount);
    }

    public void removeRow(final int row) {
        tableModel.removeRow(row);
    }

    @Override
    public String getValueAt(final int row, final int column) {
        // The cast holds only while every stored value is a String; anything else passed to
        // setValueAt throws here. The column is a view index; getModel() reads by model index.
        return (String) tableModel.getValueAt(row, convertColumnIndexToModel(column));
    }

    // Every column holds text.
    private static class SwingL2TableModel extends DefaultTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public Class<?> getColumnClass(final int column) {
            return String.class;
        }
    }
}
