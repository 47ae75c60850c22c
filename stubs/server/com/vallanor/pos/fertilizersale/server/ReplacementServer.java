/*
 * A replacement server standing in for the fertilizer management server (tests only): HTTPS on
 * 127.0.0.1:8089 (key and certificate in stubs/server/server_tls.p12, which this process trusts) answering the app's XML posts from in-memory state loaded from the plain seed
 * stubs/server/seed.txt, an FTP server on 127.0.0.1:21 serving the update files the app asks for,
 * and an SMTP server on 127.0.0.1:3025 receiving the app's mail.
 *
 * Adding an endpoint: a new file in this package with "static void register()" that puts its
 * routes into ROUTES (key: the path after "/services/pos/" without ".xml" or "/xml") and its
 * requestMfmsData entities into ENTITIES, plus one line in ENDPOINT_FILES below.
 */
package com.vallanor.pos.fertilizersale.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ReplacementServer {
    public static final int PORT = 8089;
    /** The base the app is given (string resource server_url) and the webServiceURL the answers carry. */
    public static final String SERVICE_URL = "127.0.0.1:" + PORT + "/mFMS2.0";
    public static final String HOST = "127.0.0.1";
    public static final int FTP_PORT = 21;
    public static final int SMTP_PORT = 3025;

    public static final Map<String, Endpoint> ROUTES = new ConcurrentHashMap<>();
    public static final Map<String, Endpoint> ENTITIES = new ConcurrentHashMap<>();

    private static final Runnable[] ENDPOINT_FILES = {
            RegistrationEndpoints::register,
            LoginEndpoints::register,
            AccountEndpoints::register,
            MasterDataEndpoints::register,
            BuyerEndpoints::register,
            StockEndpoints::register,
            SaleEndpoints::register,
            ReportEndpoints::register,
    };

    private static final Object LOCK = new Object();
    private static volatile State state;
    private static boolean started;
    private static GreenMail greenMail;

    static {
        ROUTES.put("requestMfmsData", ReplacementServer::requestMfmsData);
        for (Runnable file : ENDPOINT_FILES) file.run();
    }

    private ReplacementServer() {
    }

    /** Loads the seed and starts HTTPS, FTP and SMTP; a second call does nothing. */
    public static synchronized void start() {
        if (started) return;
        try {
            reset();
            SSLContext tls = tlsContext();
            HttpsServer http = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(tls));
            http.createContext("/", ReplacementServer::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            // The default SSL context and HttpsURLConnection factory are replaced for the whole
            // process. Every HTTPS client in it then trusts only this keystore's certificate, not
            // just the calls made to this server.
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            startFtp();
            greenMail = new GreenMail(new ServerSetup(SMTP_PORT, HOST, ServerSetup.PROTOCOL_SMTP));
            // SMTP accepts mail without any login.
            greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
            greenMail.start();
            started = true;
            System.out.println("[replacement server] https://" + SERVICE_URL + ", ftp://" + HOST + ":" + FTP_PORT
                    + ", smtp " + HOST + ":" + SMTP_PORT);
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    /** Reloads the state from the seed; clears received mail and the OTP log. */
    public static synchronized void reset() {
        synchronized (LOCK) {
            try {
                state = State.load(seedFile());
                if (greenMail != null) greenMail.purgeEmailFromAllMailboxes();
            } catch (Exception e) {
                throw new IllegalStateException("replacement server could not load its seed", e);
            }
        }
    }

    public static State state() {
        return state;
    }

    public static MimeMessage[] receivedMail() {
        return greenMail == null ? new MimeMessage[0] : greenMail.getReceivedMessages();
    }

    private static Path seedFile() {
        for (Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path seed = dir.resolve("stubs/server/seed.txt");
            if (Files.isRegularFile(seed)) return seed;
        }
        throw new IllegalStateException("stubs/server/seed.txt not found from " + System.getProperty("user.dir"));
    }

    /** The server's key and its self-signed certificate for 127.0.0.1, made with keytool; the app's process trusts
     *  that certificate, as a device trusts the authority that signs the real server's. */
    private static SSLContext tlsContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(seedFile().resolveSibling("server_tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    private static void startFtp() throws Exception {
        Path home = Files.createTempDirectory("replacement-ftp");
        home.toFile().deleteOnExit();
        for (String name : state.ftpFiles) {
            // Every update file holds the same single line of text, whatever name the app asks
            // for.
            Path file = Files.write(home.resolve(name), "stand-in update file, not a signed package\n".getBytes(StandardCharsets.UTF_8));
            file.toFile().deleteOnExit();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(FTP_PORT);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        data.setPassiveExternalAddress(HOST);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        org.apache.ftpserver.ftplet.UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (Map.Entry<String, String> u : state.ftpUsers.entrySet()) {
            BaseUser user = new BaseUser();
            user.setName(u.getKey());
            user.setPassword(u.getValue());
            user.setHomeDirectory(home.toString());
            users.save(user);
        }
        factory.setUserManager(users);
        FtpServer ftp = factory.createServer();
        ftp.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = read(exchange.getRequestBody());
            String route = route(exchange.getRequestURI().getPath());
            // One LOCK serialises all requests with reset, so endpoints can change state without
            // locking of their own.
            synchronized (LOCK) {
                answer = answer(route, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.failure(Answer.FAILED, "Server error: " + e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        // The HTTP status is always 200. Refusals and errors are reported only through the
        // statusCode inside the XML.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String route, String body) throws Exception {
        Endpoint endpoint = route == null ? null : ROUTES.get(route);
        if (endpoint == null) return Answer.failure(Answer.FAILED, "Unknown service: " + route);
        try {
            return endpoint.answer(new Request(route, body));
        } catch (Refused r) {
            return Answer.failure(r.statusCode, r.getMessage());
        }
    }

    /** The path after "/services/pos/" under any context, without a trailing ".xml" or "/xml". */
    static String route(String path) {
        int at = path.indexOf("/services/pos/");
        if (at < 0) return null;
        String route = path.substring(at + "/services/pos/".length()).trim();
        while (route.endsWith("/")) route = route.substring(0, route.length() - 1).trim();
        // For example, "/mFMS2.0/services/pos/loginPos.xml" first becomes "loginPos.xml" and then
        // "loginPos".
        if (route.endsWith(".xml") || route.endsWith("/xml")) route = route.substring(0, route.length() - 4).trim();
        return route;
    }

    private static String requestMfmsData(Request req) throws Exception {
        Endpoint endpoint = ENTITIES.get(String.valueOf(req.entity()));
        if (endpoint == null) throw new Refused("Unknown entity: " + req.entity());
        return endpoint.answer(req);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
