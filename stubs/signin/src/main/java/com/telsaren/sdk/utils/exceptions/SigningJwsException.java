// Stand-in for the maker's OAuth sign-in client library, which can't be had: only what the project's code uses.
package com.telsaren.sdk.utils.exceptions;

public class SigningJwsException extends Exception {
    public SigningJwsException(String message) {
        super(message);
    }
}
