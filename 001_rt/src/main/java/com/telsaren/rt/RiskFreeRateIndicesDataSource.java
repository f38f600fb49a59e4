package com.telsaren.rt;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * The subscription key is always RISK_FREE_IDXS_KEY; the symbol only travels in the request
 * options.
 */
class RiskFreeRateIndicesDataSource extends DataSrcWithProxy<RiskFreeRateIndicesDataSource, RiskFreeRateIndicesProxy, RiskFreeRateIndicesData>
{
	private String mSymbol;
	private int mDaysToExpiry;
	private RiskFreeRateIndicesProxyManager mProxyManager;
	private static String DEF_SVC_NAME = "FDS_FDP";
	private static String RISK_FREE_IDXS_KEY = "RISK_FREE_IDXS_AND_DAYS";
	private java.util.logging.Logger logger = Logger.getLogger("com.telsaren.rt");

	RiskFreeRateIndicesDataSource(RT_Consumer cons, String symbol, int daystoExpiry)
	{
		super(cons, RISK_FREE_IDXS_KEY);
		mSymbol = symbol;
		mDaysToExpiry = daystoExpiry;
		mProxyManager = new RiskFreeRateIndicesProxyManager();
	}
	public void setSymbol(String val)
	{
		mSymbol = val;
	}
	public String getSymbol()
	{
		return mSymbol;
	}
	public void setDaysToExpiry(int val)
	{
		mDaysToExpiry = val;
	}
	public int getDaysToExpiry()
	{
		return mDaysToExpiry;
	}
	/**Find the nearest indices for the days to expiry.
	 * Given the ordered list of nearby indices, their days to expiry
	 * and the number of days to expiry for the position return the higher
	 * and lower risk free rate index values that are nearest in days to
	 * expiry to be used in a linear interpolation operation.
	 * Note we will always include a second value even if it is an empty RateIndex.
	 * @param daysToExpiry - input value
	 * @param indices - input array list, no null allowed
	 * @return null means no indices found or indices not correspond to requested days or error.
	 * 		In case of not null, Pair of two RateIndex.  The second RateIndex will be range
	 * 		check, the first must be valid RateIndex.
	 */
	static Pair<RateIndex, RateIndex> getIndexPair(int daysToExpiry, ArrayList<RateIndex> indices)
	{
		// Rule: indices must be sorted by days ascending, as getIndices returns them. Example with
		// days 30, 90, 180: 10 gives (30, empty), 200 gives (180, empty), 90 gives (90, empty), 60
		// gives (30, 90).
		if(indices.isEmpty() || daysToExpiry < 0)
			return null;
		if(daysToExpiry <= indices.get(0).getDays())
			return new Pair<RateIndex, RateIndex>(indices.get(0), new RateIndex());
		//assuming that the indices are listed in days ascending order
		if(daysToExpiry >= indices.get(indices.size() - 1).getDays())
			return new Pair<RateIndex, RateIndex>(indices.get(indices.size() - 1), new RateIndex());
		// The bounds checks above ensure some later index exceeds daysToExpiry, so the loop
		// returns before falling through.
		for(int i=1; i<indices.size(); ++i)
		{
			if(daysToExpiry == indices.get(i).getDays())
				return new Pair<RateIndex, RateIndex>(indices.get(i), new RateIndex());
			if(daysToExpiry < indices.get(i).getDays())
				return new Pair<RateIndex, RateIndex>(indices.get(i-1), indices.get(i));
		}
		//program logic problem here
		return null;
	}
	/** {@inheritDoc} */
	@Override
	protected void finalize()
	{
		mProxyManager.clear();
	}
	RiskFreeRateIndicesProxy requestProxy(OptionsGreeks optGreeksObj, String svcname)
			throws RequestException
	{
		return mProxyManager.requestProxy(this, optGreeksObj, svcname);
	}
	RiskFreeRateIndicesProxy requestProxy(OptionsGreeks optGreeksObj)
			throws RequestException
	{
		return requestProxy(optGreeksObj, DEF_SVC_NAME);
	}
	/**
	 * The ID includes symbol and days, so each symbol and expiry pair gets its own source under
	 * the shared key.
	 */
	static String makeUniqueID(String symbol, int daysToExpiry)
	{
		//we need here only RISK_FREE_IDXS_KEY, so isDelay may be any
		return DataSrcWithProxy.makeUniqueID(RISK_FREE_IDXS_KEY, false/*isDelay*/)
				+ '&' + symbol + '&' + Integer.toString(daysToExpiry)
				+  "&com.telsaren.rt.RiskFreeRateIndicesDataSource";
	}
	/**{@inheritDoc}
	 */
	@Override
	void setRequestOptions(RT_Request req)
	{
		req.setOptions(new StringBuilder(256).append("symbol=").append(getSymbol()).toString());
	}
	/** {@inheritDoc} */
	@Override
	void cancelProxy(RiskFreeRateIndicesProxy proxy)
	{
		mProxyManager.cancelProxy(proxy);
	}
	/** {@inheritDoc} */
	@Override
	boolean isEmpty()
	{
		return mProxyManager.isEmpty();
	}
	/** {@inheritDoc} */
	@Override
	void onStaleUpdate()
	{
		mProxyManager.onStaleUpdate();
	}
	/** {@inheritDoc} */
	@Override
	boolean handleUpdate(RT_Consumer.Subscription sub, RT_Message msg)
	{
		if(!hasData())
		{
			logger.fine(new StringBuilder(256).append("Risk Free Indices update,Client Subscription: ")
					.append(getClientSubscription()).append(", Key: ").append(msg.getKey())
					.append(", Symbol: ").append(getSymbol()).append(", UID: ").append(getUniqueID())
					.append(", msg:\n").append(msg).toString());
			setHasDataFlag(true);
		}
		// Indices are rebuilt from the merged record on every update, not just from the changed
		// fields.
		ArrayList<RateIndex> idxs = getIndices(getCachedMessage(), msg);
		if(null == idxs)return false;
		RiskFreeRateIndicesData data = new RiskFreeRateIndicesData(mDaysToExpiry, idxs);
		mProxyManager.onUpdate(data, msg);
		return false;
	}
	/*
	 * {@inheritDoc}
	 * Note: the UID depends on the underlier symbol and the days to expiry.
	 */
	@Override
	String getUniqueID()
	{
		return makeUniqueID(mSymbol, mDaysToExpiry);
	}
	/** {@inheritDoc} */
	@Override
	boolean getData(RiskFreeRateIndicesData data, RT_Message msg)
	{
		RT_Message cachedMsg = getCachedMessage();
		if(!hasData() || (msg == null && (cachedMsg == null || cachedMsg.count() == 0)))
		{
			logger.warning(new StringBuilder(256).append("No risk free index data, Key").append(
					getKey()).append(", Client Subscription: ").append(getClientSubscription())
					.append(", Curr: ").append(getSymbol()).toString());
			return false;
		}
		ArrayList<RateIndex> idxs = getIndices(cachedMsg, msg);
		if(null == idxs)return false;
		data.apply(mDaysToExpiry, idxs);
		return true;
	}
	/*Get indices from Cached Message or msg.
	 *msg is priority for Cached Message so fields from msg overwrite fields from Cached Message.
	 *@return null means failed to get indices, NON-NULL==VALID indices.
	 */
	private ArrayList<RateIndex> getIndices(RT_Message cachedMsg, RT_Message msg)
	{
		ArrayList<RateIndex> indices = new ArrayList<RateIndex>();
		// Field 3100 names the table; the record is rejected unless it equals RISK_FREE_IDXS_KEY.
		int fid = FIDS.TBL_NAME;
		String fld = RT_Filter.getField(cachedMsg, msg, fid);
		if(fld != null && fld.equals(RISK_FREE_IDXS_KEY))
		{	//records
			//total rows 
			int totalRows = 0, tblOff = 0;
			// Field 3103 holds the row count; a missing value leaves it 0 and the record is
			// rejected. A non-numeric value throws NumberFormatException out of this method.
			fid = FIDS.TBL_TOTAL_ROWS;
			fld = RT_Filter.getField(cachedMsg, msg, fid);
			if(fld != null && !fld.isEmpty())
			{	//for safety default value ZERO
				totalRows = Integer.parseInt(fld);
			}
			if(totalRows < 1)
			{
				logger.warning(new StringBuilder(256).append("No rows in the table ").append(RISK_FREE_IDXS_KEY)
						.append(", key: ").append(getKey())
						.toString());
				return null;
			}
			//rows start at fid 3121, one fid per row
			for(fid=FIDS.TBL_ROW_1, tblOff=0; tblOff < totalRows; ++fid, ++tblOff)
			{	//we increment fids ANYWAY
				fld = RT_Filter.getField(cachedMsg, msg, fid);
				if(fld == null || fld.isEmpty())
				{
					logger.warning(new StringBuilder(256).append("Empty row [").append(fid).append("] in the table ")
							.append(RISK_FREE_IDXS_KEY).append(", key: ").append(getKey())
							.append(", i=").append(tblOff).append(", totalRows=").append(totalRows)
							.toString());
					continue;//fld empty
				}
                // Each row must be exactly "index,days".
                StringTokenizer tok = new StringTokenizer(fld, ",");
                if (tok.countTokens() != 2)
                {
                	LoggingHelper.logSeverePeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, getKey(),
                			new StringBuilder(256).append("BAD DATA in row [").append(tblOff)
                			.append("] of table ").append(RISK_FREE_IDXS_KEY).toString());
                	continue;
                }
                String idx = tok.nextToken();
                int days = 0;
                try
                {
                	days = Integer.parseInt(tok.nextToken());
                }
				catch(NumberFormatException ex)
				{
                	LoggingHelper.logSeverePeriodic(logger, LoggingHelper.LOG_INTERVAL_DEFAULT, getKey(),
                			new StringBuilder(256).append("BAD NUMBER FORMAT in row [").append(tblOff)
                			.append("] of table ").append(RISK_FREE_IDXS_KEY).toString());
                	continue;
				}
				indices.add( new RateIndex(idx, days) );
			}
			if(indices.isEmpty())
			{
				logger.warning(new StringBuilder(256).append("No rows in the table ").append(RISK_FREE_IDXS_KEY)
						.append(", key: ").append(getKey())
						.append(" BUT total_rows: ").append(totalRows).toString());
				return null;
			}
		}
		else
		{
			logger.severe(new StringBuilder(256).append("No RISK_AND_DAYS")
					.append(" table in the record, key: ").append(getKey())
					.append(", Cached Message:\n").append(cachedMsg)
					.append("Msg:\n").append(msg)
					.toString());
			return null;
		}
		//we need ordered array
		indices.sort(null);
		return indices;
	}
}
