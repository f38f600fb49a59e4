/*
 * Applies an update message to a main message, signalling failure by exception.
 */
package com.telsaren.rt;

interface OptGreeksData {
    void apply(RT_Message mainMsg, RT_Message updateMsg) throws OptGreeksException;
}
