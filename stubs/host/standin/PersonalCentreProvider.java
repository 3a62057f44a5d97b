package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.dralatro.provider.zsc.info.OldDbConstants;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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

    /**
     * An older personal centre (before versionCode 300) kept the child's profile in files:
     * userInfo.txt (GBK key=value lines, each byte XORed with the key byte at its position) and
     * img.jpg, beside the userInfo and subjectInfo markers.
     */
    public static void installLegacy(Context context, State.User signedIn) throws IOException {
        child = null;
        PackageInfo old = new PackageInfo();
        old.packageName = "com.dralatro.personalsetting";
        old.versionCode = 200;
        shadowOf(context.getPackageManager()).installPackage(old);
        File dir = new File(OldDbConstants.FILEROOTPATH);
        dir.mkdirs();
        String info = "uid=" + signedIn.uid + "\nusername=" + signedIn.username + "\nrealname=" + signedIn.realname
                + "\ngrade=" + (513 + signedIn.grade) + "\nschoolStr=" + signedIn.school + "\nschool=7\nprovStr="
                + signedIn.province + "\ncityStr=" + signedIn.city + "\nprovince=44\ncity=4403\n";
        byte[] data = info.getBytes("GBK");
        byte[] key = "dralatro".getBytes();
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        Files.write(new File(OldDbConstants.USERINFOPATH + ".txt").toPath(), data);
        Files.write(new File(OldDbConstants.USERINFOPATH).toPath(), new byte[0]);
        Files.write(new File(OldDbConstants.SUBJECTPATH).toPath(), new byte[0]);
        Files.write(new File(OldDbConstants.ICONPATH + ".jpg").toPath(), png());
    }

    /** A picture of the child: a small plain image. */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x9E, 0xA7, 0xB8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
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
                    0, 0, "", png()});
            return cursor;
        }
        if (table.equals("mhc_book_class_data")) {
            // A book by its id (the path's), or its cover by _id (the selection's).
            String id = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : args[0];
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "id", "bookId", "bookName", "bookGradeId",
                    "bookSubId", "editionId", "editionName", "publishId", "publishName", "subjectVisible",
                    "coverPath", "classId", "className", "imageStr"});
            for (State.Book book : child.books) {
                if (String.valueOf(book.id).equals(id)) {
                    cursor.addRow(new Object[]{book.id, book.id, book.bookId, book.bookName, child.grade, book.subject,
                            1, book.edition, 1, book.publisher, 0, "", book.classId, book.className, png()});
                }
            }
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
