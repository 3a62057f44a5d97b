package com.dralatro.recitesquare.Activity;

import android.content.Context;

import com.dralatro.recitesquare.Data.MResource;
import com.dralatro.recitesquare.R;

/**
 * A passing take.
 */
public class PassActivity extends ResultActivity {

    public static void actionStart(Context context, String wavPath, String title, MResource resource, int score,
                                   int recordSec, int[] cutPosition, int lostWord) {
        context.startActivity(intent(context, PassActivity.class, wavPath, title, resource, score, recordSec)
                .putExtra("cutPosition", cutPosition).putExtra("lostWord", lostWord));
    }

    @Override
    protected int layout() {
        return R.layout.activity_pass;
    }
}
