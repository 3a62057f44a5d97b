package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, on one local port: the REST backend (/api/), sign-in
 * (/passport/) and media (/res/). Answers are computed from the in-memory state that the seed
 * file loads and from what the app sends.
 */
public class StandInServer {
    private static StandInServer shared;
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static volatile long lastActivity;
    private static final long LATENCY_MILLIS = 40;

    private final HttpServer http;
    public final String url;
    private final Asr asr = new Asr(this);
    public final LogService logService = new LogService();
    public final Updates updates = new Updates(this);
    public final Speech speech = new Speech(this);
    /** The HTTPS side (endpoint discovery), as host:port. */
    public final String secureHost;
    private final HttpsServer https;
    public volatile State state;
    /** "METHOD /path?query" of every request, oldest first. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    /** Lifetime of the access tokens issued. */
    public volatile long accessSeconds = 2 * 3600;
    /** Requests whose path starts with one of these fail with a server error. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Requests whose path starts with one of these fail once each. */
    public final Queue<String> failOnce = new ConcurrentLinkedQueue<>();
    /** Replies to these paths break off halfway, once each, as a dropped connection does. */
    public final Set<String> cutShort = ConcurrentHashMap.newKeySet();
    /** What the child says, as the speech recognition service hears it. */
    public volatile String utterance = "";

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A name, as the log service is reached as <project>.localhost (the JVM's hosts file,
        // stubs/hosts, has both).
        url = "http://localhost:" + http.getAddress().getPort();
        state = State.load(url);
        http.createContext("/api/", ex -> handle(ex, new Api(this)));
        http.createContext("/passport/", ex -> handle(ex, new Passport(this)));
        http.createContext("/res/", ex -> handle(ex, new Media(this)));
        http.createContext("/asr/", ex -> handle(ex, asr));
        http.createContext("/log/", ex -> handle(ex, logService));
        http.createContext("/update", ex -> handle(ex, updates));
        http.createContext("/res/updates/", ex -> handle(ex, updates));
        http.createContext("/logstores/", ex -> handle(ex, logService));
        http.createContext("/scoring/", ex -> handle(ex, speech));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", ex -> handle(ex, speech));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        secureHost = "localhost:" + https.getAddress().getPort();
    }

    /**
     * One server per process (the app's clients keep the address they first read), on a free
     * port; the app's "recitesquare.server" setting points at it.
     */
    public static synchronized StandInServer shared() throws IOException {
        if (shared == null) {
            shared = new StandInServer(0);
            System.setProperty("recitesquare.server", shared.url);
            System.setProperty("dralatro.update.server", shared.url);
            System.setProperty("dralatro.speech.url", shared.url + "/scoring/");
            System.setProperty("xs.dns.hosts", shared.secureHost);
        }
        return shared;
    }

    /** How many logged requests start with the given "METHOD /path". */
    public long count(String request) {
        return log.stream().filter(line -> line.startsWith(request)).count();
    }

    /** Back to the seed's state; tokens already issued stay valid, as the app may hold them. */
    public void reset() {
        State old = state;
        state = State.load(url);
        state.accessTokens.putAll(old.accessTokens);
        state.refreshTokens.putAll(old.refreshTokens);
        failing.clear();
        failOnce.clear();
        cutShort.clear();
        logService.reset();
        updates.reset();
        speech.reset();
        utterance = "";
        accessSeconds = 2 * 3600;
        log.clear();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** The certificate of stubs/standin.p12 (CN localhost), which the JVM's trust store holds too. */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(State.seedFile().resolveSibling("standin.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "standin".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** True while a request is in flight or was answered in the last 100 ms. */
    public static boolean busy() {
        return inFlight.get() > 0 || System.currentTimeMillis() - lastActivity < 100;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        inFlight.incrementAndGet();
        String query = exchange.getRequestURI().getRawQuery();
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
        try {
            respond(exchange, handler);
        } finally {
            lastActivity = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    private void respond(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try {
            // A network's latency: answers never come back within the app's first frame.
            Thread.sleep(LATENCY_MILLIS);
            String path = exchange.getRequestURI().getPath();
            reply = failing.stream().anyMatch(path::startsWith) || failOnce.removeIf(path::startsWith)
                    ? Reply.json(503, map("code", 503, "message", "down"))
                    : handler.handle(new Request(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, map("code", 500, "message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        boolean cut = cutShort.remove(exchange.getRequestURI().getPath());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body, 0, cut ? reply.body.length / 2 : reply.body.length);
        }
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=utf-8",
                    new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(Object body) {
            return json(200, body);
        }
    }

    /**
     * A request's path below its context, its headers, and its parameters from the query string
     * and from a url-encoded or multipart body (files apart).
     */
    static final class Request {
        final String method;
        final String path;
        final HttpExchange exchange;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String full = exchange.getRequestURI().getPath();
            path = full.substring(exchange.getHttpContext().getPath().length());
            parseForm(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
            String type = header("Content-Type");
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type.startsWith("multipart/form-data")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) return;
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = attribute(head, "name");
                if (name == null) continue;
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (attribute(head, "filename") != null) {
                    files.put(name, bytes);
                } else {
                    params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static String attribute(String head, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
