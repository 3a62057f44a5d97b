package standin;

import static standin.StandInServer.map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the log service: STS credentials for a signed device (/log/logStsAuth), and the
 * log store (POST /logstores/{store}/shards/lb), which checks each request's signature with the
 * credentials it issued, inflates the log groups and keeps their logs; GET /logstores/{store}
 * reads them back.
 */
public class LogService implements StandInServer.Handler {
    static final int CREDENTIAL_SECONDS = 900;
    /** Logs that arrived, oldest first: each has __store__, __topic__, __source__ and its fields. */
    public final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();
    /** Statuses to answer the next log requests with, before they are looked at. */
    public final Queue<Integer> failures = new ConcurrentLinkedQueue<>();
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();

    /** Forgets the credentials issued, as when they expire. */
    public void revokeCredentials() {
        credentials.clear();
    }

    void reset() {
        logs.clear();
        failures.clear();
        credentials.clear();
    }

    /** The signature the device's signing library makes of its id and the time. */
    static String deviceSignature(String deviceId, String time) {
        String text = deviceId + "|" + time;
        return String.format("%016x%016x", fnv(text, 0xcbf29ce484222325L), fnv(text, 0x14650FB0739D0383L));
    }

    private static long fnv(String text, long hash) {
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 1099511628211L;
        }
        return hash;
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        String context = request.exchange.getHttpContext().getPath();
        if (context.equals("/log/") && request.path.equals("logStsAuth")) {
            return credentials(request);
        }
        String[] parts = request.path.split("/");
        if (request.method.equals("GET") && parts.length == 1) {
            List<Object> stored = new ArrayList<>();
            for (Map<String, Object> log : logs) if (parts[0].equals(log.get("__store__"))) stored.add(log);
            return StandInServer.Reply.ok(stored);
        }
        if (request.method.equals("POST") && parts.length == 3 && parts[1].equals("shards")) {
            Integer failure = failures.poll();
            return failure != null ? error(failure, "Injected", "failure") : putLogs(parts[0], request);
        }
        return error(404, "NotFound", request.path);
    }

    private StandInServer.Reply credentials(StandInServer.Request request) {
        if (!deviceSignature(request.param("device_id"), request.param("t")).equals(request.param("sn"))) {
            return StandInServer.Reply.ok(map("ok", 0, "errno", 6001, "msg", "bad signature"));
        }
        String key = UUID.randomUUID().toString();
        String[] credential = {UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                String.valueOf(System.currentTimeMillis() / 1000 + CREDENTIAL_SECONDS)};
        credentials.put(key, credential);
        return StandInServer.Reply.ok(map("ok", 1, "data", map("AccessKeyId", key, "AccessKeySecret", credential[0],
                "SecurityToken", credential[1], "effect_time", Long.parseLong(credential[2]), "enable", 1)));
    }

    private StandInServer.Reply putLogs(String store, StandInServer.Request request) throws Exception {
        String authorization = request.header("Authorization");
        String key = authorization.startsWith("LOG ") ? authorization.substring(4, authorization.lastIndexOf(':')) : "";
        String[] credential = credentials.get(key);
        if (credential == null || Long.parseLong(credential[2]) < System.currentTimeMillis() / 1000
                || !credential[1].equals(request.header("x-acs-security-token"))) {
            return error(401, "Unauthorized", "unknown or expired credentials");
        }
        // The real log service signs every x-log- and x-acs- header a request carries, sorted by
        // name; this stub signs only this fixed set, so a request sending any other such header
        // fails here with 403 but not there.
        String canonical = "POST\n" + request.header("Content-MD5") + "\n" + request.header("Content-Type") + "\n"
                + request.header("Date") + "\n" + "x-acs-security-token:" + credential[1] + "\n"
                + "x-log-apiversion:" + request.header("x-log-apiversion") + "\n"
                + "x-log-bodyrawsize:" + request.header("x-log-bodyrawsize") + "\n"
                + "x-log-compresstype:" + request.header("x-log-compresstype") + "\n"
                + "x-log-signaturemethod:" + request.header("x-log-signaturemethod") + "\n"
                + "/logstores/" + store + "/shards/lb";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(credential[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        if (!authorization.equals("LOG " + key + ":" + signature)) {
            return error(403, "SignatureNotMatch", "signature does not match");
        }
        // Always inflated as deflate whatever x-log-compresstype says, unlike the real log
        // service, which also accepts lz4 bodies; an lz4 body ends here in a data format error.
        byte[] raw = inflate(request.body);
        if (!Updates.md5(request.body).toUpperCase().equals(request.header("Content-MD5"))
                || raw.length != Integer.parseInt(request.header("x-log-bodyrawsize"))) {
            return error(400, "InvalidBody", "body does not match its headers");
        }
        // Log groups of several topics arrive one after another.
        JsonReader reader = new JsonReader(new StringReader(new String(raw, StandardCharsets.UTF_8)));
        reader.setLenient(true);
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            JsonObject group = new Gson().fromJson(reader, JsonObject.class);
            group.getAsJsonArray("__logs__").forEach(element -> {
                Map<String, Object> log = new Gson().fromJson(element, Map.class);
                log.put("__store__", store);
                log.put("__topic__", group.get("__topic__").getAsString());
                log.put("__source__", group.get("__source__").getAsString());
                logs.add(log);
            });
        }
        return StandInServer.Reply.ok(map());
    }

    private static byte[] inflate(byte[] body) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && inflater.needsInput()) break;
            out.write(buffer, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }

    private static StandInServer.Reply error(int status, String code, String message) {
        return StandInServer.Reply.json(status, map("errorCode", code, "errorMessage", message));
    }
}
