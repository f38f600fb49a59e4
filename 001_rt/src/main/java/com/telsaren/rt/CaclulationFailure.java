package com.telsaren.rt;

/**
 * Used for exceptions that occur during an option's valuation process
 */
class CaclulationFailure extends OptGreeksException
{
    private static final long serialVersionUID = 1L;

    /**
     * Raised when an option's greek valuation cannot be completed.
     */
    CaclulationFailure(final String msg)
    {
        super(msg);
    }
}
