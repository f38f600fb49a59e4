/*
 * Checks the lookup order of RT_Filter.getField: the new message first, then the cached one, else
 * null. Either message may be null, and a new message whose key differs from the cached one's is
 * ignored.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import org.junit.Test;

public class RT_FilterTest {

    private static RT_Message msg(String key, int fid, String value) {
        RT_Message m = new RT_Message(1);
        m.setKey(key);
        m.setField(fid, value);
        return m;
    }

    @Test
    public void getFieldTakesTheNewMessageThenTheCachedOneElseNull() {
        RT_Message cached = msg("IBM-USA", 300, "100");
        cached.setField(610, "99");
        RT_Message update = msg("IBM-USA", 300, "101");

        assertEquals("101", RT_Filter.getField(cached, update, 300));
        // Fid 610 comes from the cache because the update lacks it.
        assertEquals("99", RT_Filter.getField(cached, update, 610));
        assertNull(RT_Filter.getField(cached, update, 500));
        assertEquals("101", RT_Filter.getField(null, update, 300));
        assertEquals("100", RT_Filter.getField(cached, null, 300));
        assertNull(RT_Filter.getField(null, null, 300));
        // a message of another instrument does not override the cached image
        assertEquals("100", RT_Filter.getField(cached, msg("VOD-GB", 300, "5"), 300));
    }
}
