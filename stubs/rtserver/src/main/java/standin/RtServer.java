// Stand-in for the real-time server, which can't be had: written from what the client sends and reads
// (001_rt ConsumerConnection, RT_Consumer, RT_Request, RT_Message, WorkstationConsumerConnection). This file holds
// the TCP side, the records and the commands. Answers come from the files in the data folder and from the requests.
package standin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpsServer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static standin.Wire.*;

public final class RtServer {

    /** The HTTPS host put in the greeting (fids 8998, 8999); stubs/hosts maps it to this machine. */
    static final String TOKEN_HOST = "localhost";
    private static final String USAGE = "usage: push <service> <key> <fid>=<value>... | down <service> | up <service>"
            + " | reconnect <seconds> | stale <service> <key> <reason> | terminate | quit";
    /** A word, or a word with a double-quoted part (fid="two words"). */
    private static final Pattern TOKEN = Pattern.compile("[^\\s\"]*\"[^\"]*\"|\\S+");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> passwords = new HashMap<>();
    /** "service key" to fields, from records.txt and push. */
    private final Map<String, Map<Integer, String>> records = new HashMap<>();
    /** "service key" of a level 2 book (a key that holds ":L2") to its orders by ORDER_CODE (520), in arrival order. */
    private final Map<String, Map<String, Map<Integer, String>>> books = new HashMap<>();
    private final Set<String> live = new LinkedHashSet<>();
    private final String defaultService;
    /** Tokens issued over HTTPS, to the user[-serial] they were issued for. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** OTP keys, counters, sessions and passcodes (otp.txt is the start state). */
    final Otp otp;
    /** The trades of the time-sales service (trades.txt is the start state; trades pushed on FDS1 are added). */
    final TimeSales timeSales;
    private final KeyPairGenerator dh;
    private final ServerSocket tcp;
    private final HttpsServer https;
    private final Thread acceptor;

    /** A client's subscription: replies go out with replyKey, pushes match service and storeKey. */
    private record Sub(String service, String storeKey, String replyKey) {
    }

    private RtServer(int tcpPort, int httpsPort, Path dataDir) throws Exception {
        for (String line : lines(dataDir.resolve("users.txt"))) {
            int colon = line.indexOf(':');
            passwords.put(line.substring(0, colon), line.substring(colon + 1));
        }
        for (String line : lines(dataDir.resolve("records.txt"))) {
            List<String> t = words(line);
            store(t.get(0), t.get(1), fields(t.subList(2, t.size())));
        }
        live.addAll(lines(dataDir.resolve("services.txt")));
        defaultService = live.iterator().next();
        otp = new Otp(dataDir.resolve("otp.txt"));
        timeSales = new TimeSales(this, dataDir.resolve("trades.txt"));
        dh = KeyPairGenerator.getInstance("DH");
        dh.initialize(2048);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), tcpPort));
        https = Https.start(this, httpsPort);
        acceptor = new Thread(this::accept, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on TCP " + tcpPort + " and HTTPS " + httpsPort + ", data " + dataDir);
    }

    /** Starts the server: users.txt, records.txt, services.txt, otp.txt and trades.txt are read from dataDir. */
    public static RtServer start(int tcpPort, int httpsPort, Path dataDir) throws Exception {
        return new RtServer(tcpPort, httpsPort, dataDir);
    }

    public void stop() {
        try {
            tcp.close();
            acceptor.join(2000); // the port is free only once the accepting thread has left accept()
        } catch (IOException | InterruptedException e) {
            log("close: " + e);
        }
        https.stop(0);
        for (Conn c : conns) {
            c.close();
        }
        log("stopped");
    }

    public static void main(String[] args) throws Exception {
        RtServer server = start(Integer.getInteger("standin.port", 6681), Integer.getInteger("standin.httpsPort", 443),
                Path.of(System.getProperty("standin.data", "stubs/rtserver/data")));
        log(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.command(line);
            if (line.trim().equals("quit")) {
                return;
            }
        }
        Thread.sleep(Long.MAX_VALUE); // no more commands: serve until killed
    }

    /** True when users.txt holds user[-serial] with this password. */
    boolean checkPassword(String userSerial, String password) {
        return password.equals(passwords.get(userSerial));
    }

    /** True when users.txt holds user[-serial]. */
    boolean knows(String userSerial) {
        return passwords.containsKey(userSerial);
    }

    /** A fresh token for the TCP login of user[-serial]. */
    String issueToken(String userSerial) {
        String token = new BigInteger(128, RANDOM).toString(16);
        tokens.put(token, userSerial);
        log("token issued to " + userSerial);
        return token;
    }

    static void log(String text) {
        System.out.println("rtserver: " + text);
    }

    /** Runs one command, as typed on stdin; it applies to every logged-in connection. */
    public void command(String line) {
        List<String> t = words(line);
        try {
            switch (t.isEmpty() ? "" : t.get(0)) {
                case "push" -> push(t.get(1), t.get(2), fields(t.subList(3, t.size())));
                case "down" -> {
                    synchronized (this) {
                        live.remove(t.get(1));
                        for (Conn c : conns) {
                            c.subs.values().removeIf(s -> s.service.equals(t.get(1)));
                        }
                    }
                    broadcast('R', new Msg(0, 0, "SERVICE_DISCONNECT").field(9000, t.get(1)));
                }
                case "up" -> {
                    synchronized (this) {
                        live.add(t.get(1));
                    }
                    broadcast('R', new Msg(0, 0, "SERVICE_ENABLE").field(9000, t.get(1)));
                }
                case "reconnect" -> broadcast('C', new Msg(0, ERROR, "RECONNECT").error(Integer.parseInt(t.get(1)), ""));
                case "terminate" -> broadcast('R', new Msg(0, 0, "TERMINATE"));
                case "stale" -> stale(t.get(1), t.get(2), line.trim().split("\\s+", 4)[3]);
                case "quit" -> stop();
                default -> log(USAGE);
            }
        } catch (RuntimeException e) {
            log(e + "; " + USAGE);
        }
    }

    private synchronized void push(String service, String key, Map<Integer, String> update) {
        store(service, key, update);
        forSubs(service, key, (c, tag, s) -> c.send('R', new Msg(tag, 0, s.replyKey).fields(update)));
        log("pushed " + service + " " + key + " fids " + update.keySet());
        if (service.equals("FDS1")) {
            timeSales.pushed(key, update);
        }
    }

    /** A record's fields are replaced; a book's order (520) is deleted by 1=D, else added or its fields replaced. */
    private void store(String service, String key, Map<Integer, String> update) {
        if (!key.toUpperCase().contains(":L2")) {
            records.computeIfAbsent(service + " " + key, k -> new LinkedHashMap<>()).putAll(update);
            return;
        }
        Map<String, Map<Integer, String>> book = books.computeIfAbsent(service + " " + key, k -> new LinkedHashMap<>());
        String code = update.get(520);
        if ("D".equals(update.get(1))) {
            book.remove(code);
        } else if (code != null) {
            book.computeIfAbsent(code, k -> new LinkedHashMap<>()).putAll(update);
        }
    }

    private synchronized void stale(String service, String key, String reason) {
        forSubs(service, key, (c, tag, s) -> {
            Msg m = new Msg(tag, STALE, s.replyKey);
            m.stale = reason;
            c.send('R', m);
        });
        log("stale " + service + " " + key + ": " + reason);
    }

    private interface SubAction {
        void run(Conn c, int tag, Sub s) throws IOException;
    }

    private void forSubs(String service, String storeKey, SubAction action) {
        for (Conn c : conns) {
            c.subs.forEach((tag, s) -> {
                if (s.service.equals(service) && s.storeKey.equals(storeKey)) {
                    c.trySend(() -> action.run(c, tag, s));
                }
            });
        }
    }

    private void broadcast(int type, Msg m) {
        for (Conn c : conns) {
            c.trySend(() -> c.send(type, m));
        }
        log("sent '" + (char) type + "' " + m.key + " to " + conns.size() + " connection(s)");
    }

    /** Answers a WATCH, SNAP or CANCEL from a logged-in connection. */
    private synchronized void request(Conn c, Req r) throws IOException {
        log(c.user + " " + (r.type() == CANCEL ? "CANCEL" : r.type() == SNAP ? "SNAP" : "WATCH") + " tag " + r.tag()
                + " " + r.service() + " " + r.key() + (r.options().isEmpty() ? "" : " [" + r.options() + "]"));
        if (r.type() == CANCEL) {
            c.subs.remove(r.tag());
            c.send('R', new Msg(r.tag(), CLOSED, ""));
            return;
        }
        String storeKey = r.key(), replyKey = r.key();
        if (r.service().equals("FDS_FDP")) {
            // key = function, options symbol=S&...: the record and the reply key are FUNCTION|S. The client merges
            // replies with the same service and key into one stream, so S alone would mix one symbol's tables.
            replyKey = storeKey = r.key() + "|" + option(r.options(), "symbol");
        }
        Map<Integer, String> fields = records.get(r.service() + " " + storeKey);
        // a book: its first order is the image, each further order an update (an empty book: an image of no order)
        Map<String, Map<Integer, String>> book = books.get(r.service() + " " + storeKey);
        List<Map<Integer, String>> orders = book == null ? List.of() : new ArrayList<>(book.values());
        if (book != null) {
            fields = orders.isEmpty() ? Map.of() : orders.remove(0);
        }
        if (r.service().equals("FDS_REGDEV")) {
            // the key is the user[-serial] of the connection (without the serial for OAuth logins)
            boolean ok = r.key().equals(c.user) || r.key().equals(c.user.split("-")[0]);
            fields = ok ? Map.of(9221, "1") : Map.of(9221, "0", 2029, "User not logged in");
        } else if (r.service().equals("FDS_PERM")) {
            fields = Map.of(9221, "1");
        }
        if (fields == null || !live.contains(r.service())) {
            c.send('R', new Msg(r.tag(), ERROR | CLOSED, r.key()).error(-2, "Not found"));
            return;
        }
        c.send('R', new Msg(r.tag(), r.type() == WATCH ? COMPLETE | INITIAL : CLOSED | COMPLETE | INITIAL, replyKey)
                .fields(fields));
        if (r.type() == WATCH) {
            for (Map<Integer, String> order : orders) {
                c.send('R', new Msg(r.tag(), 0, replyKey).fields(order));
            }
            c.subs.put(r.tag(), new Sub(r.service(), storeKey, replyKey));
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Thread t = new Thread(new Conn(tcp.accept()), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!tcp.isClosed()) {
                    log("accept: " + e);
                }
            }
        }
    }

    /** One client connection: greeting, login, then requests until the client closes. */
    private final class Conn implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        /** This connection's DH key and salt, for the workstation login check. */
        final KeyPair dhKeys = dh.generateKeyPair();
        final byte[] salt = new byte[32];
        final Map<Integer, Sub> subs = new ConcurrentHashMap<>();
        String user = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new BufferedOutputStream(socket.getOutputStream());
            RANDOM.nextBytes(salt);
        }

        @Override
        public void run() {
            String peer = socket.getRemoteSocketAddress().toString();
            log("connect from " + peer);
            try {
                send('R', greeting());
                DataInputStream in = new DataInputStream(new PacketIn(socket.getInputStream()));
                if (!login(read(in))) {
                    return;
                }
                while (true) {
                    In m = read(in);
                    if (m.type() == 'Q') {
                        request(this, readQ(m.body()));
                    } else if (m.type() == 'V') {
                        for (Req r : readV(m.body())) {
                            request(this, r);
                        }
                    } else if (m.type() == 'C' && readKey(m.body()).equals("KA_REQ")) {
                        send('C', new Msg(0, 0, "KA_RESP"));
                    }
                }
            } catch (EOFException | SocketException e) {
                // the client closed the connection
            } catch (Exception e) {
                log(peer + ": " + e);
            } finally {
                conns.remove(this);
                close();
                log("disconnect " + peer + " " + user);
            }
        }

        /** key = DH y, perms = p, 8998 = 8999 = token host, 9008 = g plus one byte the client drops, 9009 = salt. */
        private Msg greeting() {
            DHPublicKey pub = (DHPublicKey) dhKeys.getPublic();
            Msg m = new Msg(0, PERMS, pub.getY().toString(16));
            m.perms = pub.getParams().getP().toString(16);
            return m.field(8998, TOKEN_HOST).field(8999, TOKEN_HOST)
                    .field(9008, pub.getParams().getG().toString(16) + "\0").field(9009, salt);
        }

        /** Exactly one reply: CONNECTED with the live services, or -64 and close. */
        private boolean login(In m) throws IOException, InterruptedException {
            Req r = m.type() == 'Q' ? readQ(m.body()) : null;
            // a non-empty key is a workstation (DH) login; otherwise the token must be one issued over HTTPS
            String u = r == null || r.type() != LOGIN ? null
                    : r.key().isEmpty() ? tokens.get(new String(r.token(), ISO_8859_1)) : workstationUser(r);
            if (u == null) {
                log("login refused");
                send('R', new Msg(0, ERROR | CLOSED, "LOGIN").error(-64, "Invalid credentials"));
                return false;
            }
            user = u;
            Msg ok = new Msg(0, 0, "CONNECTED");
            synchronized (RtServer.this) {
                live.forEach(s -> ok.field(9000, s));
            }
            send('R', ok.field(9010, defaultService));
            log("login ok: " + user);
            Thread.sleep(100); // the client may not see bytes that arrive in the same read as this reply
            conns.add(this);
            return true;
        }

        /**
         * The user[-serial] of a workstation login whose password users.txt holds, or null. The AES key is the first 16
         * bytes of the DH secret of our key and the client's y (the LOGIN key, hex), the IV is salt[salt[0]&15..+16];
         * the token decrypts to user[-serial]:password, NUL, u32 unix seconds, then padding.
         */
        private String workstationUser(Req r) {
            try {
                DHParameterSpec params = ((DHPublicKey) dhKeys.getPublic()).getParams();
                KeyAgreement agree = KeyAgreement.getInstance("DH");
                agree.init(dhKeys.getPrivate());
                agree.doPhase(KeyFactory.getInstance("DH").generatePublic(
                        new DHPublicKeySpec(new BigInteger(r.key(), 16), params.getP(), params.getG())), true);
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(agree.generateSecret(), 0, 16, "AES"),
                        new IvParameterSpec(salt, salt[0] & 15, 16));
                byte[] plain = aes.doFinal(r.token());
                int nul = 0;
                while (plain[nul] != 0) {
                    nul++;
                }
                String text = new String(plain, 0, nul, ISO_8859_1);
                long sent = ByteBuffer.wrap(plain, nul + 1, 4).getInt() & 0xFFFFFFFFL;
                int colon = text.indexOf(':');
                boolean fresh = Math.abs(System.currentTimeMillis() / 1000 - sent) < 300;
                return colon > 0 && fresh && checkPassword(text.substring(0, colon), text.substring(colon + 1))
                        ? text.substring(0, colon) : null;
            } catch (GeneralSecurityException | RuntimeException e) {
                log("workstation login: " + e);
                return null;
            }
        }

        synchronized void send(int type, Msg m) throws IOException {
            Wire.write(out, m.frame(type));
        }

        interface Send {
            void run() throws IOException;
        }

        void trySend(Send send) {
            try {
                send.run();
            } catch (IOException e) {
                log("send to " + user + ": " + e);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                log("close: " + e);
            }
        }
    }

    /** The non-blank lines of a data file that are not # comments, trimmed. */
    private static List<String> lines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static List<String> words(String line) {
        List<String> t = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(line); m.find(); ) {
            t.add(m.group());
        }
        return t;
    }

    /** fid=value words; a value in double quotes may hold spaces. */
    private static Map<Integer, String> fields(List<String> words) {
        Map<Integer, String> fields = new LinkedHashMap<>();
        for (String w : words) {
            String value = w.substring(w.indexOf('=') + 1);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            fields.put(Integer.parseInt(w.substring(0, w.indexOf('='))), value);
        }
        return fields;
    }

    /** The value of name in an a=1&b=2 options string, "" when absent. */
    private static String option(String options, String name) {
        for (String pair : options.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }
}
