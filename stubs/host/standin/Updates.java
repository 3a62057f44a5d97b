package standin;

import static standin.StandInServer.map;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Stand-in for the update server: /update?package&version tells of a newer version from the seed's
 * list, and /res/updates/<package>-<version>.apk serves its package (a file of its own bytes),
 * from the offset a Range header asks for.
 */
public class Updates implements StandInServer.Handler {
    private final StandInServer server;
    /** While set, the package served is not the one its MD5 was given for. */
    public volatile boolean corrupt;

    Updates(StandInServer server) {
        this.server = server;
    }

    void reset() {
        corrupt = false;
    }

    /** The package of a version: 48 KB that only it has. */
    public static byte[] apk(String pkg, int version) {
        byte[] seed = (pkg + "@" + version).getBytes(StandardCharsets.UTF_8);
        byte[] apk = new byte[48 * 1024];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (seed[i % seed.length] * 31 + i / seed.length);
        return apk;
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        if (request.exchange.getHttpContext().getPath().equals("/update")) {
            String pkg = request.param("package");
            State.Update latest = null;
            for (State.Update update : server.state.updates) {
                if (update.pkg.equals(pkg) && (latest == null || update.versionCode > latest.versionCode)) latest = update;
            }
            if (latest == null) {
                return StandInServer.Reply.ok(map("file", "", "hash", "", "errorcode", 2));
            }
            if (latest.versionCode <= request.intParam("version", 0)) {
                return StandInServer.Reply.ok(map("file", "", "hash", "", "errorcode", 1));
            }
            return StandInServer.Reply.ok(map("file", server.url + "/res/updates/" + pkg + "-" + latest.versionCode + ".apk",
                    "hash", md5(apk(pkg, latest.versionCode)), "errorcode", 0));
        }
        String name = request.path.replace(".apk", "");
        int dash = name.lastIndexOf('-');
        byte[] apk = apk(name.substring(0, dash), Integer.parseInt(name.substring(dash + 1)));
        if (corrupt) apk[apk.length / 2] ^= 1;
        String range = request.header("Range");
        int from = range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        return new StandInServer.Reply(from > 0 ? 206 : 200, "application/vnd.android.package-archive",
                Arrays.copyOfRange(apk, from, apk.length));
    }
}
