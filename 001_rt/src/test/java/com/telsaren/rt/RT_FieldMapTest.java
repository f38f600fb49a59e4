/*
 * Loads etc/rt_fields.xml relative to the working directory and checks that known fids resolve to
 * their names, while fid 10054, which the map does not name, gets the {UNKNOWN} placeholder.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import org.junit.Test;

public class RT_FieldMapTest {

    @Test
    public void shippedFieldMapNamesTheFidsAndGivesAPlaceholderForOthers() throws Exception {
        RT_FieldMap map = new RT_FieldMap("etc/rt_fields.xml");
        assertEquals("MSG_TYPE", map.getFieldInfo(1).getName());
        assertEquals("BID_1", map.getFieldInfo(100).getName());
        assertEquals("ASK_1", map.getFieldInfo(200).getName());
        assertEquals("SUBSIDIZED_SEVEN_DAY_YIELD", map.getFieldInfo(10052).getName());
        assertEquals("{UNKNOWN}", map.getFieldInfo(10054).getName());
    }
}
