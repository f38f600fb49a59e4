/*
 * Holds integer codes for asset issue types as public constants, with a private constructor so the
 * class is used only through its static fields. The codes rise from 1 to 93 with two gaps, 11 and
 * 20, which no constant uses, so an array indexed by code needs slots that stay unused. Each value
 * appears once, so the codes can serve as switch labels or map keys without collisions.
 */
package com.telsaren.rt;

/**
 * Helper class for all MDS asset issue types
 */
public final class MDSIssueTypes {

    public static final int EQUITY_ISSUE = 1;
    public static final int BOND_ISSUE = 2;
    public static final int LOCAL_ISSUE = 3;
    public static final int FUND_ISSUE = 4;
    public static final int COMMODITY = 5;
    public static final int UIT_DEBT = 6;
    public static final int OPTION = 7;
    public static final int INDEX = 8;
    public static final int MONEY_MARKET_ISSUE = 9;
    public static final int UIT_EQUITY = 10;
    /**
     * Numbering skips 11 here, so no constant equals 11.
     */
    public static final int CORPORATE_BOND = 12;
    public static final int GOVERNMENT_BOND = 13;
    public static final int PINK_SHEET = 14;
    public static final int MARKET_STAT = 15;
    public static final int MARKET_MOVER = 16;
    public static final int OTC_BB = 17;
    public static final int CASH = 18;
    public static final int FOREX_ISSUE = 19;
    /**
     * 20 is skipped as well; the code after FOREX_ISSUE (19) is 21.
     */
    public static final int SPOT_PRICE = 21;
    public static final int FORWARD_RATES = 22;
    public static final int MUNI_YIELD = 23;
    public static final int GOVERNMENT_YIELD = 24;
    public static final int DEPOSITS = 25;
    public static final int INTEREST_RATE = 26;
    public static final int TREASURY_BILL = 27;
    public static final int TREASURY_NOTE = 28;
    public static final int TREASURY_BOND = 29;
    public static final int STRIPS = 30;
    public static final int AGENCIES = 31;
    public static final int MBS = 32;
    public static final int SWAP_RATES = 33;
    public static final int INFLATION_SECURITIES = 34;
    public static final int CPI = 35;
    public static final int INTX_OTC = 36;
    public static final int MF_OPEN_END = 37;
    public static final int MF_CLOSED_END = 38;
    public static final int ANNUITY = 39;
    public static final int STRUCTURED_PRODUCT = 40;
    public static final int WARRANT = 41;
    public static final int EQUITY_LINKED = 42;
    public static final int DISPLAY_IND = 43;
    public static final int MUNI_BONDS = 44;
    public static final int LOAN_CERTIFICATES = 45;
    public static final int MORTGAGE_BONDS = 46;
    /**
     * MUNI_YIELDS (47) and MUNI_YIELD (23) are separate codes despite the similar names, so a
     * check for one never matches the other.
     */
    public static final int MUNI_YIELDS = 47;
    public static final int FORWARD_RATE_AGREE = 48;
    /**
     * SPOT_PRICE_EOD (49) is distinct from SPOT_PRICE (21), just as COMMODITY_PRICES (62) is
     * distinct from COMMODITY (5).
     */
    public static final int SPOT_PRICE_EOD = 49;
    public static final int BENCHMARK_EOD = 50;
    public static final int SWAP_IDX_CONTRACTS = 51;
    public static final int MARKET_CIRCUIT_BREAKERS = 52;
    public static final int LOAN_PRICING = 53;
    public static final int ALT_INVESTMENT_PRODUCT = 54;
    public static final int COMP_OPTION = 55;
    public static final int BOND_SPREAD = 56;
    public static final int ASSET_SPREADS = 57;
    public static final int TRACE_ONEFORTYFOUR = 58;
    public static final int EVALUATED_BOND = 59;
    public static final int FUT_OPTIONS = 60;
    public static final int ETMFS = 61;
    public static final int COMMODITY_PRICES = 62;
    public static final int TEST_SYMBOL = 63;
    public static final int TBA = 64;
    public static final int ABS = 65;
    public static final int FINRA_MBS = 66;
    public static final int CMO = 67;
    public static final int ETF_STATS = 68;
    public static final int BITCOIN = 69;
    public static final int COINS = 70;
    public static final int METALS = 71;
    public static final int CERTIFICATES = 72;
    public static final int OTC_RATES_SWAP = 73;
    public static final int OTC_RATES_FORWARD = 74;
    public static final int OTC_RATES_OPTION = 75;
    public static final int OTC_FX_FORWARD = 76;
    public static final int OTC_FX_OPTION = 77;
    public static final int OTC_FX_SWAP = 78;
    public static final int OTC_EQUITY_SWAP = 79;
    public static final int OTC_EQUITY_OPTION = 80;
    public static final int OTC_EQUITY_FORWARD = 81;
    public static final int OTC_CREDIT_SWAP = 82;
    public static final int OTC_CREDIT_OPTION = 83;
    public static final int OTC_COMMODITIES_FORWARD = 84;
    public static final int OTC_COMMODITIES_SWAP = 85;
    public static final int OTC_COMMODITIES_OPTION = 86;
    public static final int MF_CIT = 87;
    public static final int MF_SMA = 88;
    public static final int MF_UMA = 89;
    public static final int MF_SEP_ACCOUNTS = 90;
    public static final int FX_OPTIONS = 91;
    public static final int FLEX_OPTIONS = 92;
    /**
     * MF_DDA is the highest code, 93.
     */
    public static final int MF_DDA = 93;

    private MDSIssueTypes() {
        // private constructor to prevent accidental instantiation - everything in the class is static
    }
}
