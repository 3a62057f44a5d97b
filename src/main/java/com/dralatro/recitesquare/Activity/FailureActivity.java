/*
 * Result screen for a take that did not pass. It reuses ResultActivity's extras, title, score and
 * playback. It adds a retry button that reopens ReadActivity for the same poem and closes this
 * screen.
 */
package com.dralatro.recitesquare.Activity;

import android.content.Context;
import android.os.Bundle;

import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.R;

/**
 * A take below the pass mark: the child recites the poem again.
 */
public class FailureActivity extends ResultActivity {

    public static void actionStart(Context context, String wavPath, String title, MResource resource, int score,
                                   int recordSec) {
        context.startActivity(intent(context, FailureActivity.class, wavPath, title, resource, score, recordSec));
    }

    @Override
    protected int layout() {
        return R.layout.activity_failure;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() takes this screen off the back stack, so going back from the new reading does
        // not land here.
        findViewById(R.id.result_retry).setOnClickListener(v -> {
            ReadActivity.actionStart(this, resource, true);
            finish();
        });
    }
}
