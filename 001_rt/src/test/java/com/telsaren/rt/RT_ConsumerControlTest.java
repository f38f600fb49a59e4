/*
 * Runs a consumer against a shared server while that server takes a service down and up, forces a
 * reconnect, terminates, or revokes permission. Each test watches the stream of stale states,
 * responses and control events that reaches the handlers. A fresh consumer per test records
 * control event keys in order, so assertions can check their exact sequence. The helper watch
 * waits for a key's image, and awaitImageAndUpdate then confirms that live updates flow again.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;


/** The server side of L12 (service down and up, RECONNECT, TERMINATE) and L14 against the stand-in. */
public class RT_ConsumerControlTest {

    /**
     * The server outlives each test, so a test that takes a service down must bring it back up.
     */
    @ClassRule
    public static final StandIn server = new StandIn();
    private RT_Consumer consumer;
    private final List<RT_Message> got = new ArrayList<>();
    private final List<String> control = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        consumer = StandIn.connect();
        consumer.setControlHandler((up, m) -> control.add(m.getKey()));
    }

    @After
    public void disconnect() {
        consumer.disconnect();
    }

    /**
     * This throws on an empty list, so callers first wait until a message has arrived.
     */
    private RT_Message last() {
        return got.get(got.size() - 1);
    }

    private void watch(String key) {
        consumer.request(new RT_Request("FDS1", key), (sub, m) -> got.add(m));
        // The key check keeps an earlier stream's response from satisfying the wait.
        StandIn.await(consumer, () -> !got.isEmpty() && last().isResponse() && last().getKey().equals(key));
    }

    /** Dispatches until the stream has an image again, then checks that updates flow. */
    private void awaitImageAndUpdate() {
        StandIn.await(consumer, () -> last().isResponse() && !last().isStale());
        // The pushed price is the marker the next wait looks for, proving the stream is live.
        server.command("push FDS1 IBM-USA 1=T 300=183.00");
        StandIn.await(consumer, () -> last().getField(300).equals("183.00"));
    }

    @Test
    public void aServiceDisconnectMakesItsStreamsStaleAndItsReturnResendsThem() {
        watch("IBM-USA");
        server.command("down FDS1");
        StandIn.await(consumer, () -> last().isStale());
        assertEquals("Service Closed Connection", last().getStaleReason());
        server.command("up FDS1");
        awaitImageAndUpdate();
        assertEquals(List.of("SERVICE_DISCONNECT", "SERVICE_ENABLE"), control);
    }

    @Test
    public void aBulkCancelledOnItsFirstStaleMemberGetsNoMoreMessages() {
        List<RT_Message> stale = new ArrayList<>();
        RT_Consumer.Subscription[] bulk = new RT_Consumer.Subscription[1];
        bulk[0] = consumer.request(new RT_Request("FDS1", "IBM-USA,AAPL-USA,MSFT-USA,VOD-GB"), (sub, m) -> {
            got.add(m);
            if (m.isStale()) {
                stale.add(m);
                // Cancelling inside the handler must stop the stale messages for the remaining
                // three keys.
                bulk[0].cancel();
            }
        });
        StandIn.await(consumer, () -> got.size() == 4);
        server.command("down FDS1");
        StandIn.await(consumer, () -> control.contains("SERVICE_DISCONNECT"));
        // The extra dispatch gives any further stale messages time to arrive before the count is
        // checked.
        consumer.dispatch(100);
        assertEquals(1, stale.size());
        assertTrue(bulk[0].isCancelled());
        // This restores the service for the other tests on the shared server.
        server.command("up FDS1");
    }

    @Test
    public void aControlHandlerThatThrowsLeavesTheConsumerUsable() {
        watch("IBM-USA");
        consumer.setControlHandler((up, m) -> {
            throw new UnsupportedOperationException("handler failed on " + m.getKey());
        });
        server.command("down FDS1");
        // The condition never holds, so the only way out is the handler's exception propagating
        // from dispatch.
        assertThrows(UnsupportedOperationException.class, () -> StandIn.await(consumer, () -> false));
        consumer.setControlHandler((up, m) -> control.add(m.getKey()));
        server.command("up FDS1");
        StandIn.await(consumer, () -> control.contains("SERVICE_ENABLE"));
        watch("AAPL-USA");
    }

    @Test
    public void aDispatchWaitingForeverReturnsInterruptedWhenItsThreadIsInterrupted() throws Exception {
        boolean[] interrupted = new boolean[1];
        Thread dispatcher = new Thread(() -> {
            // Per its name, -1 waits with no timeout; the interrupt may land before or during the
            // wait.
            consumer.dispatch(-1);
            interrupted[0] = Thread.currentThread().isInterrupted();
        });
        // As a daemon, a dispatcher that stays stuck cannot keep the JVM running.
        dispatcher.setDaemon(true);
        dispatcher.start();
        dispatcher.interrupt();
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
        assertTrue(interrupted[0]);
    }

    @Test
    public void aServerReconnectGivesDisconnectedThenConnectedAndResendsTheStreams() {
        watch("IBM-USA");
        server.command("reconnect 0");
        StandIn.await(consumer, () -> control.contains("CONNECTED"));
        awaitImageAndUpdate();
        assertEquals(List.of("DISCONNECTED", "CONNECTED"), control);
    }

    @Test
    public void terminateDisconnectsAndKeepsTheStreamsStale() {
        watch("IBM-USA");
        server.command("terminate");
        StandIn.await(consumer, () -> control.contains("TERMINATE"));
        assertFalse(consumer.isConnected());
        assertEquals("Server Closed Connection", last().getStaleReason());
    }

    @Test
    public void registerDeviceRegistersThenFollowsThePermissionStream() {
        consumer.registerDevice("10.0.0.1");
        watch("IBM-USA"); // answered after FDS_REGDEV, whose answer makes the client ask for FDS_PERM
        watch("AAPL-USA"); // answered after FDS_PERM
        assertTrue(control.isEmpty());
        // Before this push no control event has arrived, so the TERMINATE that follows comes from
        // this permission update.
        server.command("push FDS_PERM alice-42 9221=0 2029=Revoked");
        StandIn.await(consumer, () -> control.contains("TERMINATE"));
        assertFalse(consumer.isConnected());
    }
}
