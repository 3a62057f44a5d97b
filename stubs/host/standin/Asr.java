package standin;

import static standin.StandInServer.map;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the real-time speech recognition service: the app posts a take's 16 kHz PCM slice
 * by slice (/asr/slice?voice_id&seq&end). What the child says is the run's input
 * ({@link StandInServer#utterance}); the service reveals it as speech arrives, about four
 * characters a second, and gives all of it at the end. Silence is not heard.
 */
class Asr implements StandInServer.Handler {
    private static final int MILLIS_A_CHARACTER = 250;
    private static final int SPEECH_LEVEL = 1000;
    private final StandInServer server;
    /** Milliseconds of speech heard, by take. */
    private final Map<String, Integer> heard = new ConcurrentHashMap<>();

    Asr(StandInServer server) {
        this.server = server;
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) {
        if (!request.path.equals("slice")) {
            return StandInServer.Reply.json(404, map("code", 404, "message", "no " + request.path));
        }
        String take = request.param("voice_id");
        int speech = heard.merge(take, speechMillis(request.body), Integer::sum);
        String utterance = server.utterance;
        boolean end = request.param("end").equals("1");
        int shown = speech == 0 ? 0 : end ? utterance.length() : Math.min(utterance.length(), speech / MILLIS_A_CHARACTER);
        if (end) heard.remove(take);
        return StandInServer.Reply.ok(map("code", 0, "voice_id", take, "seq", request.intParam("seq", 0),
                "text", utterance.substring(0, shown), "final", end ? 1 : 0));
    }

    /** Milliseconds of 20 ms frames whose mean level is above the speech level. */
    private static int speechMillis(byte[] pcm) {
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int millis = 0;
        while (samples.remaining() >= 640) {
            long sum = 0;
            for (int i = 0; i < 320; i++) sum += Math.abs(samples.getShort());
            if (sum / 320 > SPEECH_LEVEL) millis += 20;
        }
        return millis;
    }
}
