/*
 * Shows a read-only, sortable four-column table of Symbol, Type, Ask and Bid, where the first
 * column pairs an icon with symbol text. Callers size the model with setRowCount and then fill
 * rows by model index through setRow, setCell or setValueAt. The inner model reports SymbolCell as
 * column 0's class, which selects the icon renderer and lets sorting order that column by symbol
 * text.
 */
package sample;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class SwingBulkTable extends JTable {

    private static final long serialVersionUID = 1L;

    /**
     * Every read and write goes to this model by model index, even while the row sorter reorders
     * the view.
     */
    private final DefaultTableModel tableModel = new SwingBulkTableModel();

    public SwingBulkTable() {
        // Название столбцов
        tableModel.setColumnIdentifiers(new String[]{
                "Symbol", "Type", "Ask", "Bid"
        });
        super.setModel(tableModel);
        // The renderer is keyed by class, so it only takes effect because the model reports
        // SymbolCell for column 0.
        super.setDefaultRenderer(SymbolCell.class, new SymbolCellRenderer());
        super.setAutoCreateRowSorter(true);
        // Disabling the table blocks editing and selection, so rows change only through the
        // methods below.
        super.setEnabled(false);

        super.getColumnModel().getColumn(0).setPreferredWidth(150);
        super.getColumnModel().getColumn(1).setPreferredWidth(100);
        super.getColumnModel().getColumn(2).setPreferredWidth(150);
        super.getColumnModel().getColumn(3).setPreferredWidth(150);
    }

    public SymbolCell getSymbolCellAt(int row, int column) {
        // Throws ClassCastException unless the cell holds a SymbolCell, which setRow only places
        // in column 0.
        return (SymbolCell) tableModel.getValueAt(row, column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // Writes straight to the model, skipping JTable's view-to-model index conversion, so a
        // sorted view does not shift which row is updated.
        tableModel.setValueAt(value, row, column);
    }

    /**
     * The row must already exist in the model, for example after setRowCount, or the model throws
     * an index exception.
     */
    public void setRow(int row, String symbol, Icon icon, String type, String ask, String bid) {
        SymbolCell cell = new SymbolCell(icon, symbol);
        tableModel.setValueAt(cell, row, 0);
        tableModel.setValueAt(type, row, 1);
        tableModel.setValueAt(ask, row, 2);
        tableModel.setValueAt(bid, row, 3);
    }

    /**
     * Leaves the Ask and Bid cells unchanged.
     */
    public void setRow(int row, String symbol, Icon icon, String type) {
        SymbolCell cell = new SymbolCell(icon, symbol);
        tableModel.setValueAt(cell, row, 0);
        tableModel.setValueAt(type, row, 1);
    }

    public void setCell(int row, int column, String value) {
        tableModel.setValueAt(value, row, column);
    }

    @Override
    public int getRowCount() {
        // Returns the model's count, which equals the view's because the sorter has no filter.
        return tableModel.getRowCount();
    }

    // Количество строк в модели
    public void setRowCount(int rowCount) {
        tableModel.setRowCount(rowCount);
    }

    public static class SymbolCell implements Comparable<SymbolCell> {
        public Icon icon;
        public String symbol;

        public SymbolCell(Icon icon, String symbol) {
            this.icon = icon;
            this.symbol = symbol;
        }

        @Override
        public int compareTo(SymbolCell cell) {
            // Row sorting orders column 0 by symbol text only, ignoring the icon.
            return this.symbol.compareTo(cell.symbol);
        }
    }

    private static class SwingBulkTableModel extends DefaultTableModel {

        private static final long serialVersionUID = 1L;

        /*
            Первый столбец содержит SymbolCell (картинка и символ), остальные — строки.
         */
        @Override
        public Class<?> getColumnClass(int column) {
            // Because SymbolCell is Comparable, the row sorter compares its values directly rather
            // than as strings.
            if (column == 0) return SymbolCell.class;
            return String.class;
        }
    }

    private static class SymbolCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public void setValue(Object value) {
            // An empty cell is drawn blank, not with the previous cell's icon and text.
            if (value == null) {
                setIcon(null);
                setText("");
                return;
            }
            SymbolCell cell = (SymbolCell) value;
            setIcon(cell.icon);
            setText(cell.symbol);
        }
    }

}
