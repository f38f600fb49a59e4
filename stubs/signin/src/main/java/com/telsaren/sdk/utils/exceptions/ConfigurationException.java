// Stand-in for the maker's OAuth sign-in client library, which can't be had: only what the project's code uses.
package com.telsaren.sdk.utils.exceptions;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
