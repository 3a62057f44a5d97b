package standin;

import static standin.StandInServer.map;

import de.sciss.jump3r.Main;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the pronunciation-scoring service (/scoring/ensent and /scoring/enword) and its
 * endpoint discovery (/entry_param_config and /healthy_check, over HTTPS). Scores are computed
 * from the take it receives against its reference text: how much of the text's time is spoken
 * (integrity), how much of the take is speech (fluency) and how loud the speech is (accuracy).
 */
public class Speech implements StandInServer.Handler {
    private static final int MILLIS_A_WORD = 400;
    private static final int SPEECH_LEVEL = 1000;
    private final StandInServer server;
    /** While set, the discovery hosts answer /healthy_check with something other than OK. */
    public volatile boolean unhealthy;
    /** The hosts that discovery hands out; the secure host alone while unset. */
    public volatile String[] hosts;

    Speech(StandInServer server) {
        this.server = server;
    }

    void reset() {
        unhealthy = false;
        hosts = null;
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) throws Exception {
        String path = request.exchange.getRequestURI().getPath();
        if (path.equals("/entry_param_config")) {
            return StandInServer.Reply.ok(map("ginger_endpoints", map("wss", hosts != null ? hosts : new String[]{server.secureHost})));
        }
        if (path.equals("/healthy_check")) {
            return new StandInServer.Reply(200, "text/plain", (unhealthy ? "DOWN" : "OK").getBytes());
        }
        byte[] audio = request.files.get("audio");
        String refText = new org.json.JSONObject(request.param("params").isEmpty() ? "{}" : request.param("params"))
                .optString("refText");
        if (audio == null || refText.isEmpty()) {
            return StandInServer.Reply.ok(map("taskid", "t", "errno", 40001, "errmsg", "no audio or no reference text"));
        }
        short[] samples = samples(audio);
        int speechMillis = 0;
        long level = 0;
        for (int frame = 0; frame + 320 <= samples.length; frame += 320) {
            long sum = 0;
            for (int i = frame; i < frame + 320; i++) sum += Math.abs(samples[i]);
            if (sum / 320 > SPEECH_LEVEL) {
                speechMillis += 20;
                level += sum / 320;
            }
        }
        String[] words = refText.trim().split("\\s+");
        int integrity = Math.min(100, speechMillis * 100 / (words.length * MILLIS_A_WORD));
        int fluency = samples.length == 0 ? 0 : Math.min(100, speechMillis * 100 / (samples.length / 16));
        int accuracy = speechMillis == 0 ? 0 : (int) Math.min(100, level / (speechMillis / 20) / 50);
        int overall = (integrity + fluency + accuracy) / 3;
        List<Object> details = new ArrayList<>();
        for (String word : words) details.add(map("text", word, "score", overall, "phone", new ArrayList<>()));
        Object result = request.path.equals("ensent")
                ? map("overall", overall, "integrity", integrity, "accuracy", accuracy, "fluency", fluency, "details", details)
                : map("text", refText, "overall", overall, "details", details);
        return StandInServer.Reply.ok(map("taskid", "t", "errno", 0, "errmsg", "", "result", result));
    }

    /** The take's 16-bit samples; an MP3 take is decoded first. */
    private static short[] samples(byte[] audio) throws Exception {
        if (!(audio.length > 4 && audio[0] == 'R' && audio[1] == 'I' && audio[2] == 'F' && audio[3] == 'F')) {
            File mp3 = File.createTempFile("take", ".mp3");
            File wav = File.createTempFile("take", ".wav");
            Files.write(mp3.toPath(), audio);
            new Main().run(new String[]{"--silent", "--decode", mp3.getPath(), wav.getPath()});
            audio = Files.readAllBytes(wav.toPath());
            mp3.delete();
            wav.delete();
        }
        ByteBuffer data = ByteBuffer.wrap(audio, 44, Math.max(0, audio.length - 44)).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[data.remaining() / 2];
        data.asShortBuffer().get(samples);
        return samples;
    }
}
