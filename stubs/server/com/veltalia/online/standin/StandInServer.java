package com.veltalia.online.standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for every outside server the app calls (stubs/, compiled with the tests): one in-memory backend on
 * 127.0.0.1, https on port 443 and http on port 80, reached through the JVM flags of the build (stubs/hosts maps
 * the app's host names here, tools/make-test-tls.sh makes the certificate). Requests are routed on host and path:
 * the store API (StoreApi), the upload-token service, the Qiniu upload and zone query routes and the image hosts
 * (Uploads). This class is the small static API the tests and the start use.
 */
public final class StandInServer extends Dispatcher {
    /** Upload-token service, one host name per call site in the app. */
    static final List<String> TOKEN_HOSTS = java.util.Arrays.asList("image.app.example", "files.vendor.example",
            "image.example", "image.host.example", "images.app.example", "image.photohost.example", "image.loanapp.example");
    /** Qiniu zone0 upload hosts. */
    static final List<String> UPLOAD_HOSTS = java.util.Arrays.asList("upload.qiniup.com", "upload-jjh.qiniup.com",
            "upload-xs.qiniup.com", "up.qiniup.com", "up-jjh.qiniup.com", "up-xs.qiniup.com", "upload.qbox.me", "up.qbox.me");
    /** Image hosts the app loads pictures from. */
    static final List<String> IMAGE_HOSTS = java.util.Arrays.asList("img.example", "img.photos.example", "img.app.example");

    /** JVM-wide key under which the running server's stop hook is kept, so a server started in another sandbox's
     * class loader is shut down before this one binds the same ports. */
    private static final String RUNNING = "standin.running";

    /** MockWebServer logs every request; kept here so the level set in start() stays. */
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    private static StandInServer instance;

    private final State state = State.seed();
    private final StoreApi store = new StoreApi(state);
    private final Uploads uploads = new Uploads(state);
    private final MockWebServer https = new MockWebServer();
    private final MockWebServer http = new MockWebServer();
    /** Answers set by tests, by a part of host + path; cleared by reset(). */
    private final Map<String, MockResponse> answers = new java.util.concurrent.ConcurrentHashMap<>();
    /** Method, host and path of every request since reset(), oldest first. */
    private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private StandInServer() {
    }

    /** Starts the server on 127.0.0.1:443 (TLS) and :80 with the seed state; does nothing if it runs already. */
    public static synchronized void start() {
        if (instance != null) {
            return;
        }
        Properties jvm = System.getProperties();
        Object other = jvm.get(RUNNING);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        LOG.setLevel(java.util.logging.Level.WARNING);
        StandInServer server = new StandInServer();
        try {
            server.https.useHttps(sslContext().getSocketFactory(), false);
            server.https.setDispatcher(server);
            server.http.setDispatcher(server);
            InetAddress lo = InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1});
            server.https.start(lo, 443);
            server.http.start(lo, 80);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        instance = server;
        jvm.put(RUNNING, (Runnable) StandInServer::stop);
    }

    /** Stops the server; does nothing if it is not running. */
    public static synchronized void stop() {
        if (instance == null) {
            return;
        }
        try {
            instance.https.shutdown();
            instance.http.shutdown();
        } catch (Exception ignored) {
            // already closed
        }
        instance = null;
        System.getProperties().remove(RUNNING);
    }

    /** Puts the state back to the seed (accounts, contracts, messages; codes, tokens, feedback, uploads cleared). */
    public static synchronized void reset() {
        running().state.load();
        running().answers.clear();
        running().requests.clear();
    }

    /** Method, host and path (with its query) of every request since reset(), oldest first. */
    public static List<String> requests() {
        return running().requests;
    }

    /** Until reset(), every request whose host + path contains {@code where} gets this status and body, as a failing
     * server would give (e.g. 500, or 200 with {"status":false}). A Qiniu host answering 5xx is frozen for the rest of
     * the JVM: make an upload fail with a 4xx. */
    public static void answer(String where, int code, String body) {
        running().answers.put(where, new MockResponse().setResponseCode(code).setBody(body)
                .setHeader("Content-Type", "application/json; charset=utf-8"));
    }

    /** The verification code last issued to this phone and not yet used, or null. */
    public static String lastCode(String phone) {
        return running().state.codes.get(phone);
    }

    /** Every stored contract (seed and created), newest first. */
    public static List<State.Loan> contracts() {
        synchronized (running().state) {
            List<State.Loan> all = new ArrayList<>(running().state.loans.values());
            java.util.Collections.reverse(all);
            return all;
        }
    }

    /** The contract with this id, or null. */
    public static State.Loan contract(String id) {
        return running().state.loans.get(id);
    }

    /** The stored accounts by cellphone (passwords as changed by reset password, new ones from register). */
    public static Map<String, State.Account> accounts() {
        return running().state.accounts;
    }

    /** Every feedback entry posted (fields question, path, mobile, salesmanId). */
    public static List<Map<String, String>> feedback() {
        return running().state.feedback;
    }

    /** Every file uploaded to the Qiniu stand-in, by key. */
    public static Map<String, byte[]> uploads() {
        return running().state.uploads;
    }

    /** Every message by id (isRead as changed by reading them). */
    public static Map<String, State.Message> messages() {
        return running().state.messages;
    }

    private static synchronized StandInServer running() {
        if (instance == null) {
            start();
        }
        return instance;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String host = request.getHeader("Host");
        if (host == null) {
            host = request.getHeader(":authority");
        }
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        requests.add(request.getMethod() + " " + host + request.getPath());
        for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
            if ((host + request.getPath()).contains(answer.getKey())) {
                return answer.getValue();
            }
        }
        try {
            synchronized (state) {
                if (host.equals("store.example")) {
                    return store.dispatch(request);
                } else if (TOKEN_HOSTS.contains(host)) {
                    return uploads.token(request);
                } else if (UPLOAD_HOSTS.contains(host)) {
                    return uploads.upload(request);
                } else if (host.equals("uc.qbox.me")) {
                    return uploads.zone(request);
                } else if (IMAGE_HOSTS.contains(host)) {
                    return uploads.image(request);
                }
            }
            return new MockResponse().setResponseCode(404);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500);
        }
    }

    /** Server TLS from the build-time key store (-Dstandin.keyStore), on Conscrypt: SunJSSE must not start up while
     * Robolectric has made Conscrypt the first provider. */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("standin.keyStore");
        if (path == null) {
            throw new IllegalStateException("-Dstandin.keyStore is not set (see README, the stand-in)");
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
