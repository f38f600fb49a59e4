package com.telsaren.rt;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible for calculation of options greeks.
 */
public final class RT_OptGreeksFilter implements RT_Filter {
  /**
   * Service name used by the single-argument constructor; requests for any other service pass
   * through this filter untouched.
   */
  private static final String DEF_SVC_NAME = "FDS1";
  /** The Logger. */
  private static final Logger logger = Logger.getLogger("com.telsaren.rt");
  /** The String option name for the service where Options Data is coming from. */
  private String mOptSvcName;
  /** The on off state. */
  private boolean mOnOff = true;
  /** The RT_Consumer object. */
  private RT_Consumer mConsumer;
  /** Options Greeks object by subscription. */
  private HashMap<RT_Consumer.Subscription, OptionsGreeks> mOptGreeksBySub;
  /** Maps user subscription to the data source creating the contract terms proxy */
  private HashMap<RT_Consumer.Subscription, ContractTermsDataSource> mCtDataSrcsBySub;

  /**
   * Shared data sources keyed on each source type's unique ID, so option subscriptions that need
   * the same underlier, rate, dividend or volatility feed reuse one source and only get a new
   * proxy. An entry is added only after its first proxy is obtained.
   */
  private HashMap<String, DataSource<? extends OptGreeksData>> mDataSrcByKey;
  /**
   * Per-underlier settings keyed on the underlier key. An absent entry means the defaults of the
   * getters below: dividend adjustment on and a volatility percentage of 0.
   */
  private HashMap<String, UnderlierConfig> mUnderlierConfigs;

  /**
   * Instantiates a new RT Options Greeks filter.
   *
   * @param consumer the P2RT Consumer
   * @param svcname the given service name
   */
  public RT_OptGreeksFilter(RT_Consumer consumer, String svcname) {
    mOptSvcName = svcname;
    mConsumer = consumer;
    mOptGreeksBySub = new HashMap<>();
    mCtDataSrcsBySub = new HashMap<>();
    mDataSrcByKey = new HashMap<>();
    mUnderlierConfigs = new HashMap<>();
  }

  /**
   * Instantiates a new RT Options Greeks filter with service name set to the default one.
   *
   * @param consumer the Consumer
   */
  public RT_OptGreeksFilter(RT_Consumer consumer) {
    this(consumer, DEF_SVC_NAME);
  }

  /**
   * Returns true only when this filter takes ownership of the subscription. A false return leaves
   * the request to whatever handles it next.
   */
  @Override
  public boolean onRequest(RT_Consumer.Subscription clntSub, RT_Request req) {

    // Filter out empty key request
    if (req.getKey().isEmpty()) {
      // Checked before logging so that empty keys return without an entering record.
      return false;
    }
    logger.entering("RT_OptGreeksFilter", "onRequest", new Object[] {clntSub, req});

    // Only streaming requests on the configured service for a single option key are handled.
    // Snapshots, bypassed requests, non-options and options chains are declined, and so is
    // everything while the filter is stopped.
    if (req.isSnapshot() || req.bypassFilters()
        || !isActive()
        || !req.getService().equals(mOptSvcName)
        || !OptionsHelper.isOption(req.getKey())
        || OptionsHelper.isOptionsChain(req.getKey())) {
      return false;
    }

    OptionsGreeks optGreeksObj;
    try {
      optGreeksObj = new OptionsGreeks(clntSub, mConsumer, this, req.getService(), req.getKey());
    } catch (InvalidArgException ex) {
      logger.severe(
          "FAILED to instantiate new OptionsGreeks Object for "
              + req.getKey()
              + ".\nDetails:"
              + ex.getMessage());
      return false;
    }
    // putIfAbsent returns the value already mapped, so a non-null result means the subscription
    // was already tracked. Its calculator and contract source are then kept, and the new object
    // is dropped.
    if (null == mOptGreeksBySub.putIfAbsent(clntSub, optGreeksObj)) {
      logger.fine(
          "Inserted Options Greeks Object, key: "
              + clntSub.getRequestedSymbol()
              + "\n subscription: \n"
              + clntSub.toString());
      ContractTermsDataSource ctDataSrc =
          new ContractTermsDataSource(clntSub, mConsumer, req.getKey());
      // If a contract terms source from an earlier request on this subscription is still mapped,
      // it is reused, and the freshly built one is discarded without being registered.
      ContractTermsDataSource mapVal = mCtDataSrcsBySub.putIfAbsent(clntSub, ctDataSrc);
      ContractTermsProxy ctPrxy;
      if (mapVal == null) {
        ctPrxy = ctDataSrc.makeProxy(optGreeksObj);
      } else {
        ctPrxy = mapVal.makeProxy(optGreeksObj);
      }
      optGreeksObj.setContractSrc(ctPrxy);
    } else {
      logger.severe(
          "Failed to add new Options Greeks Object to mapping, key: "
              + req.getKey()
              + "\nSubscription:\n"
              + clntSub.toString());
      return false;
    }
    return true;
  }

  /**
   * Returns true to skip this filter. Only complete or update messages for subscriptions
   * registered in onRequest reach onMessage.
   */
  @Override
  public boolean filterOff(RT_Consumer.Subscription clntSub, RT_Message msg) {
    return (!msg.isComplete() && !msg.isUpdate()) || !mOptGreeksBySub.containsKey(clntSub);
  }

  @Override
  public MessageState onMessage(RT_Consumer.Subscription clntSub, RT_Message msg) {
    if (!isActive()) {
      return MessageState.NOT_UPDATED;
    }

    // The contract terms source map, not the greeks map, decides whether a message is handled.
    ContractTermsDataSource ctDataSrc = mCtDataSrcsBySub.get(clntSub);
    if (ctDataSrc == null) {
      logger.log(
          Level.FINE,
          "UNKNOWN client subscription for greeks feature: \n" + clntSub.toString());
      return MessageState.NOT_UPDATED;
    }

    boolean isUpdated = false;
    // Any failure while applying the message cancels the client subscription outright rather than
    // leaving it with a partial calculation.
    try {
      isUpdated = ctDataSrc.onUpdate(clntSub, msg);
    } catch (Exception e) {
      logger.severe("Exception:\n" + e.getMessage());
      clntSub.cancel();
      return MessageState.NOT_UPDATED;
    }

    // A closed stream ends the contract terms feed. The map entry stays until onCancel removes it.
    if (msg.isClosed()) {
      ctDataSrc.cancel();
    }

    return isUpdated ? MessageState.UPDATED : MessageState.NOT_UPDATED;
  }

  @Override
  public void onCancel(RT_Consumer.Subscription clntSub) {
    if (!isActive()) {
      return;
    }
    OptionsGreeks op = mOptGreeksBySub.get(clntSub);
    if (op == null) {
      logger.log(
          Level.FINE,
          "This client subscription for cancellation is not associated with Options Greeks: \n"
              + clntSub);
      return;
    }
    // The calculator is cancelled before its contract terms source, so the source is torn down
    // only after its dependent proxy's owner is gone.
    op.cancel();
    mOptGreeksBySub.remove(clntSub);

    ContractTermsDataSource ctDataSrc = mCtDataSrcsBySub.get(clntSub);
    if (ctDataSrc == null) {
      logger.log(
          Level.WARNING,
          "Contract term data srouce is missing BEFORE cancellation, ClientSubscription: \n"
              + clntSub.toString());
      return;
    }

    logger.log(
        Level.FINE,
        "Canceling Contract Terms Data Source, \nClient Subscription:\n"
            + clntSub
            + "\nUID: "
            + ctDataSrc.getUniqueID());
    ctDataSrc.cancel();
    mCtDataSrcsBySub.remove(clntSub);
  }

  @Override
  public boolean start() {
    mOnOff = true;
    return true;
  }

  @Override
  public boolean stop() {
    if (!isActive()) {
      return false;
    }
    // Only calculators still bound to the same subscription object as their map key, and still
    // subscribed, are cancelled. Identity comparison is used, not equals.
    for (Map.Entry<RT_Consumer.Subscription, OptionsGreeks> entry : mOptGreeksBySub.entrySet()) {
      if (entry.getKey() == entry.getValue().getSubscription()
          && entry.getValue().isSubscribed()) {
        entry.getValue().cancel();
      }
    }
    // The contract terms sources go with them, since onCancel is not called while stopped. The
    // shared data source map is left intact here.
    mOptGreeksBySub.clear();
    for (ContractTermsDataSource ctDataSrc : mCtDataSrcsBySub.values()) {
      ctDataSrc.cancel();
    }
    mCtDataSrcsBySub.clear();
    mOnOff = false;
    return true;
  }

  @Override
  public boolean isActive() {
    return mOnOff;
  }

  @Override
  public void clear() {}

  @Override
  public String featureType() {
    return RT_OptGreeksFilter.class.getName();
  }

  /**
   * Drops a shared data source from the cache so the next request for its ID builds a new one. A
   * null or unknown source only logs a warning.
   */
  void cancelDataSrc(DataSourceBase<? extends OptGreeksData> dataSrc) {
    if (dataSrc == null) {
      logger.warning("Attempted cancellation of a null DataSource reference.");
      return;
    }

    if (null == mDataSrcByKey.remove(dataSrc.getUniqueID())) {
      logger.warning("Attempted to cancel a data source thats not in the hash table");
    }
  }

  boolean useDividendAdjustment(String key) {
    UnderlierConfig uCfg = mUnderlierConfigs.get(key);
    // An underlier with no stored config defaults to dividend adjustment on.
    return (uCfg == null) ? true : uCfg.useDividendAdjustment();
  }

  void useDividendAdjustment(String key, boolean val) {
    // getOrDefault builds a new config on every call, even when one exists. The new config is
    // stored only when the key was absent.
    UnderlierConfig uCfg = mUnderlierConfigs.getOrDefault(key, new UnderlierConfig(key));
    uCfg.useDividendAdjustment(val);
    if (!mUnderlierConfigs.containsKey(key)) {
      mUnderlierConfigs.put(key, uCfg);
    }
  }

  float historicalVolatilityPercentage(String key) {
    UnderlierConfig uCfg = mUnderlierConfigs.get(key);
    // With no stored config the percentage is 0.
    return (uCfg == null) ? 0.0f : uCfg.historicalVolatilityPercentage();
  }

  void historicalVolatilityPercentage(String key, float perc) {
    UnderlierConfig uCfg = mUnderlierConfigs.getOrDefault(key, new UnderlierConfig(key));
    uCfg.historicalVolatilityPercentage(perc);
    if (!mUnderlierConfigs.containsKey(key)) {
      mUnderlierConfigs.put(key, uCfg);
    }
  }

  /**
   * Only cancels the calculator. Its map entries remain until onCancel is called for the
   * subscription.
   */
  void cancel(RT_Consumer.Subscription clntSub) {
    OptionsGreeks opg = mOptGreeksBySub.get(clntSub);
    if (opg == null) {
      logger.warning("Unknown Subscription canceled. Nothing to do. Subscription:\n"
          + clntSub.toString());
    } else {
      opg.cancel();
    }
  }
  /**
   * Requests a new underlier proxy.  This looks up the associated data source in a hash table
   * keyed on the underlier unique ID and, if there is an existing underlier data
   * source, it returns a new proxy for it.  Otherwise, it creates a new underlier data source
   * and requests a proxy from that.  The data source is cached locally in the hash table
   * for later retrieval if the proxy was obtained.
   *
   * @param key the requested underlier
   * @param delayed true if the caller wants the returned proxy to return only delayed data
   * @param optGreeksObj          the OptionsGreeks calculator object for which the proxy
   *     is requested
   * @param svcname the name of the data service from which the underlier data will be pulled
   *
   * @return a reference to an underlier proxy object, or null on failure
   */
  UnderlierProxy requestUnderlier(
      String key,
      boolean delayed,
      OptionsGreeks optGreeksObj,
      String svcname
      ) throws RequestException {
    // The delayed flag is part of the ID, so delayed and real-time requests for the same underlier
    // get separate sources.
    String sKey = UnderlierDataSource.makeUniqueID(key, delayed);
    // The same ID namespace is shared by all source types. A hit of another type yields null
    // rather than a proxy.
    if (mDataSrcByKey.containsKey(sKey)) {
      DataSource<? extends OptGreeksData> dataSrc = mDataSrcByKey.get(sKey);
      if (dataSrc instanceof UnderlierDataSource) {
        return ((UnderlierDataSource) dataSrc).requestProxy(optGreeksObj, svcname);
      } else {
        logger.warning("Wrong object type in srcs by key map, sKey: " + sKey);
        return null;
      }
    } else {
      UnderlierDataSource dataSrc =
          new UnderlierDataSource(mConsumer, DataSource.getReqKey(key, delayed));
      UnderlierProxy proxy = dataSrc.requestProxy(optGreeksObj, svcname);
      if (proxy != null) {
        // A source whose first proxy request fails is not cached, so a later request retries with
        // a new source.
        mDataSrcByKey.put(sKey, dataSrc);
      } else {
        logger.warning("UnderlierDataSource, uid: [" + sKey + "] failed to request proxy");
      }
      return proxy;
    }
  }
  /**
   * Gets a new risk free rate proxy.
   * This looks up the associated data source in a hash table keyed on its unique ID and, if
   * there is an existing risk free rate data source, it returns a new proxy for it.  Otherwise,
   * this method creates a new data source and then requests a proxy from that.
   *
   * @param key        the requested risk free rate client key
   * @param days the adjusted days for data source key
   * @param optGreeksObj           the OptionsGreeks calculator object to which the proxy will
   *     belong
   * @param svcname the desired name of the data source as supplied by the user
   *
   *  @return a reference to a risk free rate proxy
   */
  RiskFreeRateProxy requestRiskFreeRate(
      String key,
      int days,
      OptionsGreeks optGreeksObj,
      String svcname
      ) throws RequestException {
    // The ID is built from the key alone, so a cached source is reused even when days differs from
    // the value it was created with.
    String sKey = RiskFreeRateDataSource.makeUniqueID(key);
    if (mDataSrcByKey.containsKey(sKey)) {
      DataSource<? extends OptGreeksData> dataSrc = mDataSrcByKey.get(sKey);
      if (dataSrc instanceof RiskFreeRateDataSource) {
        return ((RiskFreeRateDataSource) dataSrc).requestProxy(optGreeksObj, svcname);
      } else {
        logger.warning("Wrong object type in srcs by key map, sKey: " + sKey);
        return null;
      }
    } else {
      RiskFreeRateDataSource dataSrc = new RiskFreeRateDataSource(mConsumer, key, days);
      RiskFreeRateProxy proxy = dataSrc.requestProxy(optGreeksObj, svcname);
      if (proxy != null) {
        mDataSrcByKey.put(sKey, dataSrc);
      } else {
        logger.severe(
            "RiskFreeRateDataSource, key: ["
                + key
                + "], days: ["
                + days
                + "], uid: ["
                + sKey
                + "] failed to request proxy.");
      }
      return proxy;
    }
  }
  /**
   *  Gets a new risk free rate indices proxy.
   *
   *  @param symbol - the symbol requested
   *  @param optGreeksObj - the OptionsGreeks object for which the proxy is requested
   *  @param svcname - the desired service name of the data source as supplied by the user
   *
   *  @return RiskFreeRateIndicesProxy
   */
  public RiskFreeRateIndicesProxy requestIndices(
      String symbol,
      OptionsGreeks optGreeksObj,
      String svcname) throws RequestException {
    // Without an expiry the indices source cannot be keyed, so null is returned and no source is
    // created.
    OptionalInt daysToExpiry = optGreeksObj.daysToExpiry();
    if (!daysToExpiry.isPresent()) {
      logger.warning("No days to Expiry. key: " + optGreeksObj.getKey()
      + ", Underlier: " + symbol);
      return null;
    }

    // The days to expiry is part of the ID, so options on one symbol with different expiries use
    // separate sources.
    String sKey = RiskFreeRateIndicesDataSource.makeUniqueID(symbol, daysToExpiry.getAsInt());
    if (mDataSrcByKey.containsKey(sKey)) {
      DataSource<? extends OptGreeksData> dataSrc = mDataSrcByKey.get(sKey);
      if (dataSrc instanceof RiskFreeRateIndicesDataSource) {
        return ((RiskFreeRateIndicesDataSource) dataSrc).requestProxy(optGreeksObj, svcname);
      } else {
        logger.warning("Wrong object type in srcs by key map, sKey: " + sKey);
        return null;
      }
    } else {
      RiskFreeRateIndicesDataSource dataSrc = new RiskFreeRateIndicesDataSource(
          mConsumer, symbol, daysToExpiry.getAsInt()
          );
      logger.info(Integer.toString(daysToExpiry.getAsInt()));
      RiskFreeRateIndicesProxy proxy = dataSrc.requestProxy(optGreeksObj, svcname);
      if (proxy != null) {
        mDataSrcByKey.put(sKey, dataSrc);
      } else {
        logger.warning("RiskFreeRateIndicesDataSource, uid: ["
            + sKey + "] failed to request proxy");
      }
      return proxy;
    }
  }
  /**
   *  Gets a new dividend proxy
   *
   * @param key - the requested key
   * @param optGreeksObj - the OptionsGreeks object for which the proxy is requested
   * @param svcname - the desired service name of the data source as supplied by the user
   *
   * @return DividendsProxy
   */
  public DividendsProxy requestDividends(
      String key, OptionsGreeks optGreeksObj,
      String svcname
      ) throws RequestException {
    String sKey = DividendsDataSource.makeUniqueID(key);
    if (mDataSrcByKey.containsKey(sKey)) {
      DataSource<? extends OptGreeksData> dataSrc = mDataSrcByKey.get(sKey);
      if (dataSrc instanceof DividendsDataSource) {
        return ((DividendsDataSource) dataSrc).requestProxy(optGreeksObj, svcname);
      } else {
        logger.warning("Wrong object type in srcs by key map, sKey: " + sKey);
        return null;
      }
    } else {
      DividendsDataSource dataSrc = new DividendsDataSource(mConsumer, key);
      DividendsProxy proxy = dataSrc.requestProxy(optGreeksObj, svcname);
      if (proxy != null) {
        mDataSrcByKey.put(sKey, dataSrc);
      } else {
        logger.warning("DividendsDataSource, uid: ["
            + sKey + "] failed to request proxy");
      }
      return proxy;
    }
  }
  public DividendPeriodsProxy requestDividendPeriods(
      String symbol,
      int days,
      OptionsGreeks optGreeksObj, String svcname) throws RequestException {
    // The days value is part of the ID, so each distinct value gets its own dividend periods
    // source.
    String sKey = DividendPeriodsDataSource.makeUniqueID(symbol, days);
    if (mDataSrcByKey.containsKey(sKey)) {
      DataSource<? extends OptGreeksData> dataSrc = mDataSrcByKey.get(sKey);
      if (dataSrc instanceof DividendPeriodsDataSource) {
        return ((DividendPeriodsDataSource) dataSrc).requestProxy(optGreeksObj, svcname);
      } else {
        logger.warning("Wrong object type in srcs by key map, sKey: " + sKey);
        return null;
      }
    } else {
      DividendPeriodsDataSource dataSrc = new DividendPeriodsDataSource(mConsumer, symbol, days);
      DividendPeriodsProxy proxy = dataSrc.requestProxy(optGreeksObj, svcname);
      if (proxy != null) {
        mDataSrcByKey.put(sKey, dataSrc);
      } else {
        logger.warning("DividendPeriodsDataSource, uid: ["
            + sKey + "] failed to request proxy");
      }
      return proxy;
    }
  }
  public HistoricalVolatilityProxy requestHistoricalVolatility(
      String symbol,
      int startDate,
      int endDate,
      String frq, OptionsGreeks optGreeksObj,
      String svcname
      ) throws RequestException {
    // Symbol, date range and frequency all form the ID, and any difference creates a new source.
    String sKey = HistoricalVolatilityDataSource.makeUniqueID(
        symbol, startDate, endDate, frq
        );
    if (mDataSrcByKey.containsKey(sKey)) {
      DataSource<? extends OptGreeksData> dataSrc = mDataSrcByKey.get(sKey);
      if (dataSrc instanceof HistoricalVolatilityDataSource) {
        return ((HistoricalVolatilityDataSource) dataSrc).requestProxy(optGreeksObj, svcname);
      } else {
        logger.warning("Wrong object type in srcs by key map, sKey: " + sKey);
        return null;
      }
    } else {
      HistoricalVolatilityDataSource dataSrc =
          new HistoricalVolatilityDataSource(mConsumer, symbol, startDate, endDate, frq);
      HistoricalVolatilityProxy proxy = dataSrc.requestProxy(optGreeksObj, svcname);
      if (proxy != null) {
        mDataSrcByKey.put(sKey, dataSrc);
      } else {
        logger.warning("HistoricalVolatilityDataSource, uid: ["
            + sKey + "] , Symbol: [" + symbol + "] failed to request proxy");
      }
      return proxy;
    }
  }
  /**
   * Forwards messages built by the calculators to the consumer's output.
   */
  void produceMsg(RT_Message msg) {
    logger.fine("Producing new message:\n" + msg);
    mConsumer.produceMsg(msg);
  }

}
