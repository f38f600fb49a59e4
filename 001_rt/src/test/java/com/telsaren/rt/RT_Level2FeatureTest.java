/*
 * Tests RT_Level2Feature, which gives each order message of an :L2 symbol its row in the bid book
 * (field 150) or the ask book (field 250). Two tests run a consumer against a live server and
 * replay the rows through show(), so only consistent rows yield the expected tables. The third
 * drives the feature's filter directly with hand-made messages. Field 1 is the message type, with
 * D a delete; 520 is the order code; 100 and 200 are the prices and 104 and 204 their volumes.
 */
package com.telsaren.rt;

import static com.telsaren.rt.RT_CalculatorFeatureTest.msg;
import static com.telsaren.rt.RT_CalculatorFeatureTest.next;
import static com.telsaren.rt.RT_CalculatorFeatureTest.sub;
import static org.junit.Assert.*;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import standin.RtServer;

public class RT_Level2FeatureTest {

    /** Applies an order message to a table as the SwingL2 samples do: rows are "code price volume". */
    private static void show(List<String> table, RT_Message m, int rowFid, int priceFid) {
        // An empty row field means the feature gave the message no row, and the table is left as
        // it is.
        if (m.getField(rowFid).isEmpty())
            return;
        int row = Integer.valueOf(m.getField(rowFid));
        if (m.getField(1).equals("D")) {
            // remove(int) removes by index: a delete carries the row its order had.
            table.remove(row);
            return;
        }
        // An order may move, so its old entry, found by its code prefix, is dropped before it is
        // inserted at the new row.
        table.removeIf(r -> r.startsWith(m.getField(520) + " "));
        // Volume sits at priceFid + 4: 520=c with 100=10.5 and 104=50 gives "c 10.5 50".
        table.add(row, m.getField(520) + " " + m.getField(priceFid) + " " + m.getField(priceFid + 4));
        if (row == 0)
            Float.valueOf(m.getField(priceFid));
    }

    @Test
    public void orderBookThroughTheConsumerShowsInTheSamplesTables() throws Exception {
        // Starts its own RtServer on ports 6681 and 443 over the stubs data, and stops it in
        // finally.
        RtServer server = RtServer.start(6681, 443, Paths.get("stubs/rtserver/data"));
        RT_Consumer consumer = new RT_Consumer("alice-42:secret@localhost:6681");
        try {
            consumer.connect();
            consumer.enable(new RT_Level2Feature());
            server.command("push FDS1 X:L2 10=X");
            List<String> bid = new ArrayList<>(), ask = new ArrayList<>();
            List<RT_Message> got = new ArrayList<>();
            consumer.request(new RT_Request("FDS1", "X:L2"), (sub, m) -> {
                show(bid, m, 150, 100);
                show(ask, m, 250, 200);
                got.add(m);
            });
            next(consumer, got, RT_Message::isResponse);
            // Bids go a 10.0, b 9.5, then b rises to 10.5, giving b, a; c 10.5 queues behind b,
            // giving b, c, a; deleting a leaves b, c. Asks go x 10.5 then y 10.25, which ranks
            // first; y's volume is then cut to 40.
            for (String order : new String[] { "1=A 520=a 100=10.0 104=100 523=MMA", "1=A 520=b 100=9.5 104=200",
                    "1=A 520=x 200=10.5 204=300", "1=A 520=y 200=10.25 204=400", "1=U 520=b 100=10.5",
                    "1=A 520=c 100=10.5 104=50", "1=D 520=a", "1=U 520=y 204=40" })
                server.command("push FDS1 X:L2 " + order);
            // Field 204 becomes 40 only with the last order, so seeing it means all eight have
            // been handled.
            next(consumer, got, m -> m.getField(204).equals("40"));
            assertEquals(Arrays.asList("b 10.5 200", "c 10.5 50"), bid);
            assertEquals(Arrays.asList("y 10.25 40", "x 10.5 300"), ask);
        } finally {
            consumer.disconnect();
            server.stop();
        }
    }

    @Test
    public void ordersPushedBeforeTheRequestComeWithTheirOwnRows() throws Exception {
        RtServer server = StandIn.start();
        RT_Consumer consumer = StandIn.connect();
        try {
            consumer.enable(new RT_Level2Feature());
            // records.txt's IBM-USA:L2 holds B1 182.10x300
            for (String order : new String[] { "1=A 520=S1 200=182.20 204=500", "1=A 520=B2 100=182.05 104=100",
                    "1=A 520=S2 200=182.30 204=200", "1=A 520=X 100=182.50 104=1", "1=A 520=B3 100=182.15 104=100",
                    "1=D 520=X" })
                server.command("push FDS1 IBM-USA:L2 " + order);
            List<String> bid = new ArrayList<>(), ask = new ArrayList<>();
            consumer.request(new RT_Request("FDS1", "IBM-USA:L2"), (sub, m) -> {
                show(bid, m, 150, 100);
                show(ask, m, 250, 200);
            });
            // The orders live at request time come with their own rows without any later push. X
            // was added and deleted before the request, so five entries remain.
            StandIn.await(consumer, () -> bid.size() + ask.size() == 5);
            // Bids rank highest price first: B3 182.15, B1 182.10, B2 182.05.
            assertEquals(Arrays.asList("B3 182.15 100", "B1 182.10 300", "B2 182.05 100"), bid);
            assertEquals(Arrays.asList("S1 182.20 500", "S2 182.30 200"), ask);
        } finally {
            consumer.disconnect();
            server.stop();
        }
    }

    @Test
    public void deleteCarriesItsOldRowAndOrdersWithoutPriceOrBookGetNoRow() {
        // The filter is built with null arguments and started by hand, with no consumer behind it.
        RT_Filter filter = new RT_Level2Feature().createFilter(null, null, null);
        filter.start();
        RT_Consumer.Subscription s = sub("X:L2", null);
        assertTrue(filter.onRequest(s, new RT_Request("FDS1", "X:L2")));
        // onRequest accepts the :L2 key and declines the plain key.
        assertFalse(filter.onRequest(sub("X", null), new RT_Request("FDS1", "X")));

        on(filter, s, 1, "A", 520, "a", 100, "10.0", 104, "100", 523, "MMA");
        on(filter, s, 1, "A", 520, "b", 100, "9.5");
        // Deleting a returns its old row 0, together with the price and the field 523 it was added
        // with, although the delete carried only the code.
        RT_Message m = on(filter, s, 1, "D", 520, "a");
        assertEquals("0", m.getField(150));
        assertEquals("10.0", m.getField(100));
        assertEquals("MMA", m.getField(523));
        // A second delete of a, now unknown, gets a row in neither book.
        m = on(filter, s, 1, "D", 520, "a");
        assertFalse(m.exists(150) || m.exists(250));
        // An add with a volume but no price gets no row either.
        m = on(filter, s, 1, "A", 520, "e", 104, "5");
        assertFalse(m.exists(150) || m.exists(250));

        filter.onMessage(s, RT_Message.getStaleMessage("X:L2", "down"));
        // After the stale message, d at 9.0 gets row 0 even though b at 9.5 was added before, so
        // the stale message emptied the book.
        assertEquals("0", on(filter, s, 1, "A", 520, "d", 100, "9.0").getField(150));
    }

    private static RT_Message on(RT_Filter filter, RT_Consumer.Subscription s, Object... fidsAndValues) {
        RT_Message m = msg("X:L2", fidsAndValues);
        // The filter writes the row fields into this same message, which is why it is returned and
        // inspected.
        filter.onMessage(s, m);
        return m;
    }
}
