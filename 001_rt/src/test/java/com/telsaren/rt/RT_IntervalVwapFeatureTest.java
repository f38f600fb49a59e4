package com.telsaren.rt;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/**
 * The interval VWAP (fids 10054 VWAP, 10055 trade count, 10056 volume) through a managed OAuth RT_Consumer against
 * the stand-in's time-sales service. IBM-USA's trades in stubs/rtserver/data/trades.txt are dated 2026-12-10 and
 * 2026-12-11 and the intervals below name those days, so the tests hold whatever today is.
 */
public class RT_IntervalVwapFeatureTest {

    @ClassRule
    public static final StandIn server = new StandIn();
    /**
     * A class-wide folder; each test creates its own credentials file in it.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private RT_Consumer consumer;
    private final List<RT_Message> got = new ArrayList<>();

    @Before
    public void connect() throws Exception {
        File credentials = tmp.newFile();
        Files.writeString(credentials.toPath(), "{\"clientId\": \"ivwap-test\", \"username\": \"alice-42\"}");
        consumer = new RT_Consumer("alice-42", credentials.getPath(), "localhost", 6681,
                RT_Consumer.OAuth2Flow.CONFIDENTIAL_CLIENT);
        consumer.connect();
        // enable must return true, since the requests below set this feature's options.
        assertTrue(consumer.enable(new RT_IntervalVwapFeature()));
    }

    @After
    public void disconnect() {
        consumer.disconnect();
    }

    /** Requests key's interval VWAP over [start, end) and dispatches until its image has come. */
    private RT_Message request(String key, boolean snapshot, String start, String end) {
        RT_Request request = new RT_Request("FDS1", key, snapshot);
        request.setFeatureOptions(new RT_IntervalVwapFeatureOptions(start, end));
        consumer.request(request, (sub, m) -> got.add(m));
        // The first message is the image; later ones are updates.
        StandIn.await(consumer, () -> !got.isEmpty());
        assertTrue(got.get(0).isResponse());
        return got.get(0);
    }

    /** Pushes a trade of key on 2026-12-11 (time HHmmssSSS) as the feed sends one, and returns its update. */
    private RT_Message trade(String key, String time, String price, String volume) {
        // n is the index of the first message after the push, which is returned once it arrives.
        int n = got.size();
        // 340 carries the price, 343 the volume, 341 the date and 342 the time as HHmmssSSS.
        server.command("push FDS1 " + key + " 1=T 603=1 340=" + price + " 343=" + volume + " 341=20261211 342=" + time);
        StandIn.await(consumer, () -> got.size() > n);
        return got.get(n);
    }

    private static void assertVwap(String vwap, int trades, int volume, RT_Message m) {
        assertEquals(vwap, m.getField(10054));
        assertEquals(String.valueOf(trades), m.getField(10055));
        assertEquals(String.valueOf(volume), m.getField(10056));
    }

    @Test
    public void theDaysTradesAndEachPushedTradeMakeTheVwap() {
        // This interval covers all of 2026-12-11.
        RT_Message image = request("IBM-USA", false, "20261211000000", "20261212000000");
        // 2026-12-11 in trades.txt: 181x100 + 182x200 + 183x300 + 184x100 + 185x400 + 182.15x100 = 220015 for 1200;
        // the image's own trade (15:59:00, 182.15x100) is the history's last
        assertVwap("183.345833333", 6, 1200, image);
        assertVwap("183.276666667", 7, 1500, trade("IBM-USA", "160000000", "183.00", "300")); // (220015+54900)/1500
        assertVwap("183.420588235", 8, 1700, trade("IBM-USA", "161500250", "184.50", "200")); // (274915+36900)/1700
    }

    @Test
    public void tradesBeforeTheIntervalAreLeftOutAndOneAfterItEndsTheVwap() {
        // a new symbol with three trades before the request, which the time-sales service records from the pushes
        for (String t : List.of("093000000 340=50.00", "103000000 340=10.00", "110000000 340=20.00"))
            server.command("push FDS1 IVW-USA 1=T 603=1 343=100 341=20261211 342=" + t);
        request("IVW-USA", false, "20261211100000", "20261211150000");
        // A trade timed before the start adds nothing and carries no VWAP fields.
        assertFalse(trade("IVW-USA", "094500000", "50.00", "100").exists(10054));
        // The 09:30 trade lies before the 10:00 start and is left out.
        assertVwap("18.000000000", 3, 500, trade("IVW-USA", "120000000", "20.00", "300")); // (1000+2000+6000)/500
        // 15:00:00.000 is the end itself, outside [start, end).
        assertFalse(trade("IVW-USA", "150000000", "30.00", "100").exists(10054));
        // Once a trade at or past the end has come, even a trade timed inside the interval gets no
        // VWAP.
        assertFalse(trade("IVW-USA", "140000000", "20.00", "100").exists(10054));
    }

    @Test
    public void aSnapshotHasTheVwapOfTheTradesFromTheStartUpToTheEnd() {
        RT_Message image = request("IBM-USA", true, "20261211100000", "20261211150000");
        assertTrue(image.isClosed());
        // 10:00:00.000, 12:30:00.500 and 14:59:59.999 count; 09:30 and 15:00:00.000 do not
        assertVwap("182.833333333", 3, 600, image); // (182x200 + 183x300 + 184x100) / 600
    }
}
