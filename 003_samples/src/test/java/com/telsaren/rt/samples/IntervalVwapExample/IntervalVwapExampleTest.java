package com.telsaren.rt.samples.IntervalVwapExample;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IntervalVwapExample's start options. No server runs here: the OAuth login fails, and main returns after it has read
 * the option files.
 */
public class IntervalVwapExampleTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final Logger logger = Logger.getLogger("IntervalVwapExample");
    private final List<String> logged = new ArrayList<>();
    /**
     * Listed when the test object is built, before main runs, so release deletes only the files
     * main adds.
     */
    private final List<String> files = Arrays.asList(new File(".").list());
    private final Handler handler = new Handler() {
        public void publish(LogRecord r) { logged.add(r.getMessage()); }
        public void flush() {}
        public void close() {}
    };

    private String file(String text) throws Exception {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /** main's new log file goes to the working directory: close and delete it, and give the loggers back. */
    @After
    public void release() {
        // Handlers are closed before removal, which frees main's log file for deletion below.
        // Parent handlers are switched back on so later tests log as before.
        for (Logger l : new Logger[] { logger, Logger.getLogger("com.telsaren.rt") }) {
            for (Handler h : l.getHandlers()) {
                h.close();
                l.removeHandler(h);
            }
            l.setUseParentHandlers(true);
        }
        // Only new files whose names start with the class's full name are deleted.
        for (File f : new File(".").listFiles((d, n) -> n.startsWith(IntervalVwapExample.class.getName()) && !files.contains(n)))
            f.delete();
    }

    /** -symbol takes a list separated by ',', as its help says: each file of it is read. */
    @Test
    public void symbolFilesSeparatedByCommas() throws Exception {
        // Port 1 on localhost makes the OAuth login fail, so main returns after reading the option
        // files. oauthPath points to a second file holding the JSON.
        String auth = file("connectionType=OAUTH\nhost=localhost\nport=1\nusername=alice-42\noauthPath="
                + file("{\"clientId\": \"ivwap-test\", \"username\": \"alice-42\"}") + "\n");
        String ibm = file("service=FDS1\nsymbol=IBM-USA\n");
        String aapl = file("service=FDS1\nsymbol=AAPL-USA\n");
        // The handler is added only after the files are written, so it sees main's messages alone.
        logger.addHandler(handler);
        IntervalVwapExample.main(new String[] { "-auth", auth, "-symbol", ibm + "," + aapl });
        // The newline after the path keeps one path that is a prefix of another from matching.
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("Parsed symbol configuration file:" + ibm + "\n")));
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("Parsed symbol configuration file:" + aapl + "\n")));
    }
}
