package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host learning app's push provider (com.dralatro.RBPushProvider, another app):
 * it keeps what modules insert into push_content.
 */
public class PushProvider extends ContentProvider {
    public static final List<ContentValues> pushed = new CopyOnWriteArrayList<>();

    public static void install() {
        pushed.clear();
        Robolectric.setupContentProvider(PushProvider.class, "com.dralatro.RBPushProvider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!"push_content".equals(uri.getLastPathSegment())) {
            return null;
        }
        pushed.add(values);
        return Uri.withAppendedPath(uri, String.valueOf(pushed.size()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
