// Stand-in for the real-time server's token service, which can't be had: written from what the client sends and
// reads (001_rt UnmanagedOTPConsumerConnection, ManagedOTPConsumerConnection, UnmanagedOAuthConsumerConnection,
// ManagedOAuthConsumerConnection, and the credentials that RT_IntervalVwapFilter sends).
package standin;

import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

/** GET /XMLTokenAuth: the caller's credentials (see userOf) give 200 with a TCP login token as raw body; else 401. */
final class XmlTokenAuth implements HttpHandler {
    private static final Pattern USERNAME = Pattern.compile("\"username\":\"([^\"]*)\""),
            EXP = Pattern.compile("\"exp\":(\\d{1,18})");
    private final RtServer server;

    XmlTokenAuth(RtServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String user = userOf(server, ex);
        if (user == null) {
            RtServer.log("XMLTokenAuth refused");
            Https.reply(ex, 401, null);
            return;
        }
        Https.reply(ex, 200, server.issueToken(user).getBytes(US_ASCII));
    }

    /**
     * The user[-serial] that the request's credentials belong to, or null: either "Authorization: Bearer <jwt>" whose
     * payload names a user of users.txt and whose exp has not passed, or an OTP session that the stand-in issued
     * (X-Fds-FdsSessionId with the X-Fds-Auth-Token issued with it) and that has not ended.
     */
    static String userOf(RtServer server, HttpExchange ex) {
        String auth = Https.header(ex, "Authorization");
        if (!auth.startsWith("Bearer ")) {
            return server.otp.sessionUser(Https.header(ex, "X-Fds-FdsSessionId"), Https.header(ex, "X-Fds-Auth-Token"));
        }
        String[] jwt = auth.substring(7).split("\\.");
        String payload;
        try {
            payload = jwt.length == 3 ? new String(Base64.getUrlDecoder().decode(jwt[1]), UTF_8) : "";
        } catch (IllegalArgumentException e) {
            return null;
        }
        Matcher user = USERNAME.matcher(payload), exp = EXP.matcher(payload);
        boolean live = exp.find() && Long.parseLong(exp.group(1)) > System.currentTimeMillis() / 1000;
        return live && user.find() && server.knows(user.group(1)) ? user.group(1) : null;
    }
}
