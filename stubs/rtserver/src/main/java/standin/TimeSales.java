// Stand-in for the time-sales service, which can't be had: written from what the client sends and reads (001_rt
// RT_IntervalVwapFilter.TimeSalesAPI and IntervalVwapCache.applyJsonResponse). It holds the trades (start state from
// trades.txt, then the trades pushed on the TCP side) and the handler of /services/TS/vwap_time.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * GET /services/TS/vwap_time?sym=S&sd=yyyyMMdd&st=HHmmss&ed=yyyyMMdd&et=HHmmss&...: with credentials that /XMLTokenAuth
 * accepts, 200 and the summary of S's trades in [sd st, ed et): {"summary":{"vwap":n,"total_cvol":n,"total_trade_cnt":n,
 * "last_trade":{"date":yyyyMMdd,"exch_last_time_ms":HHmmssSSS,"last_1":n,"last_vol_1":n,"last_exch_1":"X"}}}, dates and
 * times as JSON numbers, last_trade only when there is one. 401 without credentials, 400 for a bad query. The other
 * parameters the client sends (fields, rec_count, request_id, extended_summary, off_hour) change nothing here.
 */
final class TimeSales implements HttpHandler {

    /** A trade: date yyyyMMdd, time HHmmssSSS (exchange time), price, volume, exchange. */
    private record Trade(String symbol, String date, String time, BigDecimal price, long volume, String exchange) {
        String at() {
            return date + time;
        }
    }

    private final RtServer server;
    private final List<Trade> trades = new CopyOnWriteArrayList<>();

    /** Reads trades.txt: lines of symbol, date yyyyMMdd, time HHmmssSSS, price, volume, exchange. */
    TimeSales(RtServer server, Path file) throws IOException {
        this.server = server;
        for (String line : Files.readAllLines(file)) {
            String[] t = line.trim().split("\\s+");
            if (!line.isBlank() && !t[0].startsWith("#")) {
                trades.add(new Trade(t[0], t[1], t[2], new BigDecimal(t[3]), Long.parseLong(t[4]), t[5]));
            }
        }
    }

    /**
     * Records a pushed update that carries a whole trade as RT_IntervalVwapFilter reads one: 1=T, 340 LAST_TRADED,
     * 343 LAST_TRADED_VOL, date and time from 341/342 (LAST_TRADED_DATE/TIME), else 301/302; 307 LAST_EXCH_1 if any.
     */
    void pushed(String symbol, Map<Integer, String> f) {
        boolean traded = f.containsKey(341) && f.containsKey(342);
        String date = f.get(traded ? 341 : 301), time = f.get(traded ? 342 : 302);
        if ("T".equals(f.get(1)) && f.containsKey(340) && f.containsKey(343) && date != null && date.matches("\\d{8}")
                && time != null && time.matches("\\d{9}")) {
            trades.add(new Trade(symbol, date, time, new BigDecimal(f.get(340)), Long.parseLong(f.get(343)),
                    f.getOrDefault(307, "")));
            RtServer.log("trade recorded for " + symbol + " at " + date + " " + time);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String user = XmlTokenAuth.userOf(server, ex);
        if (user == null) {
            RtServer.log("vwap_time refused");
            Https.reply(ex, 401, "invalid credentials".getBytes(UTF_8));
            return;
        }
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        String sym = q.getOrDefault("sym", ""), from = q.get("sd") + q.get("st"), to = q.get("ed") + q.get("et");
        if (sym.isEmpty() || !from.matches("\\d{14}") || !to.matches("\\d{14}")) {
            Https.reply(ex, 400, ("need sym, sd and ed (yyyyMMdd), st and et (HHmmss): " + query).getBytes(UTF_8));
            return;
        }
        BigDecimal turnover = BigDecimal.ZERO;
        long volume = 0, count = 0;
        Trade last = null;
        for (Trade t : trades) {
            if (t.symbol.equals(sym) && t.at().compareTo(from + "000") >= 0 && t.at().compareTo(to + "000") < 0) {
                turnover = turnover.add(t.price.multiply(BigDecimal.valueOf(t.volume)));
                volume += t.volume;
                count++;
                last = last == null || t.at().compareTo(last.at()) >= 0 ? t : last;
            }
        }
        BigDecimal vwap = volume == 0 ? BigDecimal.ZERO : turnover.divide(BigDecimal.valueOf(volume), MathContext.DECIMAL64);
        StringBuilder json = new StringBuilder("{\"summary\":{\"vwap\":").append(vwap.toPlainString())
                .append(",\"total_cvol\":").append(volume).append(",\"total_trade_cnt\":").append(count);
        if (last != null) {
            json.append(",\"last_trade\":{\"date\":").append(Long.parseLong(last.date))
                    .append(",\"exch_last_time_ms\":").append(Long.parseLong(last.time))
                    .append(",\"last_1\":").append(last.price.toPlainString()).append(",\"last_vol_1\":").append(last.volume)
                    .append(",\"last_exch_1\":\"").append(last.exchange).append("\"}");
        }
        RtServer.log("vwap_time for " + user + ": " + sym + " [" + from + ", " + to + "): " + count + " trades ("
                + Https.header(ex, "User-Agent") + ")");
        Https.reply(ex, 200, json.append("}}").toString().getBytes(UTF_8));
    }
}
