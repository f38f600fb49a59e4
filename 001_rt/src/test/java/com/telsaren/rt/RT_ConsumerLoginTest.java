/*
 * Logs an RT_Consumer in to the StandIn server on localhost:6681 in every supported way: managed
 * OTP for individual and machine accounts, unmanaged OTP with a token and session, OAuth access
 * tokens, the confidential-client flow, the workstation connection, passcode bootstrap, and
 * sign-in through an HTTP proxy. Several of these ways are also tried with a bad credential. One
 * server serves the whole class. alice-42's counter and session files sit in a class-wide folder,
 * so each OTP a test spends leaves her counter where the server expects it for the next test. Most
 * tests go through connects(), which always disconnects, even after a failed check.
 */
package com.telsaren.rt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.security.auth.login.LoginException;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import com.telsaren.sdk.utils.authentication.ConfidentialClient;


/** L3-L9: every login kind against the stand-in, and each kind's refusal of a bad credential. */
public class RT_ConsumerLoginTest {

    /** The OTP keys of stubs/rtserver/data/otp.txt: alice-42's individual account (counter 0), feedbot-7's FEEDKEY1. */
    static final String ALICE_KEY = "9a75eac44a1c5fc115930921ddefb75c1ee6ca21bef93ab2aef660401bbc0908",
            FEEDBOT_KEY = "851648d40e05a1663a29e0fc099b740069d7e8050202fa85edd43926864bcc51";

    /**
     * Applied once around the whole class, so one server, and whatever it records (such as the OTP
     * counter it expects for alice-42), persists from test to test.
     */
    @ClassRule
    public static final StandIn server = new StandIn();
    /** alice-42's counter and session files, shared by the tests so that her counter stays in step with the server. */
    @ClassRule
    public static final TemporaryFolder otpDir = new TemporaryFolder();
    /**
     * A fresh folder for each test holds the machine-account counter files, the credentials files
     * and the proxy's config and log, so no test sees another test's files.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /** A managed OTP consumer of alice-42's individual account: counter file alice-42.data in otpDir. */
    private static RT_Consumer alice() {
        String dir = otpDir.getRoot().getPath();
        // The key and the counter "0" are passed on every call, yet the tests expect the counter
        // in alice-42.data to keep rising, and the bootstrap test's written counter to be used.
        // Once the file is present, it is what the consumer follows.
        return new RT_Consumer("localhost:6681", "alice-42", "alice-42", ALICE_KEY, "0", dir, false, false);
    }

    private static Path otpFile(String name) {
        return otpDir.getRoot().toPath().resolve(name);
    }

    /** Connects, checks the CONNECTED reply's services, disconnects. */
    private static void connects(RT_Consumer consumer) throws Exception {
        try {
            consumer.connect();
            assertTrue(consumer.isConnected());
            // getServices() returns an array and is wrapped in a list to test membership. FDS1 is
            // the service every request in these tests uses.
            assertTrue(List.of(consumer.getServices()).contains("FDS1"));
        } finally {
            // Disconnecting in finally keeps a failed assertion from leaving a session open on the
            // shared server.
            consumer.disconnect();
        }
    }

    @Test
    public void managedOtpIndividualAccountLogsInWithAnOtpThenWithTheSavedSession() throws Exception {
        // Removing a session saved by an earlier test forces this login to spend a fresh OTP.
        Files.deleteIfExists(otpFile("alice-42-Session.data"));
        RT_Consumer consumer = alice();
        // The second line of the file is the counter; the first line is the key, as the bootstrap
        // test writes them.
        long counter = Long.parseLong(Files.readAllLines(otpFile("alice-42.data")).get(1));
        connects(consumer);
        // One OTP login advances the saved counter by exactly one: if the file held 4, it now
        // holds 5.
        assertEquals(String.valueOf(counter + 1), Files.readAllLines(otpFile("alice-42.data")).get(1));
        // The session file has three lines; aliceSession() callers use the first two as the token
        // and the session id.
        assertEquals(3, Files.readAllLines(otpFile("alice-42-Session.data")).size());
        connects(alice()); // the session file serves: no new OTP is used
        // The counter is unchanged at counter + 1, which shows that the second login spent no OTP.
        assertEquals(String.valueOf(counter + 1), Files.readAllLines(otpFile("alice-42.data")).get(1));
    }

    @Test
    public void managedOtpMachineAccountLogsIn() throws Exception {
        String dir = tmp.getRoot().getPath();
        connects(new RT_Consumer("localhost:6681", "feedbot-7", "FEEDKEY1", FEEDBOT_KEY, "100", dir, false));
        // The file is named after the key id FEEDKEY1, not the user, and holds the key and then
        // the counter. Starting from "100", one login leaves 101.
        assertEquals(List.of(FEEDBOT_KEY, "101"), Files.readAllLines(tmp.getRoot().toPath().resolve("FEEDKEY1.data")));
    }

    @Test
    public void managedOtpWithAWrongKeyIsRefused() throws Exception {
        // Turning every 8 into 9 keeps the key's length and hex form, so only its value is wrong.
        String wrongKey = FEEDBOT_KEY.replace('8', '9');
        RT_Consumer consumer = new RT_Consumer("localhost:6681", "feedbot-7", "FEEDKEY1", wrongKey, "100",
                tmp.getRoot().getPath(), false, true);
        // The bound method reference builds nothing new; connect() itself must throw after using
        // up its tries, and the counter file records them.
        assertThrows(LoginException.class, consumer::connect);
        // five tries, each with the next counter, all refused
        assertEquals("105", Files.readAllLines(tmp.getRoot().toPath().resolve("FEEDKEY1.data")).get(1));
    }

    /** The token and session id of a live OTP session of alice-42, as the managed login saves them. */
    private static List<String> aliceSession() throws Exception {
        // A managed login rewrites the session file, so each caller gets a token and session the
        // server currently knows, and alice-42's counter may advance.
        connects(alice());
        return Files.readAllLines(otpFile("alice-42-Session.data"));
    }

    @Test
    public void unmanagedOtpLogsInWithATokenAndSession() throws Exception {
        List<String> session = aliceSession();
        // The single-string form carries user@host:port. The token and session id are the first
        // and second lines of the saved session.
        connects(new RT_Consumer("alice-42@localhost:6681", session.get(0), session.get(1)));
    }

    @Test
    public void unmanagedOtpRefusesAnUnknownSessionUntilItIsRenewed() throws Exception {
        List<String> session = aliceSession();
        // The six-argument form takes the user, an empty second argument, the host, the port, a
        // token and a session id; this pair was never issued by the server.
        RT_Consumer consumer = new RT_Consumer("alice-42", "", "localhost", 6681, "old-token", "old-session");
        assertThrows(LoginException.class, consumer::connect);
        // renewOTPSession swaps the live pair into the same consumer, and its next connect
        // succeeds without building a new consumer.
        consumer.renewOTPSession(session.get(0), session.get(1));
        connects(consumer);
    }

    /** A credentials file of the sign-in client naming user. */
    private String credentials(String user) throws Exception {
        File file = tmp.newFile();
        // The user is spliced into the JSON unescaped, so it must contain no quote or backslash.
        Files.writeString(file.toPath(), "{\"clientId\": \"test-client\", \"username\": \"" + user + "\"}");
        return file.getPath();
    }

    @Test
    public void oauthAccessTokenLogsIn() throws Exception {
        // ConfidentialClient fetches the access token before the consumer exists; the
        // three-argument constructor then logs in with that token alone.
        connects(new RT_Consumer(new ConfidentialClient(credentials("alice-42")).getAccessToken(), "localhost", 6681));
    }

    /** An unsigned access token with that payload. */
    private static String accessToken(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The token has three dot-separated parts, as in a JWT: unpadded base64url of the header,
        // unpadded base64url of the payload, and the fixed text x as the signature.
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(UTF_8)) + ".x";
    }

    @Test
    public void oauthAccessTokenWithMoreFieldsAfterTheUsernameLogsInAsThatUser() throws Exception {
        // exp is in epoch seconds, an hour ahead, so the token is still valid when connect runs.
        long exp = System.currentTimeMillis() / 1000 + 3600;
        RT_Consumer consumer = new RT_Consumer(accessToken("{\"username\":\"alice-42\",\"scope\":\"rt\",\"iss\":\"test\",\"exp\":"
                + exp + "}"), "localhost", 6681);
        // The connection info names the user alice, not alice-42, followed by @host:port. The
        // scope, iss and exp fields after the username do not change it.
        assertEquals("alice@localhost:6681", consumer.getConnectionInfo());
        connects(consumer);
    }

    @Test
    public void oauthExpiredAccessTokenIsRefused() throws Exception {
        String token = accessToken("{\"username\":\"alice-42\",\"exp\":1700000000}");
        // A bound method reference evaluates its receiver at once, so the constructor runs outside
        // assertThrows and must accept the token; only connect() may throw.
        assertThrows(LoginException.class, new RT_Consumer(token, "localhost", 6681)::connect);
    }

    @Test
    public void confidentialClientLogsIn() throws Exception {
        // Only the user and the credentials path are given here; the consumer obtains its token
        // itself through the CONFIDENTIAL_CLIENT flow.
        connects(new RT_Consumer("alice-42", credentials("alice-42"), "localhost", 6681,
                RT_Consumer.OAuth2Flow.CONFIDENTIAL_CLIENT));
    }

    @Test
    public void confidentialClientOfAnUnknownUserIsRefused() throws Exception {
        RT_Consumer consumer = new RT_Consumer("mallory-1", credentials("mallory-1"), "localhost", 6681,
                RT_Consumer.OAuth2Flow.CONFIDENTIAL_CLIENT);
        // The credentials file is well formed; the refusal comes at connect, for a user the server
        // does not know.
        assertThrows(LoginException.class, consumer::connect);
    }

    /** A workstation connection on a plain host:port: resolve() would look for the Windows workstation's port. */
    private static ConsumerConnection workstation(String uri) {
        // getInstance parses user:password@host:port into the single entry of the list; the
        // Properties are empty.
        return new WorkstationConsumerConnection(List.of(ConsumerConnection.ConnectionInfo.getInstance(uri)),
                new Properties());
    }

    @Test
    public void workstationLogsInWithTheDhAesToken() throws Exception {
        ConsumerConnection connection = workstation("alice-42:secret@localhost:6681");
        try {
            // open(false) returns a result whose key is the server's reply word; CONNECTED means
            // the login was accepted.
            assertEquals("CONNECTED", connection.open(false).getKey());
        } finally {
            connection.close();
        }
    }

    @Test
    public void workstationWithAWrongPasswordIsRefused() {
        // A wrong password makes open() throw, instead of returning a reply other than CONNECTED.
        assertThrows(LoginException.class, () -> workstation("alice-42:wrong@localhost:6681").open(false));
    }

    /** Runs call while capturing the console, and returns the passcode that the stand-in printed for user and app. */
    private static String passcodeSent(String user, String app, ThrowingRunnable call) throws Throwable {
        // The real console is kept both to echo lines to and to restore afterwards.
        PrintStream console = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Only println(String) is overridden. Such lines are shown on the real console and copied
        // into seen, while any other print call goes to the null stream. The passcode must
        // therefore be printed that way, in this JVM.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                console.println(line);
                seen.writeBytes((line + "\n").getBytes(UTF_8));
            }
        });
        try {
            call.run();
        } finally {
            // Restoring in finally keeps a failing call from leaving System.out captured for later
            // tests.
            System.setOut(console);
        }
        // user and app enter the pattern unquoted; the hyphen in alice-42 is literal outside a
        // character class. A line "passcode for alice-42 (app QuoteApp): 123456" yields 123456.
        Matcher m = Pattern.compile("passcode for " + user + " \\(app " + app + "\\): (\\d+)")
                .matcher(seen.toString(UTF_8));
        // find() takes the first matching line if the call printed several.
        assertTrue("passcode printed for " + user + " and app " + app, m.find());
        return m.group(1);
    }

    @Test
    public void bootstrapTradesTheMailedPasscodeForAKeyAndCounterThatLogIn() throws Throwable {
        File cfg = tmp.newFile("fdsrt.cfg"); // the settings it leaves out get the defaults
        // Only DEFAULT_OTP_APP_ID is set, to ConfigApp, and the first passcode request must name
        // that app.
        Files.writeString(cfg.toPath(), "DEFAULT_OTP_APP_ID=\"ConfigApp\"\n");
        // This consumer is used only for bootstrap calls and never connects.
        RT_Consumer bootstrap = new RT_Consumer("");
        bootstrap.loadConfig(cfg.getPath());
        // This passcode only proves that loadConfig took effect, and is discarded. requestPasscode
        // takes "alice" and "42" apart, yet the server prints them joined as alice-42.
        passcodeSent("alice-42", "ConfigApp", () -> bootstrap.requestPasscode("alice", "42"));
        // setOtpAppId overrides the configured app for the requests that follow.
        bootstrap.setOtpAppId("QuoteApp");
        String passcode = passcodeSent("alice-42", "QuoteApp", () -> bootstrap.requestPasscode("alice", "42"));
        // A wrong passcode is reported as IOException, not LoginException, and the right passcode
        // still works afterwards.
        assertThrows(IOException.class, () -> bootstrap.getKeyAndCounter("alice", "42", "x" + passcode));
        RT_Consumer.KeyCounter kc = bootstrap.getKeyAndCounter("alice", "42", passcode);
        // written where alice's managed OTP logins read it, as BootstrapUtility writes it
        Files.writeString(otpFile("alice-42.data"), kc.key + "\n" + kc.counter + "\n");
        // Dropping the saved session forces an OTP login with the new key.
        Files.deleteIfExists(otpFile("alice-42-Session.data"));
        connects(alice());
        // The managed login used the bootstrapped key and counter, and advanced only the counter,
        // by one.
        assertEquals(List.of(kc.key, String.valueOf(Long.parseLong(kc.counter) + 1)),
                Files.readAllLines(otpFile("alice-42.data")));
    }

    private static boolean listens(int port) {
        // Any IOException, a refused connection included, counts as nothing listening yet.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void authCallsGoThroughTheHttpProxy() throws Exception {
        // When no PATH entry, split on colons, holds an executable tinyproxy, the test is skipped
        // rather than failed.
        Assume.assumeTrue("tinyproxy is installed",
                Stream.of(System.getenv("PATH").split(":")).anyMatch(d -> new File(d, "tinyproxy").canExecute()));
        int port;
        // Binding port 0 lets the system pick a free loopback port. The socket is closed at once
        // so that tinyproxy can bind the port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path conf = tmp.newFile("tinyproxy.conf").toPath(), log = tmp.getRoot().toPath().resolve("tinyproxy.log");
        Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nTimeout 30\nLogLevel Connect\n"
                + "LogFile \"" + log + "\"\n");
        // -d keeps tinyproxy in the foreground, so this Process is the server itself and destroy()
        // stops it.
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString())
                .redirectErrorStream(true).redirectOutput(tmp.newFile("tinyproxy.out")).start();
        try {
            // Polls every 50 ms; the assertion fails the test once 10 s have passed with the port
            // still closed.
            for (long end = System.currentTimeMillis() + 10000; !listens(port); Thread.sleep(50))
                assertTrue("tinyproxy listens", System.currentTimeMillis() < end);
            RT_Consumer consumer = new RT_Consumer("alice-42", credentials("alice-42"), "localhost", 6681,
                    RT_Consumer.OAuth2Flow.CONFIDENTIAL_CLIENT);
            assertTrue(consumer.setHttpProxy("127.0.0.1:" + port));
            connects(consumer);
            // The log shows a CONNECT tunnel to localhost:443, so the consumer's sign-in traffic
            // went through the proxy.
            assertTrue(Files.readString(log).contains("CONNECT localhost:443"));
        } finally {
            proxy.destroy();
            // Waiting for the exit means the process is gone before the temporary folder is
            // deleted.
            proxy.waitFor();
        }
    }
}
