package com.telsaren.rt;

import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import standin.RtServer;

/**
 * The stand-in server (stubs/rtserver) for tests that connect through RT_Consumer, run from the repository root; as a
 * class rule, it runs for the tests of a class.
 */
final class StandIn extends ExternalResource {

    static final String URI = "alice-42:secret@localhost:6681";

    /** Starts the stand-in on TCP 6681 and HTTPS 443 with the data in stubs/rtserver/data. */
    static RtServer start() throws Exception {
        return RtServer.start(6681, 443, Paths.get("stubs/rtserver/data"));
    }

    private RtServer server;

    @Override
    protected void before() throws Exception {
        server = start();
    }

    @Override
    protected void after() {
        // If before threw, JUnit does not call after, so server is never null here.
        server.stop();
    }

    /** A stand-in command, such as push FDS1 IBM-USA 300=183.00. */
    void command(String line) {
        server.command(line);
    }

    /** A consumer connected to the stand-in as alice-42. */
    static RT_Consumer connect() throws Exception {
        RT_Consumer consumer = new RT_Consumer(URI);
        consumer.connect();
        return consumer;
    }

    /** Dispatches until done holds, for at most 10 s. */
    static void await(RT_Consumer consumer, BooleanSupplier done) {
        // Fails with "timed out" as soon as the deadline passes. done is checked before each
        // dispatch, so nothing is dispatched if it already holds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); consumer.dispatch(100))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }
}
