// Stand-in for the real-time server's one-time-password services, which can't be had: written from what the client
// sends and reads (001_rt ManagedOTPConsumerConnection and ConsumerConnection requestPasscode/getKeyAndCounter/
// generateOTP). It holds the OTP keys and counters (start state from otp.txt, then in memory), the OTP sessions and
// the passcodes, and the handlers of /otpv1, /fetchotpv1, /services/Passcode and /services/OtpKey.
package standin;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Otp {

    /** An OTP is accepted for the stored counter and the next LOOK_AHEAD ones (the client may have moved on alone). */
    static final int LOOK_AHEAD = 10;
    /** Seconds an OTP session lasts, sent as the cookie's Max-Age. */
    static final int SESSION_SECONDS = 43200;
    /** The token headers that etc/fdsrt.cfg names (OTP_INDIV_TOKEN_HEADER, OTP_MACHINE_TOKEN_HEADER). */
    static final String INDIV_TOKEN_HEADER = "X-Datadirect-Auth-Token", MACHINE_TOKEN_HEADER = "X-Fds-Auth-Token";
    /** The keyId column of an individual account. */
    static final String NONE = "none";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An OTP key (hex) and the next counter the server expects. */
    private record Account(String key, long counter) {
    }

    /** An OTP session: the token issued with it, its user and its end (epoch ms). */
    private record Session(String token, String user, long end) {
    }

    /** "user[-serial] keyId" (keyId "none" for an individual account) to its key and counter. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** user[-serial] to the passcode last "e-mailed" to it. */
    private final Map<String, String> passcodes = new ConcurrentHashMap<>();

    /** Reads otp.txt: lines of user[-serial], keyId or none, hex key, decimal counter. */
    Otp(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] t = line.trim().split("\\s+");
            if (!line.isBlank() && !t[0].startsWith("#")) {
                accounts.put(t[0] + " " + t[1], new Account(t[2], Long.parseLong(t[3])));
            }
        }
    }

    /** Uppercase hex of HMAC-SHA512(key, counter as 8 bytes big-endian), as the client computes it. */
    static String otp(String hexKey, long counter) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(hexKey), "HmacSHA512"));
        return HexFormat.of().withUpperCase().formatHex(mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array()));
    }

    /** True when otp matches the account's counter or one of the LOOK_AHEAD next; the counter then moves past it. */
    synchronized boolean check(String userSerial, String keyId, String otp) throws GeneralSecurityException {
        Account a = accounts.get(userSerial + " " + keyId);
        for (long c = a == null ? 0 : a.counter; a != null && c <= a.counter + LOOK_AHEAD; c++) {
            if (otp(a.key, c).equals(otp)) {
                accounts.put(userSerial + " " + keyId, new Account(a.key, c + 1));
                return true;
            }
        }
        return false;
    }

    /** A new session for userSerial; returns {session id, token}. */
    String[] newSession(String userSerial) {
        String id = new BigInteger(128, RANDOM).toString(16), token = new BigInteger(128, RANDOM).toString(16);
        sessions.put(id, new Session(token, userSerial, System.currentTimeMillis() + SESSION_SECONDS * 1000L));
        return new String[] {id, token};
    }

    /** The user of a live session issued with this id and token, or null. */
    String sessionUser(String id, String token) {
        Session s = sessions.get(id);
        return s != null && s.token.equals(token) && s.end > System.currentTimeMillis() ? s.user : null;
    }

    /** The value of a string member of the client's one-line JSON, "" when absent. */
    static String member(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String userSerial(String json) {
        String serial = member(json, "serial");
        return serial.isEmpty() ? member(json, "username") : member(json, "username") + "-" + serial;
    }

    /**
     * POST /otpv1 (individual account) and /fetchotpv1 (machine account, keyId in the JSON): a good OTP gives 200, the
     * cookie FdsSessionId with its Max-Age and the session's token in the token header; otherwise 401.
     */
    static final class Login implements HttpHandler {
        private final Otp otp;
        private final boolean machine;

        Login(Otp otp, boolean machine) {
            this.otp = otp;
            this.machine = machine;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String json = new String(ex.getRequestBody().readAllBytes(), UTF_8), user = userSerial(json);
            String keyId = machine ? member(json, "keyId") : NONE;
            boolean ok;
            try {
                ok = otp.check(user, keyId, member(json, "otp"));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                ok = false;
            }
            if (!ok) {
                RtServer.log("OTP refused for " + user + (machine ? " key " + keyId : ""));
                Https.reply(ex, 401, null);
                return;
            }
            String[] session = otp.newSession(user);
            ex.getResponseHeaders().add("Set-Cookie",
                    "FdsSessionId=" + session[0] + "; Max-Age=" + SESSION_SECONDS + "; Path=/");
            ex.getResponseHeaders().add(machine ? MACHINE_TOKEN_HEADER : INDIV_TOKEN_HEADER, session[1]);
            RtServer.log("OTP session for " + user + (machine ? " key " + keyId : ""));
            Https.reply(ex, 200, null);
        }
    }

    /** POST /services/Passcode: for a user of users.txt, prints the passcode that would be e-mailed; 404 otherwise. */
    static final class Passcode implements HttpHandler {
        private final RtServer server;
        private final Otp otp;

        Passcode(RtServer server, Otp otp) {
            this.server = server;
            this.otp = otp;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String json = new String(ex.getRequestBody().readAllBytes(), UTF_8), user = userSerial(json);
            if (!server.knows(user)) {
                RtServer.log("passcode refused for unknown " + user);
                Https.reply(ex, 404, null);
                return;
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            otp.passcodes.put(user, code);
            RtServer.log("passcode for " + user + " (app " + member(json, "appId") + "): " + code);
            Https.reply(ex, 200, null);
        }
    }

    /**
     * POST /services/OtpKey: the passcode last printed for the user gives a new individual key and counter,
     * {"key":"<hex>","counter":"<hex>"}, which /otpv1 then accepts; a wrong passcode gives 401.
     */
    static final class OtpKey implements HttpHandler {
        private final Otp otp;

        OtpKey(Otp otp) {
            this.otp = otp;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String json = new String(ex.getRequestBody().readAllBytes(), UTF_8), user = userSerial(json);
            if (!otp.passcodes.remove(user, member(json, "passcode"))) {
                RtServer.log("OTP key refused for " + user + ": wrong passcode");
                Https.reply(ex, 401, null);
                return;
            }
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            Account a = new Account(HexFormat.of().formatHex(key), RANDOM.nextInt(1000000));
            otp.accounts.put(user + " " + NONE, a);
            RtServer.log("new OTP key for " + user + ", counter " + a.counter);
            String body = "{\"key\":\"" + a.key + "\",\"counter\":\"" + Long.toHexString(a.counter) + "\"}";
            Https.reply(ex, 200, body.getBytes(UTF_8));
        }
    }
}
