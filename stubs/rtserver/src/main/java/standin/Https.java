// Stand-in for the real-time server, which can't be had: written from what the client sends and reads
// (001_rt BasicAuthConsumerConnection and the other connection kinds). This file holds the HTTPS side.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import static java.nio.charset.StandardCharsets.US_ASCII;

final class Https {

    /** Made by make-certs.sh; the path is relative to the working directory, the repository root. */
    static final Path KEYSTORE = Path.of("stubs/rtserver/keystore.p12");
    private static final char[] PASSWORD = "changeit".toCharArray();

    private Https() {
    }

    /** The paths served and their handlers. Each endpoint is a class of its own. */
    static Map<String, HttpHandler> routes(RtServer server) {
        Map<String, HttpHandler> routes = new LinkedHashMap<>();
        routes.put("/DataFeedTokenAuth/getToken", new GetToken(server));
        routes.put("/XMLTokenAuth", new XmlTokenAuth(server));
        routes.put("/otpv1", new Otp.Login(server.otp, false));
        routes.put("/fetchotpv1", new Otp.Login(server.otp, true));
        routes.put("/services/Passcode", new Otp.Passcode(server, server.otp));
        routes.put("/services/OtpKey", new Otp.OtpKey(server.otp));
        routes.put("/services/TS/vwap_time", server.timeSales);
        return routes;
    }

    static HttpsServer start(RtServer server, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        routes(server).forEach(https::createContext);
        https.start();
        return https;
    }

    /** Sends the status and the body (none if null), and ends the exchange. */
    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** GET /DataFeedTokenAuth/getToken: X-Fds-Username/Serial/Password as in users.txt give 200 with the token as raw body. */
    static final class GetToken implements HttpHandler {
        private final RtServer server;

        GetToken(RtServer server) {
            this.server = server;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String user = header(ex, "X-Fds-Username"), serial = header(ex, "X-Fds-Serial");
            String userSerial = serial.isEmpty() ? user : user + "-" + serial;
            if (!server.checkPassword(userSerial, header(ex, "X-Fds-Password"))) {
                RtServer.log("getToken refused for " + userSerial);
                reply(ex, 401, null);
                return;
            }
            reply(ex, 200, server.issueToken(userSerial).getBytes(US_ASCII));
        }
    }

    /** A request header, "" when absent. */
    static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }
}
