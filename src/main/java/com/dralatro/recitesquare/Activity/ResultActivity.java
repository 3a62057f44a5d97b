/*
 * Base for the result screens. A subclass starts itself with intent() and supplies layout().
 * onCreate reads the poem, recording path and score from the extras, shows the title and score,
 * and binds a toggle that plays or stops the recording through MyPlayer. The toggle is reset when
 * playback completes and when the screen pauses, and the player is released on destroy.
 */
package com.dralatro.recitesquare.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.Player.MyPlayer;
import com.dralatro.recitesquare.R;

/**
 * A take's result: its title and score, and the take to hear again.
 */
public abstract class ResultActivity extends AppCompatActivity {
    protected MResource resource;
    protected String wavPath;
    protected int score;
    private final MyPlayer player = new MyPlayer();
    private ToggleButton listen;

    /**
     * The keys here must match the ones onCreate reads back: path, title, resource and score.
     */
    static Intent intent(Context context, Class<?> type, String wavPath, String title, MResource resource,
                         int score, int recordSec) {
        return new Intent(context, type).putExtra("path", wavPath).putExtra("title", title)
                .putExtra("resource", resource).putExtra("score", score).putExtra("recordSec", recordSec);
    }

    protected abstract int layout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout());
        resource = (MResource) getIntent().getSerializableExtra("resource");
        wavPath = getIntent().getStringExtra("path");
        score = getIntent().getIntExtra("score", 0);
        ((TextView) findViewById(R.id.result_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.result_score)).setText(getString(R.string.result_score, score));
        listen = findViewById(R.id.result_listen);
        // Unchecking the toggle on completion also fires the change listener, which calls stop().
        player.setPlayOnCompletionListener(mp -> listen.setChecked(false));
        listen.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                player.start(wavPath);
            } else {
                player.stop();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unchecking stops playback through the toggle's listener, so the take does not keep
        // playing once the screen leaves the foreground.
        listen.setChecked(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
