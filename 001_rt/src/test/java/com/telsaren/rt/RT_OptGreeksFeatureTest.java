/*
 * Runs RT_OptGreeksFeature against a local RtServer loaded from stubs/rtserver/data. Tests
 * subscribe to option records and dispatch until messages carry fid 2620, then compare fids
 * 2620-2624 with a Black-Scholes model computed in the test. The model's volatility is found by
 * bisection so its price equals the option's mid, and the underlier is reduced by the discounted
 * dividend paid before expiry. Server commands push changed quotes to check the recalculation. The
 * request callback writes greeks and last during dispatch, and the test reads them between
 * dispatch calls.
 */
package com.telsaren.rt;

import static org.junit.Assert.*;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.RtServer;

public class RT_OptGreeksFeatureTest {

    static final String CALL = "VOD.GB#CWX3D-IFEU", PUT = "VOD.GB#PWX3D-IFEU";
    // The inputs held by stubs/rtserver/data/records.txt: 188 days to expiry; a rate interpolated between 3.50% at
    // 182 days and 3.40% at 365 days; a dividend of 2.00 in 180 days (the one in 348 days comes after expiry).
    static final double T = 188 / 365.0, R = (3.50 - 0.10 * (188 - 182) / (365 - 182)) / 100;
    /**
     * R = (3.50 - 0.10*6/183)/100, about 0.034967, so DIV = 2.00*exp(-0.017244), about 1.9658. The
     * adjusted underlier 71.53 - DIV is then about 69.56.
     */
    static final double DIV = 2.00 * Math.exp(-R * 180 / 365);

    private RtServer server;
    private RT_Consumer consumer;
    /**
     * Maps the requested symbol to the last message that carried a non-empty fid 2620.
     */
    private final Map<String, RT_Message> greeks = new HashMap<>();
    /**
     * Takes every message, including those without Greeks, so the stale one can be checked.
     */
    private RT_Message last;

    @Before
    public void connect() throws Exception {
        server = RtServer.start(6681, 443, Paths.get("stubs/rtserver/data"));
        consumer = new RT_Consumer("alice-42:secret@localhost:6681");
        consumer.connect();
        RT_OptGreeksFeature feature = new RT_OptGreeksFeature();
        feature.updateInterval(0); // recalculate on every update
        consumer.enable(feature);
    }

    @After
    public void disconnect() {
        if (consumer != null)
            consumer.disconnect();
        if (server != null)
            server.stop();
    }

    private void request(String key) {
        consumer.request(new RT_Request("FDS1", key), (sub, msg) -> {
            last = msg;
            // getField gives "" for an absent fid, so only messages to which the feature added
            // Greeks are kept.
            if (!msg.getField(2620).isEmpty())
                greeks.put(sub.getRequestedSymbol(), msg);
        });
    }

    /** Sends the stand-in command (if any), then dispatches until each key has received new Greeks. */
    private void awaitGreeks(String command, String... keys) {
        // Clearing first makes the wait need Greeks that arrive after this call, not ones already
        // held.
        greeks.clear();
        if (command != null)
            server.command(command);
        // Runs until every key is present or 10 s pass, dispatching for up to 100 ms per round.
        for (long end = System.currentTimeMillis() + 10000; !greeks.keySet().containsAll(List.of(keys))
                && System.currentTimeMillis() < end; )
            consumer.dispatch(100);
        assertTrue("Greeks for " + List.of(keys), greeks.keySet().containsAll(List.of(keys)));
    }

    @Test
    public void callAndPutGetBlackScholesGreeksOfTheDividendAdjustedMidAndFollowTheUnderlier() {
        request(CALL);
        request(PUT);
        awaitGreeks(null, CALL, PUT);
        assertBlackScholes(greeks.get(CALL), 71.53 - DIV, 75, 3.30, false);
        assertBlackScholes(greeks.get(PUT), 71.53 - DIV, 70, 4.65, true);

        // The push moves the underlier's mid from 71.53 to 73.43, and both options must follow
        // with the same strike and mid.
        awaitGreeks("push FDS1 VOD-GB 100=73.40 200=73.46 300=73.44 500=73.43", CALL, PUT);
        assertBlackScholes(greeks.get(CALL), 73.43 - DIV, 75, 3.30, false);
        assertBlackScholes(greeks.get(PUT), 73.43 - DIV, 70, 4.65, true);
    }

    @Test
    public void withoutADividendTheMidIsNotAdjusted() {
        request(CALL);
        awaitGreeks(null, CALL);
        // Emptying fid 2050 on the FDS_FUND record removes the dividend, so the expected underlier
        // is the plain 71.53.
        awaitGreeks("push FDS_FUND VOD-GB 2050=\"\"", CALL);
        assertBlackScholes(greeks.get(CALL), 71.53, 75, 3.30, false);
    }

    @Test
    public void aQuoteWithoutABidIsValuedAtItsAsk() {
        request(CALL);
        awaitGreeks(null, CALL);
        // With fid 100 cleared on the option, the expected price is 3.40 instead of the 3.30 mid.
        awaitGreeks("push FDS1 " + CALL + " 100=\"\"", CALL);
        assertBlackScholes(greeks.get(CALL), 71.53 - DIV, 75, 3.40, false);
    }

    @Test
    public void anExpiredOptionIsStaleAndGetsNoGreeks() {
        request(CALL);
        awaitGreeks(null, CALL);
        // Sent without awaitGreeks, because the stale message carries no fid 2620 and would never
        // enter greeks.
        server.command("push FDS1 " + CALL + " 2614=0");
        // last is non-null here, since the awaitGreeks before this already received a message.
        for (long end = System.currentTimeMillis() + 10000; !last.isStale() && System.currentTimeMillis() < end; )
            consumer.dispatch(100);
        assertTrue(last.getStaleReason(), last.isStale() && last.getStaleReason().endsWith("Symbol expired"));
        assertFalse(last.exists(2620));
    }

    /** Fids 2620-2624 against Black-Scholes worked out here, at the volatility that prices the option at its mid. */
    private static void assertBlackScholes(RT_Message msg, double s, double k, double mid, boolean put) {
        // Bisects volatility between 1% and 200%. Price rises with volatility, so a midpoint
        // priced below mid raises lo. Halving from a width of 1.99 to 1e-12 takes 41 rounds.
        double lo = 0.01, hi = 2;
        while (hi - lo > 1e-12) {
            if (blackScholes(s, k, (lo + hi) / 2, put)[5] < mid)
                lo = (lo + hi) / 2;
            else
                hi = (lo + hi) / 2;
        }
        double[] expected = blackScholes(s, k, lo, put);
        // Only delta, gamma, vega, theta and rho are compared, each to 1e-5. Index 5, the price,
        // served only the bisection.
        for (int i = 0; i < 5; i++)
            assertEquals("fid " + (2620 + i), expected[i], Double.parseDouble(msg.getField(2620 + i)), 1e-5);
    }

    /** Delta, gamma, vega per volatility point, theta per day, rho per rate point, price. */
    private static double[] blackScholes(double s, double k, double v, boolean put) {
        double d1 = (Math.log(s / k) + (R + v * v / 2) * T) / (v * Math.sqrt(T)), d2 = d1 - v * Math.sqrt(T);
        // sign turns the call formulas into the put ones: put delta = -N(-d1), and pv is the
        // strike discounted over T at R.
        double sign = put ? -1 : 1, pv = k * Math.exp(-R * T), pdf = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
        // Vega and rho are divided by 100 to give per-point values, and theta by 365 to give
        // per-day values.
        return new double[] {sign * cdf(sign * d1), pdf / (s * v * Math.sqrt(T)), s * Math.sqrt(T) * pdf / 100,
                (-s * pdf * v / (2 * Math.sqrt(T)) - sign * R * pv * cdf(sign * d2)) / 365,
                sign * pv * T * cdf(sign * d2) / 100, sign * (s * cdf(sign * d1) - pv * cdf(sign * d2))};
    }

    /** The normal distribution by its series: 1/2 + pdf(x) (x + x^3/3 + x^5/(3*5) + ...). */
    private static double cdf(double x) {
        // Each round multiplies term by x*x/i, giving x, x^3/3, x^5/15 and so on, up to i = 199.
        // At x = 0 the sum is 0 and the result is 0.5.
        double sum = x, term = x;
        for (int i = 3; i < 200; i += 2)
            sum += term *= x * x / i;
        return 0.5 + sum * Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI);
    }
}
