package com.telsaren.rt;

/**Set(And keep) per underlier values.
 * <P>These values are set per option underlier using the option
 * underlier equity or index ticker as the key.
 * @exclude */
final class UnderlierConfig
{
	/** key could be any value that uniquely identify the underlying asset and RT can support,
	 * for example "IBM", "IBM#O" - do not use fixed size buffer. */
	private String mKey = "";
	private boolean mUseDividendAdjustment = true;
	/**
	 * Replaced in the constructor by DEFAULT_HIST_VOL_PERC.
	 */
	private float mHistoricalVolatilityPercentage = 0F;
	/**Default Dividend Adjustment flag value.
	 * <P>Per Option Underlier - the dividend adjustment default value.
	 * This value is used when calculating API methods that include a dividend
	 * adjustment.
	 */
	public final static boolean DEFAULT_USE_DIV_ADJUST = true;
	/**Set(And keep) per underlier values.
	 * <P>These values are set per option underlier using the option
	 * underlier equity or index ticker as the key.
	 * @param key - underlier key, it could be any value that uniquely identify the underlying asset and RT can support,
	 * 			for example "IBM", "IBM#O" - do not use fixed size buffer.
	 */
	public UnderlierConfig(String key)
	{
		// The key is stored as given, with no check for null or empty.
		mKey = key;
		mUseDividendAdjustment = DEFAULT_USE_DIV_ADJUST;
		mHistoricalVolatilityPercentage = DEFAULT_HIST_VOL_PERC;
	}
	/**Default Historical Volatility percentage.
	 * <P>Per Option Underlier - the default historical volatility percentage.
	 * This value is used when calculating methods that require a
	 * historical volatility value.  The value is set as a
	 * percentage, 42.5= 42.5% historical volatility.
	 */
	public final static float DEFAULT_HIST_VOL_PERC = 0F;
	final public String getKey() { return mKey; }
	/** Getter */
	public boolean useDividendAdjustment() { return mUseDividendAdjustment; }
	public void useDividendAdjustment(boolean val){ mUseDividendAdjustment = val; }
	public float historicalVolatilityPercentage(){ return mHistoricalVolatilityPercentage; }
	/**
	 * The value is a percentage, so 42.5 means 42.5% volatility; it is stored without range
	 * checking.
	 */
	public void historicalVolatilityPercentage(float val)
	{ mHistoricalVolatilityPercentage = val; }
}
