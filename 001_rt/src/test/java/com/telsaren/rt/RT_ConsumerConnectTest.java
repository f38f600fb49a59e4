/*
 * Checks that the consumer connects and logs in, both with a single URI and with separate user,
 * password, host and port arguments. It also checks that a server list moves past an unreachable
 * first entry. The last test covers asyncConnect, which holds requests until the connection is up,
 * and disconnect(true), whose kept subscriptions are sent again on the next connect.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.junit.ClassRule;
import org.junit.Test;


/** L1, L2 and the connect side of L12 against the stand-in. */
public class RT_ConsumerConnectTest {

    /**
     * One server is shared by every test in the class, so each test disconnects its own consumer.
     */
    @ClassRule
    public static final StandIn server = new StandIn();

    @Test
    public void connectsWithAUriAndWithUserPasswordHostAndPort() throws Exception {
        // Both constructors must reach the same server and see the FDS1 service.
        for (RT_Consumer consumer : new RT_Consumer[] { new RT_Consumer(StandIn.URI),
                new RT_Consumer("alice-42", "secret", "localhost", 6681) }) {
            consumer.connect();
            assertTrue(consumer.isConnected());
            assertTrue(Arrays.asList(consumer.getServices()).contains("FDS1"));
            consumer.disconnect();
        }
    }

    @Test(expected = LoginException.class)
    public void aWrongPasswordGivesLoginException() throws Exception {
        new RT_Consumer("alice-42:wrong@localhost:6681").connect();
    }

    @Test
    public void aServerListSkipsADeadFirstServer() throws Exception {
        int dead;
        // Binding to port 0 picks a free port; once the socket closes nothing listens there, so
        // connect has to fall through to the second entry.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = socket.getLocalPort();
        }
        RT_Consumer consumer = new RT_Consumer(new String[] { "alice-42:secret@localhost:" + dead, StandIn.URI });
        try {
            consumer.connect();
            assertTrue(consumer.isConnected());
        } finally {
            consumer.disconnect();
        }
    }

    @Test
    public void asyncConnectSendsHeldRequestsAndAConnectAfterDisconnectKeepingSubscriptionsResendsThem()
            throws Exception {
        RT_Consumer consumer = new RT_Consumer(StandIn.URI);
        Semaphore notified = new Semaphore(0);
        // Each notify releases one permit, so the loop below dispatches only after the consumer
        // has signalled pending work.
        consumer.setNotifyHandler(notified::release);
        List<String> control = new ArrayList<>();
        consumer.setControlHandler((up, m) -> control.add(m.getKey()));
        List<RT_Message> got = new ArrayList<>();
        try {
            consumer.asyncConnect();
            // no service is known before CONNECTED is dispatched, so the request is held until then
            consumer.request(new RT_Request("FDS1", "IBM-USA"), (sub, m) -> got.add(m));
            while (got.isEmpty()) {
                // A missing notify fails the test after 10 seconds instead of hanging it.
                assertTrue("notified", notified.tryAcquire(10, TimeUnit.SECONDS));
                consumer.dispatch();
            }
            assertEquals(List.of("CONNECTED"), control);
            assertTrue(got.get(0).isResponse());

            // Passing true keeps the subscription, so the plain connect below must resend it and
            // produce a second response.
            consumer.disconnect(true);
            assertFalse(consumer.isConnected());
            consumer.connect();
            StandIn.await(consumer, () -> got.size() == 2);
            assertTrue(got.get(1).isResponse());
            assertEquals("182.10", got.get(1).getField(100));
        } finally {
            consumer.disconnect();
        }
    }
}
