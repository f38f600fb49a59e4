/*
 * Checks the RT_Message and RT_Request wire formats by round trips through a ByteBuffer. Each test
 * either serializes, flips the buffer and deserializes, or serializes and reads raw ints at fixed
 * offsets. Flipping makes the read start at offset 0 and stop at the last written byte. One test
 * checks only that a request's text hides its auth token.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import org.junit.Test;

public class RT_MessageTest {

    @Test
    public void messageWrittenAndReadBackKeepsFlagsKeyAndFields() {
        RT_Message msg = new RT_Message(7);
        msg.setKey("IBM-USA");
        msg.setStale(true, "Service Closed Connection");
        msg.setField(300, "101.5");
        msg.setField(9000, "FDS1");
        // An empty value still makes the field present: later, exists(1) is true and count() is 3.
        msg.setField(1, "");
        ByteBuffer buf = ByteBuffer.allocate(1024);
        int size = msg.serialize(buf);
        buf.flip();
        // After flip, remaining() equals the bytes written, so serialize returns exactly the
        // length it wrote.
        assertEquals(size, buf.remaining());

        RT_Message read = RT_Message.deserialize(buf);
        // deserialize consumes the whole serialized message and no more.
        assertFalse(buf.hasRemaining());
        assertEquals("IBM-USA", read.getKey());
        assertTrue(read.isStale());
        assertEquals("Service Closed Connection", read.getStaleReason());
        assertEquals("101.5", read.getField(300));
        assertEquals("FDS1", read.getField(9000));
        assertTrue(read.exists(1));
        // Fid 2 was never set, and an absent fid reads back as "" rather than null.
        assertEquals("", read.getField(2));
        assertEquals(3, read.count());
    }

    @Test
    public void errorMessageCarriesItsNumberAndDescription() {
        RT_Message msg = RT_Message.getErrorMessage("X", (short) -64, "bad login");
        ByteBuffer buf = ByteBuffer.allocate(256);
        msg.serialize(buf);
        buf.flip();
        RT_Message read = RT_Message.deserialize(buf);
        assertTrue(read.isError());
        // The short error number is widened to int here, so -64 compares as an int.
        assertEquals(-64, read.getError());
        assertEquals("bad login", read.getErrorDescription());
    }

    @Test
    public void requestsFillExactlyTheirSize() {
        RT_Request single = new RT_Request("FDS1", "IBM-USA", true, "", "symbol=X");
        ByteBuffer buf = ByteBuffer.allocate(256);
        single.serialize(3, buf);
        assertEquals(single.size(), buf.position());
        // The int given as serialize's first argument is written as the first four bytes.
        assertEquals(3, buf.getInt(0));

        RT_Request bulk = new RT_Request("FDS1", "A,B,C");
        bulk.setTags(java.util.Arrays.asList(1, 2, 3));
        buf.clear();
        bulk.serializeExtended(buf);
        assertEquals(bulk.size(), buf.position());
        // With three tags the leading int is 3.
        assertEquals(3, buf.getInt(0));
        // The offset is 24: 4 bytes for the leading int, 12 for three 4-byte tags, then 2+2+4 more
        // bytes. The int found there equals the key list's length, 5.
        assertEquals("A,B,C".length(), buf.getInt(4 + 12 + 2 + 2 + 4));
    }

    @Test
    public void aRequestsTextTellsOfItsAuthTokenWithoutShowingIt() {
        // The key, service and snapshot flag are shown, but the token appears only as ***.
        assertEquals("REQ(K:IBM-USA S:FDS1 snap:false a:***)",
                new RT_Request("FDS1", "IBM-USA", false, "s3cret-token").toString());
    }

    @Test
    public void keepaliveMessageCarriesItsPermissions() {
        ByteBuffer buf = ByteBuffer.allocate(256);
        RT_Message.getKeepaliveMessage("KA_REQ", "alice:localhost").serialize(buf);
        buf.flip();
        RT_Message read = RT_Message.deserialize(buf);
        assertEquals("KA_REQ", read.getKey());
        // The first argument comes back as the key and the second through getPermissions.
        assertEquals("alice:localhost", read.getPermissions());
    }
}
