/*
 * Result screen for a passing take. On top of ResultActivity's title, score and playback, it lists
 * three background tracks: none, and two raw resources, each built with the take's score and
 * lost-word count. Its upload button passes the selected track, the recording path and the two
 * rates to UploadActivity, then closes this screen.
 */
package com.dralatro.recitesquare.Activity;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralatro.recitesquare.Adapter.BackgroundMusicAdapter;
import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Data.Music;
import com.dralatro.recitesquare.R;

import java.util.Arrays;
import java.util.List;

/**
 * A passing take: the child picks a background music track, or none, and uploads the work.
 */
public class PassActivity extends ResultActivity {
    /**
     * Handed to UploadActivity with the track: 1.0 for the voice, 0.3 for the music.
     */
    private static final float RATE_VOICE = 1.0f;
    private static final float RATE_MUSIC = 0.3f;

    /**
     * cutPosition and lostWord are added on top of the base extras from ResultActivity.intent.
     */
    public static void actionStart(Context context, String wavPath, String title, MResource resource, int score,
                                   int recordSec, int[] cutPosition, int lostWord) {
        context.startActivity(intent(context, PassActivity.class, wavPath, title, resource, score, recordSec)
                .putExtra("cutPosition", cutPosition).putExtra("lostWord", lostWord));
    }

    @Override
    protected int layout() {
        return R.layout.activity_pass;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads 0 when the intent carries no lostWord.
        int lostWord = getIntent().getIntExtra("lostWord", 0);
        List<Music> tracks = Arrays.asList(
                new Music(0, 0, getString(R.string.music_none), score, lostWord),
                new Music(1, R.raw.bgm_1, getString(R.string.music_1), score, lostWord),
                new Music(2, R.raw.bgm_2, getString(R.string.music_2), score, lostWord));
        // The no-music track starts marked as selected.
        tracks.get(0).setSelector(true);
        BackgroundMusicAdapter adapter = new BackgroundMusicAdapter(tracks);
        adapter.setOnItemClickListener((view, position) -> {
        });
        RecyclerView list = findViewById(R.id.pass_music);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // tracks.get uses the adapter's selected position, so that position must stay within the
        // three entries (0 to 2).
        findViewById(R.id.pass_upload).setOnClickListener(v -> {
            UploadActivity.actionStart(this, resource, wavPath, tracks.get(adapter.getSelector_position()),
                    RATE_VOICE, RATE_MUSIC);
            finish();
        });
    }
}
