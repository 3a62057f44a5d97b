/*
 * Exercises the speech libraries directly, with no activity: VadRecorder fed by a microphone
 * scripted through Host.microphone, DslEngine sending takes to the scoring URL, WAV-to-MP3
 * conversion, and HttpDNS endpoint discovery. The Host.microphone predicate gets the elapsed
 * milliseconds and answers whether speech is heard at that moment. Listener callbacks arrive off
 * the test thread, so they append to the copy-on-write lists events and results. Each test waits
 * with Host.settle(condition) before it reads those lists.
 */
package com.dralatro.recitesquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.core.HttpDnsListener;
import com.dralatro.dsl_engine.ConstantConfig;
import com.dralatro.dsl_engine.DslEngine;
import com.dralatro.vad.record.VadRecorder;
import com.dralatro.vad.util.WavUtil;
import com.xs.BaseSingEngine;
import com.xs.dynvisit.HttpDNS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Host;
import standin.StandInServer;

/** The speech libraries: VAD recording, pronunciation scoring and endpoint discovery. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private StandInServer server;
    private Application app;
    /**
     * Callback names in arrival order for both recorder and engine listeners; each callback adds
     * exactly one entry, so tests can compare size and toString.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Scoring replies from onResult in order, indexed by reply number.
     */
    private final List<JSONObject> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Host.prepare();
        app = RuntimeEnvironment.getApplication();
        // A static setting that some tests point elsewhere; resetting it here keeps one test's
        // address from leaking into the next.
        ConstantConfig.SPEECH_URL = System.getProperty("dralatro.speech.url");
    }

    /**
     * The recorder and engine write their takes to this path in the app's files directory, and
     * WavUtil reads them back.
     */
    private String wav(String name) {
        return new File(app.getFilesDir(), name).getPath();
    }

    /**
     * Errors are listed with their code, such as "error -1", so a whole sequence can be compared
     * as one string.
     */
    private VadRecorder recorder() {
        VadRecorder recorder = new VadRecorder();
        recorder.setOnAudioCallback(new VadRecorder.AudioCallback() {
            @Override
            public void onFrontVad() {
                events.add("front");
            }

            @Override
            public void onBackVad() {
                events.add("back");
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onError(int code) {
                events.add("error " + code);
            }
        });
        return recorder;
    }

    @Test
    public void vadStopsOnSilenceBeforeOrAfterSpeechOrOnTheTimeout() {
        VadRecorder recorder = recorder();
        // The first take hears no speech, so it ends on the 500 ms front limit.
        recorder.setFrontVad(500);
        recorder.setBackVad(500);
        recorder.start(wav("front.wav"));
        Host.settle(() -> !events.isEmpty());
        assertEquals("front", events.get(0));

        // Speech for the first 600 ms of each take, then silence, so the back limit ends it.
        Host.microphone(millis -> millis < 600);
        recorder.start(wav("back.wav"));
        Host.settle(() -> events.size() == 2);
        assertEquals("back", events.get(1));
        // About 1.1 s: 0.6 s of speech, then the 0.5 s of silence that ends it.
        long millis = WavUtil.getWavFileDuration(wav("back.wav"));
        assertTrue(millis + " ms", millis >= 1000 && millis < 1400);

        // Speech that never stops reaches neither limit; the 800 ms record timeout ends the take
        // with onComplete.
        Host.microphone(time -> true);
        recorder.setRecordTimeOut(800);
        recorder.start(wav("timeout.wav"));
        Host.settle(() -> events.size() == 3);
        assertEquals("complete", events.get(2));
        assertEquals(800, WavUtil.getWavFileDuration(wav("timeout.wav")), 40);
    }

    @Test
    public void aSecondStartIsRefusedAndTheRecordingGoesOn() throws InterruptedException {
        // Speech lasts 1 s, so at 700 ms the first take is mid-speech.
        Host.microphone(millis -> millis < 1000);
        VadRecorder recorder = recorder();
        recorder.setFrontVad(400);
        recorder.setBackVad(500);
        recorder.start(wav("take.wav"));
        Thread.sleep(700);
        // The second start is reported at once as error -1; the first take goes on and ends on its
        // back limit at about 1.5 s, which is 1 s of speech plus 500 ms of silence.
        recorder.start(wav("other.wav"));
        Host.settle(() -> events.size() == 2);
        assertEquals("[error -1, back]", events.toString());
    }

    @Test
    public void aMicrophoneFailureEndsTheRecordingWithItsErrorOnly() {
        // Every microphone read throws, which ends the take with error -3.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                throw new IllegalStateException("microphone gone");
            }
        });
        recorder().start(wav("broken.wav"));
        Host.settle(() -> !events.isEmpty());
        // A second settle lets any late callback land, so the assertion proves -3 is the only
        // event.
        Host.settle();
        assertEquals("[error -3]", events.toString());
    }

    /**
     * Builds an engine for the given command, "sentEval" or "wordEval" here; its listener turns
     * each callback into one events entry and each reply into one results entry.
     */
    private DslEngine engine(String command) {
        DslEngine engine = new DslEngine(app, command, true, 1000, 500);
        engine.setResultListener(new BaseSingEngine.ResultListener() {
            @Override
            public void onReady() {
                events.add("ready");
            }

            @Override
            public void onBegin() {
                events.add("begin");
            }

            @Override
            public void onResult(JSONObject result) {
                results.add(result);
            }

            @Override
            public void onFrontVadTimeOut() {
                events.add("front");
            }

            @Override
            public void onBackVadTimeOut() {
                events.add("back");
            }

            @Override
            public void onRecordStop() {
                events.add("stop");
            }

            @Override
            public void onPlayCompeleted() {
                events.add("played");
            }
        });
        return engine;
    }

    @Test
    public void sentenceIsRecordedUntilSilenceAndScoredByTheService() throws Exception {
        // 1.6 s of speech and then silence: the back limit ends the take and the recording goes
        // for scoring.
        Host.microphone(millis -> millis < 1600);
        DslEngine engine = engine("sentEval");
        engine.start("I like apples", 0, wav("sent.wav"), false);
        Host.settle(() -> !results.isEmpty());
        // Ready, begin, the back-limit timeout and the record stop all arrive before the reply.
        assertEquals("[ready, begin, back, stop]", events.toString());
        JSONObject result = results.get(0);
        assertEquals(0, result.getInt("errId"));
        // 1.6 s of speech covers the three words' 1.2 s.
        assertEquals(100, result.getJSONObject("result").getInt("integrity"));
        assertEquals(3, result.getJSONObject("result").getJSONArray("details").length());

        // Playing the recorded file reports its end through onPlayCompeleted.
        engine.playWithInterrupt(wav("sent.wav"));
        Host.settle(() -> events.contains("played"));
        assertTrue(events.contains("played"));
    }

    @Test
    public void wordsWithPunctuationKeepTheirDetails() throws Exception {
        Host.microphone(millis -> millis < 600);
        String text = "Hello, Tom. How are you? I'm {fine}: thanks";
        engine("sentEval").start(text, 0, wav("punctuated.wav"), false);
        Host.settle(() -> !results.isEmpty());
        JSONArray details = results.get(0).getJSONObject("result").getJSONArray("details");
        // Splitting on spaces gives eight words, such as "Hello," and "{fine}:"; each detail's
        // "char" must keep its word's punctuation and braces as written.
        String[] words = text.split(" ");
        assertEquals(words.length, details.length());
        for (int i = 0; i < words.length; i++) assertEquals(words[i], details.getJSONObject(i).getString("char"));
    }

    @Test
    public void shortWordTakesScoreZeroAndServiceErrorsAreNoScore() throws Exception {
        // Speech never stops, so no limit ends the take; stop() after 200 ms gives a take too
        // short to score, reported with an error text and overall 0.
        Host.microphone(millis -> true);
        DslEngine word = engine("wordEval");
        word.start("apple", 0, wav("word.wav"), false);
        Thread.sleep(200);
        word.stop();
        Host.settle(() -> !results.isEmpty());
        assertEquals("录音时间太短！", results.get(0).getString("error"));
        assertEquals(0, results.get(0).getJSONObject("result").getInt("overall"));

        // Without a reference text the service answers with an error and no result.
        word.start("", 0, wav("word2.wav"), false);
        Thread.sleep(800);
        word.stop();
        Host.settle(() -> results.size() == 2);
        assertEquals(40001, results.get(1).getInt("errId"));

        // A reply that is no score at all (a page of another service) is an error too.
        ConstantConfig.SPEECH_URL = server.url + "/res/nowhere/";
        DslEngine sentence = engine("sentEval");
        sentence.start("I like apples", 0, wav("sent2.wav"), false);
        Thread.sleep(800);
        sentence.stop();
        Host.settle(() -> results.size() == 3);
        assertEquals(-1, results.get(2).getInt("errId"));
    }

    @Test
    public void unreachableServiceToastsFromTheMainThread() throws Exception {
        // Nothing answers on port 1, so the scoring request fails at the network.
        ConstantConfig.SPEECH_URL = "http://localhost:1/scoring/";
        Host.microphone(millis -> true);
        DslEngine engine = engine("sentEval");
        engine.start("I like apples", 0, wav("offline.wav"), false);
        Thread.sleep(800);
        engine.stop();
        Host.settle(() -> !results.isEmpty());
        // The extra settle runs the toast posted to the main looper before its text is read.
        Host.settle();
        assertEquals("网络开小差了哦，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("网络开小差了哦，请稍后再试", results.get(0).getString("error"));
    }

    @Test
    public void longTakesGoAsMp3() throws IOException {
        String path = wav("long.wav");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Header for 11 s of 16 kHz mono 16-bit audio: 16000 samples × 2 bytes × 11 = 352000
            // data bytes.
            out.write(WavUtil.generateWavFileHeader(16000 * 2 * 11, 16000, 1, 16));
            // One second is 32000 bytes; only the high byte of each little-endian sample gets a
            // sine value of up to 60, so the second is a tone, not silence.
            byte[] second = new byte[32000];
            for (int i = 0; i < second.length; i += 2) second[i + 1] = (byte) (Math.sin(i / 20.0) * 60);
            for (int s = 0; s < 11; s++) out.write(second);
        }
        // Gives this path an 11000 ms duration for the conversion that follows.
        Host.mediaDuration(path, 11000);
        String mp3 = engine("sentEval").dslWav2MP3(path);
        assertTrue(mp3.endsWith(".mp3"));
        // The MP3 must hold real audio, over 1000 bytes, yet be smaller than the WAV.
        assertTrue(new File(mp3).length() > 1000 && new File(mp3).length() < new File(path).length());
    }

    @Test
    public void discoveryFindsAHealthyEvaluationHost() {
        List<String> found = new CopyOnWriteArrayList<>();
        HttpDnsListener listener = new HttpDnsListener() {
            @Override
            public void httpNdsDataSuccess(String ip) {
                found.add(ip);
            }

            @Override
            public void httpNdsDataFail() {
                found.add("fail");
            }
        };
        // found gets one entry per lookup, the ip on success or "fail", so each lookup is awaited
        // by list size.
        HttpDNS dns = new HttpDNS(app, "app-key", "account");
        dns.setHttpDnsListener(listener);
        dns.getCurrentEvaluatingUrls();
        Host.settle(() -> !found.isEmpty());
        assertEquals("127.0.0.1", found.get(0));

        // With the speech service reporting itself unhealthy, the lookup fails.
        server.speech.unhealthy = true;
        HttpDNS down = new HttpDNS(app, "app-key", "account");
        down.setHttpDnsListener(listener);
        down.getCurrentEvaluatingUrls();
        Host.settle(() -> found.size() == 2);
        assertEquals("fail", found.get(1));

        // Each host is probed for the ip it resolved to: the unknown one fails, the next is found.
        server.speech.unhealthy = false;
        server.speech.hosts = new String[]{"unknown.localhost", server.secureHost};
        HttpDNS listed = new HttpDNS(app, "app-key", "account");
        listed.setHttpDnsListener(listener);
        listed.getCurrentEvaluatingUrls();
        Host.settle(() -> found.size() == 3);
        assertEquals("127.0.0.1", found.get(2));
    }
}
