package com.telsaren.rt;

import java.util.ArrayList;

class RiskFreeRateIndicesData implements OptGreeksData
{
	/**
	 * Both start as empty indices with days -1 until a valid pair is applied.
	 */
	RateIndex mLow;
	RateIndex mHigh;

	RiskFreeRateIndicesData()
	{
		mLow = new RateIndex();
		mHigh = new RateIndex();
	}
	RiskFreeRateIndicesData(int daysToExpiry, ArrayList<RateIndex> indices)
	{
		this();
		apply(daysToExpiry, indices);
	}
	/**No implementation needed.
	 * {@inheritDoc}
	 */
	@Override
	public void apply(RT_Message cachedMsg, RT_Message msg)
	{
	}
	/**Apply the given the ArrayList of indices for this days to expiry.
	 * mLow and mHigh will be those index/days list values
	 * that are nearest to the days to expiry; they are left unchanged
	 * when no valid pair is found.
	 * @param daysToExpiry - input value
	 * @param indices - input array list
	 */
	public void apply(int daysToExpiry, ArrayList<RateIndex> indices)
	{
		Pair<RateIndex, RateIndex> idxPair = RiskFreeRateIndicesDataSource.getIndexPair(daysToExpiry, indices);
		// A null pair or an empty first index leaves the previous mLow and mHigh in place.
		if(idxPair == null || idxPair.first().getDays() < 0) return;
		mLow  = idxPair.first();
		mHigh = idxPair.second();
	}
}
