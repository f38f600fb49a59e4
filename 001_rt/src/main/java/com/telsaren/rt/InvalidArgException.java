package com.telsaren.rt;

/**
 * Specific exception for when an argument has an invalid value
 */
class InvalidArgException extends OptGreeksException {
    // Safety for classes that have Serializable as a parent
    private static final long serialVersionUID = 1L;

    InvalidArgException(String message) {
        super(message);
    }
}
