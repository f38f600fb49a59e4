/*
 * Drives SwingBulk headless. Reflection sets its private fields to a connected RT_Consumer, an
 * RT_FieldMap from etc/rt_fields.xml, a combo box holding only FDS1, a SwingBulkTable, and plain
 * labels and buttons. It then invokes the private request(String) as pressing Request would.
 * Consumer events are dispatched until a table-model condition holds or 5 s pass. The test asserts
 * that a new request leaves no cell of the previous one.
 */
package sample;

import static org.junit.Assert.*;

import com.telsaren.rt.RT_Consumer;
import com.telsaren.rt.RT_FieldMap;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.table.TableModel;
import org.junit.Test;
import standin.RtServer;

public class SwingBulkTest {

    /**
     * getDeclaredField needs the exact private field name, and setAccessible lets the test write
     * it.
     */
    private static void set(SwingBulk bulk, String name, Object value) throws Exception {
        Field f = SwingBulk.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(bulk, value);
    }

    /** Presses Request for keys as the program does, and dispatches until done. */
    private static void request(SwingBulk bulk, RT_Consumer consumer, String keys, BooleanSupplier done)
            throws Exception {
        // If request throws, invoke wraps the exception, and the test fails with it.
        Method request = SwingBulk.class.getDeclaredMethod("request", String.class);
        request.setAccessible(true);
        request.invoke(bulk, keys);
        // The loop ends when done holds or the time is up; the asserts that follow judge the
        // result.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
            consumer.dispatch(100);
    }

    @Test
    public void aNewRequestShowsNoCellOfThePreviousOne() throws Exception {
        RtServer server = RtServer.start(6681, 443, Paths.get("stubs/rtserver/data"));
        RT_Consumer consumer = new RT_Consumer("alice-42:secret@localhost:6681");
        // The finally block disconnects and stops the server on any outcome, so port 6681 is free
        // for the next test.
        try {
            consumer.connect();
            SwingBulk bulk = new SwingBulk();
            SwingBulkTable table = new SwingBulkTable();
            set(bulk, "consumer", consumer);
            set(bulk, "map", new RT_FieldMap("etc/rt_fields.xml"));
            set(bulk, "serviceCombo", new JComboBox<String>(new String[] { "FDS1" }));
            set(bulk, "msgTable", table);
            for (String name : new String[] { "statusLabel", "updatesLabel" })
                set(bulk, name, new JLabel());
            for (String name : new String[] { "requestButton", "loadFileButton", "cancelButton" })
                set(bulk, name, new JButton());
            TableModel rows = table.getModel();
            // Row 1 holds AAPL-USA; its column 2 filling in means both rows have arrived.
            request(bulk, consumer, "IBM-USA,AAPL-USA", () -> rows.getValueAt(1, 2) != null);
            assertEquals("182.20", rows.getValueAt(0, 2));
            // NOPE-USA is unknown: its row shows Invalid, and no price of IBM-USA
            request(bulk, consumer, "NOPE-USA,AAPL-USA", () -> "Invalid".equals(rows.getValueAt(0, 1)));
            assertEquals("Invalid", rows.getValueAt(0, 1));
            // Column 2 of row 0 is empty: IBM-USA's old price does not stay under NOPE-USA.
            assertNull(rows.getValueAt(0, 2));
        } finally {
            consumer.disconnect();
            server.stop();
        }
    }
}
