/*
 * Tests the calculator feature in two ways. The first test sends a trade from RtServer through a
 * connected consumer and checks that the handler receives the computed fields. The second test
 * drives the filter directly with messages and subscriptions built by msg and sub. The helper next
 * runs the consumer's dispatch loop until a matching message arrives.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Test;
import standin.RtServer;

public class RT_CalculatorFeatureTest {

    /**
     * The arguments alternate between identifiers and values; each identifier must be an Integer
     * and each value a String, or the casts throw.
     */
    static RT_Message msg(String key, Object... fidsAndValues) {
        RT_Message m = new RT_Message();
        m.setKey(key);
        for (int i = 0; i < fidsAndValues.length; i += 2)
            m.setField((Integer) fidsAndValues[i], (String) fidsAndValues[i + 1]);
        return m;
    }

    /**
     * The calculator filter reads only getCachedMsg, so the rest just answers as a live,
     * uncancelled subscription.
     */
    static RT_Consumer.Subscription sub(String key, RT_Message cached) {
        return new RT_Consumer.Subscription() {
            public void cancel() {}
            public boolean isPending() { return false; }
            public boolean isCancelled() { return false; }
            public String getRequestedSymbol() { return key; }
            public RT_Message getCachedMsg() { return cached; }
        };
    }

    /** Dispatches until the handler has got a message that passes the test, for at most 10 s. */
    static RT_Message next(RT_Consumer consumer, List<RT_Message> got, Predicate<RT_Message> test) {
        // The list is drained first, and messages that fail the test are dropped; dispatch(100)
        // runs only once the list is empty.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; consumer.dispatch(100))
            while (!got.isEmpty()) {
                RT_Message m = got.remove(0);
                if (test.test(m))
                    return m;
            }
        throw new AssertionError("no such message");
    }

    @Test
    public void tradeThroughTheConsumerCarriesNetPercentAndMidChange() throws Exception {
        RtServer server = RtServer.start(6681, 443, Paths.get("stubs/rtserver/data"));
        RT_Consumer consumer = new RT_Consumer("alice-42:secret@localhost:6681");
        try {
            RT_CalculatorFeature feature = new RT_CalculatorFeature(new RT_FieldMap("etc/rt_fields.xml"));
            feature.addNetChangeCalculator();
            feature.addPctChangeCalculator();
            feature.addMidNetChangeCalculator();
            consumer.enable(feature);
            consumer.connect();
            List<RT_Message> got = new ArrayList<>();
            consumer.request(new RT_Request("FDS1", "IBM-USA"), (sub, m) -> got.add(m));
            next(consumer, got, RT_Message::isResponse);
            // the record's PREV_CLOSE is 180.50 and its MID_CLOSE 180.55
            server.command("push FDS1 IBM-USA 1=T 300=182.305 500=181.05");
            RT_Message trade = next(consumer, got, m -> m.getField(1).equals("T"));
            // 182.305 minus 180.50 gives 1.805, 1.805 / 180.50 * 100 gives 1.0, and 181.05 minus
            // 180.55 gives 0.5, each written with six decimals.
            assertEquals("1.805000", trade.getField(662));
            assertEquals("1.000000", trade.getField(391));
            assertEquals("0.500000", trade.getField(2605));
        } finally {
            consumer.disconnect();
            server.stop();
        }
    }

    @Test
    public void calculatorIsSkippedWhenAnInputIsMissingOrNotANumberOrTheReferenceIsZero() throws Exception {
        assertFalse(new RT_CalculatorFeature(null).addNetChangeCalculator());
        RT_CalculatorFeature feature = new RT_CalculatorFeature(new RT_FieldMap("etc/rt_fields.xml"));
        assertTrue(feature.addNetChangeCalculator() && feature.addPctChangeCalculator()
                && feature.addMidNetChangeCalculator() && feature.addMidPctChangeCalculator());
        // createFilter ignores its arguments, so nulls are enough; start must come first, or
        // onRequest registers nothing.
        RT_Filter filter = feature.createFilter(null, null, null);
        filter.start();
        RT_Consumer.Subscription closed = sub("IBM-USA", msg("IBM-USA", 610, "100", 2604, "0"));
        RT_Consumer.Subscription noClose = sub("VOD-GB", msg("VOD-GB"));
        filter.onRequest(closed, new RT_Request("FDS1", "IBM-USA"));
        filter.onRequest(noClose, new RT_Request("FDS1", "VOD-GB"));

        // PREV_CLOSE comes from the cached image; MID_CLOSE is zero
        RT_Message m = msg("IBM-USA", 300, "98", 500, "99");
        // 98 - 100 gives -2, and -2 / 100 * 100 also gives -2; the mid calculators skip because a
        // zero reference is rejected.
        assertEquals(RT_Filter.MessageState.UPDATED, filter.onMessage(closed, m));
        assertEquals("-2.000000", m.getField(662));
        assertEquals("-2.000000", m.getField(391));
        assertFalse(m.exists(2605) || m.exists(1772));

        // "n/a" parses to NaN and the mid inputs are absent, so no calculator writes anything.
        m = msg("IBM-USA", 300, "n/a");
        assertEquals(RT_Filter.MessageState.NOT_UPDATED, filter.onMessage(closed, m));
        // VOD-GB's cached image lacks the reference, so getField returns null, number yields NaN,
        // and the calculator skips.
        m = msg("VOD-GB", 300, "5");
        assertEquals(RT_Filter.MessageState.NOT_UPDATED, filter.onMessage(noClose, m));
        assertFalse(m.exists(662) || m.exists(391));
    }
}
