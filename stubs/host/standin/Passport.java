package standin;

import static standin.StandInServer.map;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Sign-in: a child signed in to the personal centre trades its user id and personal-centre token
 * for an access token (oauth2/token), and an unexpired refresh token for a new pair
 * (oauth2/refresh). Both requests are signed: sn = MD5(ua + app secret + t).
 */
class Passport implements StandInServer.Handler {
    static final long REFRESH_SECONDS = 30 * 86400;
    private final StandInServer server;
    private final State state;

    Passport(StandInServer server) {
        this.server = server;
        this.state = server.state;
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) {
        long t = request.intParam("t", 0);
        long now = System.currentTimeMillis() / 1000;
        boolean signed = md5(request.param("ua") + state.app.secret + t).equals(request.param("sn"))
                && Math.abs(now - t) < 600;
        if (!signed) {
            return refuse("bad signature");
        }
        if (request.path.equals("oauth2/token") && request.method.equals("POST")) {
            State.User user = state.user(request.intParam("userid", 0));
            if (user == null || !user.userauth.equals(request.param("userauth"))) {
                return refuse("unknown user");
            }
            return issue(user.uid);
        }
        if (request.path.equals("oauth2/refresh")) {
            State.Token token = state.refreshTokens.remove(request.param("refresh_token"));
            if (token == null || token.expire < now) {
                return refuse("refresh token expired");
            }
            return issue(token.uid);
        }
        return StandInServer.Reply.json(404, map("ok", 0, "message", "no " + request.path));
    }

    private StandInServer.Reply issue(int uid) {
        long now = System.currentTimeMillis() / 1000;
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        state.accessTokens.put(access, new State.Token(uid, now + server.accessSeconds));
        state.refreshTokens.put(refresh, new State.Token(uid, now + REFRESH_SECONDS));
        return StandInServer.Reply.ok(map("ok", 1, "data", map("uid", uid, "ucid", uid,
                "access_token", access, "refresh_token", refresh,
                "access_expire", now + server.accessSeconds, "refresh_expire", now + REFRESH_SECONDS)));
    }

    private static StandInServer.Reply refuse(String message) {
        return StandInServer.Reply.ok(map("ok", 0, "message", message));
    }

    static String md5(String text) {
        return Updates.md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
