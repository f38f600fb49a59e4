/*
 * Checks SwingL2Table and SwingL2's ask renderer headless. shown paints row 0 by header name
 * through prepareRenderer, so it follows the view's column order. One test drags a column and
 * checks that cells and edits follow their headers. The other paints an ask row while the bid
 * table is empty.
 */
package sample;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.swing.JLabel;
import org.junit.Test;

public class SwingL2Test {

    /**
     * The field is private and must be named exactly as declared.
     */
    private static void set(SwingL2 l2, String name, Object value) throws Exception {
        Field f = SwingL2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(l2, value);
    }

    /** The text painted in row 0 under the header named name. */
    private static String shown(SwingL2Table table, String name) {
        int col = table.getColumnModel().getColumnIndex(name);
        // The cast holds only while the renderer returns a JLabel.
        return ((JLabel) table.prepareRenderer(table.getCellRenderer(0, col), 0, col)).getText();
    }

    @Test
    public void aDraggedColumnKeepsItsCells() {
        SwingL2Table bids = new SwingL2Table("Bid");
        bids.insertRow(0, "182.10", "300", "093000", "B1", "MM1");
        // Afterwards the view order is Volume, Time, Price, so Bid Volume is view column 0.
        bids.moveColumn(0, 2); // the user drags "Bid Price" to the third place
        assertEquals("182.10", shown(bids, "Bid Price"));
        assertEquals("300", shown(bids, "Bid Volume"));
        bids.setValueAt("400", 0, bids.getColumnModel().getColumnIndex("Bid Volume"));
        // The edit through view column 0 reached model column 1.
        assertEquals("400", bids.getModel().getValueAt(0, 1));
    }

    @Test
    public void asksPaintWithAnEmptyBidTable() throws Exception {
        SwingL2 l2 = new SwingL2();
        SwingL2Table asks = new SwingL2Table("Ask");
        set(l2, "bidTable", new SwingL2Table("Bid"));
        set(l2, "askTable", asks);
        asks.setDefaultRenderer(String.class, l2.new AskCellRenderer());
        asks.insertRow(0, "182.20", "500", "093003", "S1", "MM2");
        assertEquals("182.20", shown(asks, "Ask Price"));
    }
}
