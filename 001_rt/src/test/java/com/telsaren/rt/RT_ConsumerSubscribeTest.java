/*
 * Tests streaming and snapshot requests against the class-wide StandIn server: an image followed
 * by updates, with and without unchanged fields filled in; an unknown symbol's error; a snapshot;
 * cancelling; bulk requests; and the HIGH_WATER control message. Each test gets a freshly
 * connected consumer, disconnected afterwards. Handlers run when the test thread dispatches,
 * inside StandIn.await or dispatch(); until() instead polls the queue without dispatching.
 * Messages go to got through the shared handler unless a test passes its own.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;


/** L10, L11 and L13 against the stand-in. */
public class RT_ConsumerSubscribeTest {

    @ClassRule
    public static final StandIn server = new StandIn();
    private RT_Consumer consumer;
    private final List<RT_Message> got = new ArrayList<>();
    /**
     * Appends every message (image, update or error) to got in the order of dispatch, so the last
     * entry is the newest.
     */
    private final MessageHandler handler = (sub, m) -> got.add(m);

    @Before
    public void connect() throws Exception {
        consumer = StandIn.connect();
    }

    @After
    public void disconnect() {
        consumer.disconnect();
    }

    private RT_Consumer.Subscription watch(String key) {
        RT_Consumer.Subscription sub = consumer.request(new RT_Request("FDS1", key), handler);
        // watch returns only once key's image has been dispatched, so that later pushes arrive as
        // updates.
        StandIn.await(consumer, () -> got.stream().anyMatch(m -> m.isResponse() && m.getKey().equals(key)));
        return sub;
    }

    /** Pushes fields to key and dispatches until the update with that last-trade price has come. */
    private RT_Message push(String key, String last, String fields) {
        server.command("push FDS1 " + key + " 1=T 300=" + last + " " + fields);
        // Field 300 carries a price unique to each push, which is how the wait knows its update.
        // got must already hold the image, because get(-1) on an empty list throws.
        StandIn.await(consumer, () -> got.get(got.size() - 1).getField(300).equals(last));
        return got.get(got.size() - 1);
    }

    @Test
    public void imageThenUpdatesWithTheUnchangedFieldsFilledInOnlyWhenAsked() {
        watch("IBM-USA");
        assertEquals("182.15", got.get(0).getField(300));
        // By default, field 95 arrives as sent, naming fids 100 and 200, and their values are not
        // added.
        RT_Message update = push("IBM-USA", "182.30", "95=100,200");
        assertTrue(update.isUpdate());
        assertEquals("100,200", update.getField(95));
        assertFalse(update.exists(100));

        // From now on, the consumer replaces field 95 with the fids it lists, filled in with the
        // values it holds for them (182.10 and 182.20), and drops 95 itself.
        consumer.setSendUnchangedFields(true);
        update = push("IBM-USA", "182.35", "95=100,200");
        assertEquals("182.10", update.getField(100));
        assertEquals("182.20", update.getField(200));
        assertFalse(update.exists(95));
    }

    @Test
    public void anUnknownSymbolGetsAClosedErrorWithTheServersMessage() {
        consumer.request(new RT_Request("FDS1", "NOPE-USA"), handler);
        StandIn.await(consumer, () -> !got.isEmpty());
        // An unknown key gets one message that is both an error and closed, and carries the
        // server's text.
        assertTrue(got.get(0).isError() && got.get(0).isClosed());
        assertEquals("Not found", got.get(0).getErrorDescription());
    }

    @Test
    public void aSnapshotIsOneClosedImage() {
        // The third argument, true, asks for a snapshot: a single image that arrives already
        // closed.
        consumer.request(new RT_Request("FDS1", "AAPL-USA", true), handler);
        StandIn.await(consumer, () -> !got.isEmpty());
        assertTrue(got.get(0).isResponse() && got.get(0).isClosed());
        assertEquals("210.90", got.get(0).getField(610));
    }

    @Test
    public void aCancelledStreamGetsNoMoreUpdates() {
        RT_Consumer.Subscription sub = watch("MSFT-USA");
        watch("VOD-GB");
        sub.cancel();
        assertTrue(sub.isCancelled());
        // After cancel, the subscription no longer has a symbol or a cached message.
        assertNull(sub.getRequestedSymbol());
        assertNull(sub.getCachedMsg());
        // Pushed on the server after the cancel; it must never reach the handler.
        server.command("push FDS1 MSFT-USA 1=T 300=442.00");
        push("VOD-GB", "71.60", ""); // comes after any MSFT-USA update
        // Only the image from watch counts for MSFT-USA.
        assertEquals(1, got.stream().filter(m -> m.getKey().equals("MSFT-USA")).count());
    }

    @Test
    public void eachMemberOfABulkRequestGetsItsImageAndItsUpdates() {
        List<String> members = new ArrayList<>();
        // The handler gets each member's own subscription, so getRequestedSymbol names the member
        // a message belongs to.
        RT_Consumer.Subscription bulk = consumer.request(new RT_Request("FDS1", "IBM-USA,AAPL-USA,MSFT-USA"),
                (sub, m) -> {
                    members.add(sub.getRequestedSymbol());
                    got.add(m);
                });
        assertEquals(3, ((RT_Consumer.BulkSubscription) bulk).getSubscriptions().size());
        StandIn.await(consumer, () -> got.size() == 3);
        // The images come back in the order the keys were listed.
        assertEquals(members, List.of("IBM-USA", "AAPL-USA", "MSFT-USA"));
        for (int i = 0; i < 3; i++)
            assertTrue(got.get(i).isResponse() && got.get(i).getKey().equals(members.get(i)));
        assertEquals("212.40", got.get(1).getField(100));

        server.command("push FDS1 AAPL-USA 1=T 300=213.00");
        StandIn.await(consumer, () -> got.size() == 4);
        // An update to one member reaches the bulk handler with that member's subscription.
        assertEquals("AAPL-USA", members.get(3));
        assertEquals("213.00", got.get(3).getField(300));
    }

    @Test
    public void aQueueReachingTheHighWaterMarkDuringDispatchGivesHighWater() throws Exception {
        List<String> control = new ArrayList<>();
        // Control events go to a separate handler, and the key of the message names the event.
        consumer.setControlHandler((up, m) -> control.add(m.getKey()));
        consumer.setHighWaterMark(3);
        // the handler is slow on the image: three more updates queue up while one is still to be dispatched
        consumer.request(new RT_Request("FDS1", "VOD-GB"), (sub, m) -> {
            if (m.isResponse()) {
                for (int i = 1; i <= 3; i++)
                    server.command("push FDS1 VOD-GB 300=72.0" + i);
                until(() -> consumer.messageQueueSize() >= 3);
            }
        });
        // Nothing has been dispatched yet: the image sits alone in the queue.
        until(() -> consumer.messageQueueSize() == 1);
        server.command("push FDS1 VOD-GB 300=72.00");
        // With one update queued behind the image, taking the image leaves one message. The
        // handler's three pushes then bring the queue to the mark of 3 while dispatch is running.
        until(() -> consumer.messageQueueSize() == 2);
        consumer.dispatch(100);
        assertTrue(control.contains("HIGH_WATER"));
    }

    /** Waits without dispatching until done holds, for at most 10 s. */
    private static void until(BooleanSupplier done) {
        // Parks about 10 ms between checks.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); LockSupport.parkNanos(10_000_000))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }
}
