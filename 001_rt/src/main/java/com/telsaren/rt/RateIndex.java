package com.telsaren.rt;

/**
 * Ordered by days alone, so two indices with equal days compare equal whatever their names.
 */
class RateIndex implements Comparable<RateIndex>
{
	private String mIndex;
	private int mDays;
	
	/**
	 * Days of -1 mark an empty index; callers test getDays() < 0 to reject it.
	 */
	RateIndex() {this(""/*index*/, -1/*days*/); }
	RateIndex(String index){this(index, -1/*days*/); }
	RateIndex(int days){this(""/*index*/, days); }
	RateIndex(String index, int days)
	{
		mIndex = index;
		mDays = days;
	}
	/** Return days for this index. */
	int getDays(){return mDays;}
	/** Return this RISK_FREE_IDXS_AND_DAYS index. */
	String getIndex(){return mIndex;}
	/**compare with another RateIndex
	 * Based on the days of the index.
	 * @param other - The RateIndex to compare
	 * @return 		negative in case this.days < other days, positive in case this.days > other days, otherwise 0 
	 */
	@Override
	public int compareTo(RateIndex other)
	{
		return Integer.compare(mDays, other.mDays);
	}
}
