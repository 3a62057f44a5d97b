/*
 * Reads the signed-in user's profile, avatar, tokens and book data, picking one of two stores by
 * the installed version of the personal settings package. At version 300 or above it queries the
 * personal provider's content URIs. Below that, and also when the package is missing, it parses
 * old files on disk. One shared instance keeps the first Context it is given. Each query reads
 * only the first row of its cursor. Debug logging through LogD stays on unless setShowDebugInfo
 * turns it off.
 */
package com.dralatro.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.dralatro.encrypt.EncryptReader;
import com.dralatro.provider.mhc.info.BookClassInfo;
import com.dralatro.provider.mhc.info.DbConstants;
import com.dralatro.provider.mhc.info.UserBaseInfo;
import com.dralatro.provider.zsc.info.OldDbConstants;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDbSearch {
    final String TAG = "----UserInfoDb----";
    private static UserDbSearch instance;
    private Context mContext;
    /**
     * Version code of the personal settings package at which the provider store is used; 299 or
     * lower selects the old files.
     */
    private static final int NEW_PERSONALINFO_VERSION = 300;
    /**
     * Grade names at indexes 0 to 11; getUserInfoFromFile maps a file grade id to one of these
     * indexes before the lookup.
     */
    private String[] gradeStr = new String[]{"一年级","二年级","三年级","四年级","五年级","六年级",
            "七年级","八年级","九年级","高一","高二","高三"};
    /**
     * The first caller's Context is kept for the life of the instance; later calls return that
     * instance and ignore their own argument.
     */
    public static UserDbSearch getInstance(Context context) {
        if (instance == null) {
            instance = new UserDbSearch(context);
        }
        return instance;
    }

    private UserDbSearch(Context context) {
        mContext = context;
    }

    /**
     * 获取用户头像
     *
     * @return Bitmap
     */
    public Bitmap getUserIcon() {
        Bitmap bitmap;
        // Below version 300 the avatar is the JPEG file at ICONPATH plus ".jpg"; if that file is
        // missing the result is null.
        if (NEW_PERSONALINFO_VERSION > getPersonalInfoVersionCode()) {
            File file = new File(OldDbConstants.ICONPATH + ".jpg");
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(OldDbConstants.ICONPATH + ".jpg");
            } else {
                return null;
            }
        } else {
            bitmap = getUserIconFromDb();
        }
        return bitmap;
    }

    /**
     * 获取用户的详细信息
     *
     * @return UserInfo
     */
    public UserBaseInfo getUserInfo() {
        UserBaseInfo userInfo;
        // Same version split as getUserIcon: older packages read the text file, newer ones read
        // the provider. Either path can return null.
        if (NEW_PERSONALINFO_VERSION > getPersonalInfoVersionCode()) {
            userInfo = getUserInfoFromFile();
        } else {
            userInfo = getUserInfoFromDatabase();
        }
        return userInfo;
    }


    /**
     * Returns null when the query gives no cursor, but "" when any exception occurs, including an
     * empty row set; the cursor is closed on that path too.
     */
    public String getToken(){
        String key_token = OldDbConstants.T_TOKEN;
        String token = "";
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/PersonalProvider");
            // Reads only the row whose _id is 1.
            cursor = mContext.getContentResolver().query(uri, new String[]{key_token},"_id=?", new String[]{1+""}, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            token = cursor.getString(cursor.getColumnIndexOrThrow(key_token));
            cursor.close();
        }catch (Exception e){
            if (cursor != null) {
                cursor.close();
            }
        }
        return token;
    }
    /**
     * A null token is stored as "", so this method never writes null to the column. The values are
     * inserted at USER_INFO_CONTENT_URI, not updated.
     */
    public static void writeClassToken(Context context,String class_token){
        ContentValues contentValues  = new ContentValues();
        if (class_token == null){
            class_token = "";
        }
        contentValues.put("classToken",class_token);
        context.getContentResolver().insert(DbConstants.USER_INFO_CONTENT_URI,contentValues);
    }
    /**
     * Takes classToken from the first row of the user-info table with no selection; a null cursor
     * or no rows gives "".
     */
    public static String getClassToken(Context context){
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_info_data");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String class_token = cursor.getString(cursor.getColumnIndex("classToken"));
            cursor.close();
            return class_token;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return "";
        }
    }
    /**
     * 从数据库获取用户头像
     *
     * @return Bitmap
     */
    private Bitmap getUserIconFromDb() {
        // A Throwable from the query, a null cursor, no row with _id 1, or a null blob each give
        // null. Otherwise the blob is decoded, and BitmapFactory returns null for bytes it cannot
        // decode as an image.
        Bitmap bitmap = null;
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_info_data");
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, new String[]{"imageStr"}, "_id=?", new String[]{1+""}, null);
        } catch (Throwable throwable) {
            return bitmap;
        }
        if (cursor == null) {
            return bitmap;
        }
        if (cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("imageStr"));
            cursor.close();
            if (null == data) {
                bitmap = null;
            } else {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } else {
            if (cursor != null)
                cursor.close();
        }
        return bitmap;
    }

    /**
     * 从数据库获取用户信息
     *
     * @return UserInfo
     */

    private UserBaseInfo getUserInfoFromDatabase() {
        // Reads only the first row of the user-info table, with no selection. A failing query, a
        // null cursor or an empty table returns null, which getUserInfo passes on.
        LogD(TAG, "mhc----------getUserInfoFromDatabase()");
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_info_data");
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        } catch (Throwable throwable) {
            return null;
        }
        if (cursor != null && cursor.moveToFirst()) {

            UserBaseInfo userInfo;
            userInfo = new UserBaseInfo();

            int uid = cursor.getColumnIndex("uid");
            int username = cursor.getColumnIndex("username");
            int realname = cursor.getColumnIndex("realname");
            int password = cursor.getColumnIndex("password");
            int token = cursor.getColumnIndex("accessToken");
            int class_token = cursor.getColumnIndex("classToken");
            int photoUri = cursor.getColumnIndex("photoUri");
            int gender = cursor.getColumnIndex("gender");
            int genderStr = cursor.getColumnIndex("genderStr");
            int birth_y = cursor.getColumnIndex("birth_y");
            int birth_m = cursor.getColumnIndex("birth_m");
            int birth_d = cursor.getColumnIndex("birth_d");
            int money = cursor.getColumnIndex("money");
            int bean = cursor.getColumnIndex("bean");
            int mobile = cursor.getColumnIndex("mobile");

            userInfo.uid = cursor.getInt(uid);
            userInfo.userName = cursor.getString(username);
            userInfo.realName = cursor.getString(realname);
            userInfo.passWord = cursor.getString(password);
            userInfo.token = cursor.getString(token);
            userInfo.class_token = cursor.getString(class_token);
            userInfo.photoUri = cursor.getString(photoUri);
            userInfo.gender = cursor.getInt(gender);
            userInfo.genderStr = cursor.getString(genderStr);
            userInfo.birthYear = cursor.getInt(birth_y);
            userInfo.birthMonth = cursor.getInt(birth_m);
            userInfo.birthDay = cursor.getInt(birth_d);
            userInfo.money = cursor.getInt(money);
            userInfo.bean = cursor.getInt(bean);
            userInfo.mobile = cursor.getString(mobile);
            // The cursor is closed before getUserBooksFromDatabase runs its own query, which adds
            // grade, school and region fields to this same object.
            cursor.close();
            return getUserBooksFromDatabase(userInfo);

        } else {
            if (cursor != null)
                cursor.close();
            return null;
        }
    }

    /**
     * Copies stage, grade, school and region fields from the first book row into userInfo and
     * returns that same instance. With no cursor or no rows those fields keep their defaults.
     * Exceptions from this query are not caught here.
     */
    private UserBaseInfo getUserBooksFromDatabase(UserBaseInfo userInfo) {
        LogD(TAG, "mhc----------getUserBooksFromDatabase()");
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_user_books_data");
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            int stage    = cursor.getColumnIndex("stage");
            int grade    = cursor.getColumnIndex("grade");
            int gradeStr = cursor.getColumnIndex("gradeStr");
            int schoolId = cursor.getColumnIndex("schoolId");
            int schoolName = cursor.getColumnIndex("schoolName");
            int province = cursor.getColumnIndex("provinceId");
            int city = cursor.getColumnIndex("cityId");
            int district = cursor.getColumnIndex("districtId");
            int provinceStr = cursor.getColumnIndex("provStr");
            int cityStr = cursor.getColumnIndex("cityStr");
            int districtStr = cursor.getColumnIndex("districtStr");


            userInfo.stage = cursor.getInt(stage);
            userInfo.gradeInt = cursor.getInt(grade);
            userInfo.gradeStr = cursor.getString(gradeStr);
            userInfo.schoolId = cursor.getInt(schoolId);
            userInfo.schoolName = cursor.getString(schoolName);
            userInfo.provId = cursor.getInt(province);
            userInfo.cityId = cursor.getInt(city);
            userInfo.districtId = cursor.getInt(district);
            userInfo.provStr = cursor.getString(provinceStr);
            userInfo.cityStr = cursor.getString(cityStr);
            userInfo.districtStr = cursor.getString(districtStr);

            cursor.close();
        }else {
            if (cursor != null)
                cursor.close();
        }
        return userInfo;
    }

    public BookClassInfo getBookClassInfo(int bookId) {
        // Only ids 1 to 9 are looked up. For example, bookId 4 queries mhc_book_class_data/4,
        // while 0 or 10 return null without any query.
        if (bookId < 1 || bookId > 9)
            return null;
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://com.dralatro.personal.personalProvider/mhc_book_class_data"), bookId);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            BookClassInfo bookInfo;
            bookInfo = new BookClassInfo();

            int bookItemId = cursor.getColumnIndex("id");
            int bookItemBookId = cursor.getColumnIndex("bookId");
            int bookItemBookName = cursor.getColumnIndex("bookName");
            int bookItemGradeId = cursor.getColumnIndex("bookGradeId");
            int bookItemSubId = cursor.getColumnIndex("bookSubId");
            int bookItemEditionId = cursor.getColumnIndex("editionId");
            int bookItemEditionName = cursor.getColumnIndex("editionName");
            int bookItemPublishId = cursor.getColumnIndex("publishId");
            int bookItemPublishName = cursor.getColumnIndex("publishName");
            int bookItemSubjectVisible = cursor.getColumnIndex("subjectVisible");
            int bookItemCoverPath = cursor.getColumnIndex("coverPath");
            int bookItemClassId = cursor.getColumnIndex("classId");
            int bookItemClassName = cursor.getColumnIndex("className");

            bookInfo.subjectId = cursor.getInt(bookItemId);
            bookInfo.bookId = cursor.getInt(bookItemBookId);
            bookInfo.bookName = cursor.getString(bookItemBookName);
            bookInfo.gradeId = cursor.getInt(bookItemGradeId);
            bookInfo.subjectId = cursor.getInt(bookItemSubId);
            bookInfo.editionId = cursor.getInt(bookItemEditionId);
            bookInfo.editionName = cursor.getString(bookItemEditionName);
            bookInfo.pressId = cursor.getInt(bookItemPublishId);
            bookInfo.pressName= cursor.getString(bookItemPublishName);
            bookInfo.subjectVisible = cursor.getInt(bookItemSubjectVisible);
            bookInfo.coverPath = cursor.getString(bookItemCoverPath);
            bookInfo.classId = cursor.getString(bookItemClassId);
            bookInfo.className = cursor.getString(bookItemClassName);

            cursor.close();
            return bookInfo;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * 获取用户书籍的封面
     *
     * @param bookId 书籍的id
     * @return Bitmap
     */
    public Bitmap getBookCoverFromDb(int bookId) {
        // Selects by _id instead of appending the id to the URI as getBookClassInfo does, and
        // checks no range. No row or a null blob gives null.
        Uri uri = Uri.parse("content://com.dralatro.personal.personalProvider/mhc_book_class_data");
        Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"imageStr"}, "_id=?", new String[]{bookId+""}, null);
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("imageStr"));
            Bitmap bitmap = null;
            cursor.close();
            if (null == data) {
                return null;
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

    }

    /**
     * 判断存放个人信息的文件是否存在
     *
     * @return 三个文件都存在时为 true
     */
    private boolean isPersonalFileExist() {
        // Checked before reading, so if only some of the old files exist, getUserInfoFromFile
        // returns no profile.
        File userInfoFile = new File(OldDbConstants.USERINFOPATH);
        File subjectFile = new File(OldDbConstants.SUBJECTPATH);
        File userInfoText = new File(OldDbConstants.USERINFOPATH + ".txt");
        LogD(TAG, "mhc-------file1 exists = " + userInfoFile.exists());
        LogD(TAG, "mhc-------file2 exists = " + subjectFile.exists());
        LogD(TAG, "mhc-------file3 exists = " + userInfoText.exists());
        return userInfoFile.exists() && subjectFile.exists() && userInfoText.exists();

    }

    /**
     * 获取个人信息软件的版本号
     *
     * @return 版本号
     */
    private int getPersonalInfoVersionCode() {
        PackageManager pm = mContext.getPackageManager();
        // Stays 1 when the package is not installed, which is below NEW_PERSONALINFO_VERSION, so
        // callers fall back to the old files.
        int code = 1;
        try {
            PackageInfo info = pm.getPackageInfo("com.dralatro.personalsetting", 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LogD(TAG, "个人中心的版本是" + code);
        return code;
    }

    /**
     * 从文件获得用户的详细信息
     *
     * @return UserInfo
     */

    private UserBaseInfo getUserInfoFromFile() {
        LogD(TAG, "mhc----------getUserInfoFromFile()");
        if (!isPersonalFileExist()) {
            LogD(TAG, "mhc----------!isPersonalFileExist()");
            return null;
        }
        // readTxtInfo returns null on IOException: no profile, as when the files are missing.
        String info = readTxtInfo();
        if (info == null) {
            return null;
        }
        // Each line is taken as one key=value pair.
        String[] lines = info.split("\\n");
        JSONObject profile = new JSONObject();
        for (int i = 0; i < lines.length; i++) {
            // split("=") drops trailing empty strings, so "school=" gives one part and is skipped.
            // A line with a second "=", such as "a=b=c", is skipped as well. Every kept value is
            // stored as a string.
            String[] pair = lines[i].split("=");
            if (pair.length == 2 && pair[0] != null && !pair[0].isEmpty() && pair[1] != null) {
                try {
                    profile.put(pair[0], pair[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        LogD("zsc", "jb keys = " + profile.names());
        UserBaseInfo userInfo = new UserBaseInfo();
        // getInt accepts the numeric strings stored above. The first missing or non-numeric key
        // throws, which leaves that field and all later ones at their defaults, but the partly
        // filled object is still returned.
        try {
            userInfo.uid = profile.getInt("uid");
            userInfo.userName = profile.getString("username");
            userInfo.realName = profile.getString("realname");
            userInfo.gradeInt = profile.getInt("grade");
            // Grade ids below 513 become index 0; higher ones go through gradeDbIdToId. For
            // example, 518 becomes 5 ("六年级") and 770 becomes 10 ("高二").
            if (userInfo.gradeInt < 513){
                userInfo.gradeInt = 0;
            }else {
                userInfo.gradeInt = gradeDbIdToId(userInfo.gradeInt);
            }
            userInfo.gradeStr = getGradeFromIntToStr(userInfo.gradeInt);
            userInfo.schoolName = profile.getString("schoolStr");
            userInfo.schoolId = profile.getInt("school");
            userInfo.provStr = profile.getString("provStr");
            userInfo.cityStr = profile.getString("cityStr");
            userInfo.provId = profile.getInt("province");
            userInfo.cityId = profile.getInt("city");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The token comes from the provider's token row even on this file path, because the text
        // file is not read for it.
        userInfo.token = getToken();
        return userInfo;
    }

    private String getGradeFromIntToStr(int grade){
        return gradeStr[grade];
    }
    /**
     * 读取保存用户信息的txt文件
     *
     * @return String
     */
    private String readTxtInfo() {
        // available() is taken as the whole length and read in one call, then decoded as GBK. An
        // empty source gives "" instead of null. try-with-resources closes the reader on every
        // path.
        try (EncryptReader in = new EncryptReader(OldDbConstants.USERINFOPATH + ".txt")) {
            int length = in.available();
            String res = "";
            if (length > 0) {
                byte[] buffer = new byte[length];
                in.read(buffer);
                res = new String(buffer, "gbk");
                LogD("encryption", "length = " + res.length());
            }
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts as true, so debug logging is on until setShowDebugInfo(false) is called.
     */
    private boolean showDebugInfo = true;

    public void setShowDebugInfo(boolean showDebugInfo) {
        this.showDebugInfo = showDebugInfo;
    }

    private void LogD(String tag, String msg) {
        if (showDebugInfo) {
            Log.d(tag, msg);
        }
    }
    /**
     * Ids of 769 and up subtract 760 (769 gives 9, "高一"); lower ids subtract 513 (513 gives 0,
     * "一年级"; 521 gives 8).
     */
    public int gradeDbIdToId(int grade){
        return (grade >= 769 ? (grade - 760) : (grade - 513));
    }

}
