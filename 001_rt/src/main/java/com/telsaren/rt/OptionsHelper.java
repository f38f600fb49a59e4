/*
 * Static helpers that classify symbol strings by marker characters, and compare or format optional
 * numbers. An option symbol contains '#'; a chain also has '*' (long) or '?' (short) right after
 * the first '#'; a delayed symbol ends in ":D" or "-DL" in either case.
 */
package com.telsaren.rt;

import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Class that contains options-related metadata and functions
 */
public final class OptionsHelper {
    // Delimiters for options
    static final char LONG_CHAR = '*';
    static final char SHORT_CHAR = '?';
    static final char EQUITY_OPT_CHAR = '#';
    
    enum OptChainType { 
        NON_CHAIN,
        LONG_CHAIN,
        SHORT_CHAIN
    }

    static boolean isOption(String symbol) {
        return symbol.indexOf(EQUITY_OPT_CHAR) != -1;
    }
    
    static boolean isOptionsChain(String key) {
        return getOptionsChainType(key) != OptChainType.NON_CHAIN;
    }
    
    /**
     * Only the character after the first '#' is checked: "IBM#*" gives LONG_CHAIN and "IBM#?x"
     * gives SHORT_CHAIN, while a '#' at the start or end, or a key shorter than 3, gives
     * NON_CHAIN.
     */
    static OptChainType getOptionsChainType(String key) {
        if (key.length() < 3) {
            return OptChainType.NON_CHAIN;
        }
        int optCh = key.indexOf(EQUITY_OPT_CHAR);
        if (optCh == -1 || optCh == 0 || optCh == key.length() - 1) {
            return OptChainType.NON_CHAIN;
        }
        switch(key.charAt(optCh + 1)) {
            case LONG_CHAR:
                return OptChainType.LONG_CHAIN;
            case SHORT_CHAR:
                return OptChainType.SHORT_CHAIN;
            default:
                return OptChainType.NON_CHAIN;
        }
    }
    
    static boolean isDelay(String symbol) {
        return getDelayPos(symbol) != -1;
    }
    
    /**
     * Returns where the delay suffix starts, ":D" checked first: "IBM:d" gives 3, "IBM-dl" gives
     * 3, and anything else gives -1.
     */
    static int getDelayPos(String key) {
        if (key.length() < 3) {
            return -1;
        }

        if (key.substring(key.length() - 2).toUpperCase(Locale.ENGLISH).equals(":D")) {
            return key.length() - 2;
        }
        if (key.substring(key.length() - 3).toUpperCase(Locale.ENGLISH).equals("-DL")) {
            return key.length() - 3;
        }
        return -1;
    }
    
    /**
     * Both empty or equal counts as equal; otherwise two present values match when they differ by
     * less than one ulp of lhs.
     */
    static boolean equalsOptionals(final Optional<Float> lhs, final Optional<Float> rhs) {
        return lhs.equals(rhs) ||
            (lhs.isPresent() && rhs.isPresent() &&
            Math.abs(lhs.get() - rhs.get()) < Math.ulp(lhs.get()));
    }

    static boolean equalsOptionals(final OptionalDouble lhs, final OptionalDouble rhs) {
        return lhs.equals(rhs) ||
            (lhs.isPresent() && rhs.isPresent() &&
            Math.abs(lhs.getAsDouble() - rhs.getAsDouble()) < Math.ulp(lhs.getAsDouble()));
    }

    /**
     * Here the tolerance is one ulp of eps, not eps itself, so eps = 1.0 allows only a difference
     * below about 2.2e-16.
     */
    static boolean equalsOptionals(final OptionalDouble lhs, final OptionalDouble rhs, final Double eps) {
        return lhs.equals(rhs) ||
            (lhs.isPresent() && rhs.isPresent() &&
            Math.abs(lhs.getAsDouble() - rhs.getAsDouble()) < Math.ulp(eps));
    }

    /**
     * Null and empty both give an empty string; a value prints with six decimals, e.g. 1.5 as
     * "1.500000", using the default locale's decimal separator.
     */
    static String stringValueFor(final OptionalDouble value) {
        if (value == null || !value.isPresent()) { return ""; }

        return String.format("%.6f", value.getAsDouble());
    }
}
