package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the personal-centre app (package com.dralatro.personalsetting, another app): its
 * provider serves the one child signed in there, from the seed file. Registered by the start and
 * the tests with {@link #install}.
 */
public class PersonalCentreProvider extends ContentProvider {
    public static final String AUTHORITY = "com.dralatro.personal.personalProvider";
    /** The signed-in child; null when nobody is signed in to the personal centre. */
    public static State.User child;
    private static String classToken = "";

    /** Installs the personal-centre app (versionCode 300) and registers its provider. */
    public static void install(Context context, State.User signedIn) {
        child = signedIn;
        classToken = "";
        PackageInfo info = new PackageInfo();
        info.packageName = "com.dralatro.personalsetting";
        info.versionCode = 300;
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(PersonalCentreProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (child == null) {
            return new MatrixCursor(new String[]{"_id"});
        }
        if (table.equals("mhc_user_info_data")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "uid", "username", "realname", "password",
                    "accessToken", "classToken", "photoUri", "gender", "genderStr", "birth_y", "birth_m", "birth_d",
                    "money", "bean", "mobile", "imageStr"});
            cursor.addRow(new Object[]{1, child.uid, child.username, child.realname, "", child.userauth, classToken,
                    "", child.gender, child.gender == 2 ? "女" : "男", child.birth[0], child.birth[1], child.birth[2],
                    0, 0, "", null});
            return cursor;
        }
        if (table.equals("mhc_user_books_data")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "stage", "grade", "gradeStr", "schoolId",
                    "schoolName", "provinceId", "cityId", "districtId", "provStr", "cityStr", "districtStr"});
            cursor.addRow(new Object[]{1, 1, child.grade, child.gradeStr, 1, child.school, 1, 1, 1,
                    child.province, child.city, child.district});
            return cursor;
        }
        return new MatrixCursor(new String[]{"_id"});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values.containsKey("classToken")) {
            classToken = values.getAsString("classToken");
        }
        return uri;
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
