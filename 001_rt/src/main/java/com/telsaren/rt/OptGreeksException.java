/*
 * Checked exception holding only a message, declared by OptGreeksData.apply.
 */
package com.telsaren.rt;

class OptGreeksException extends Exception {
    private static final long serialVersionUID = 1L;

    OptGreeksException(String what) {
        super(what);
    }
}
