/*
 * Serves the month call by deciding, from network reachability, the stored access token and the
 * cached month JSON, whether to publish the cache, request a token first or fetch a fresh rank
 * list. Results reach other components only through change notifications: the month URI on
 * success, and a URI parsed from METHOD_MONTH_ERROR on failure. On success it also inserts the
 * first cached Work into another provider. mGradeId and mMonthCache are shared between call and
 * the asynchronous callbacks it starts. The insert, delete, update and query overrides store and
 * return nothing real.
 */
package com.dralatro.recitesquare.util

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.Data.Work
import com.dralatro.recitesquare.Tools.MyFactory
import com.dralatro.recitesquare.module.api.CommonQueryMap
import com.dralatro.recitesquare.module.api.ReciteApi
import com.dralatro.recitesquare.module.login.LoginApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ReciteSquareProvider : ContentProvider() {

    companion object {
        const val SCHEME = "content://"
        const val AUTHORITY = "com.dralatro.recitesquare.provider"
        private const val NOTIFY_URI_MONTH = SCHEME + AUTHORITY + "/month"
        private const val NOTIFY_URI_MONTH_RETRY = SCHEME + AUTHORITY + "/month_retry"
        const val METHOD_MONTH_ERROR = "month_error"
        const val METHOD_MONTH = "month"
        const val METHOD_MONTH_RETRY = "month_retry"
    }

    private val TAG = "ReciteSquareProvider"
    /**
     * Lazy because context is null while property initializers run. It holds the JSON array of
     * Work written by notifyMonthDataChanged and read by notifyOther.
     */
    private val mMonthCache by lazy { Preference.month(context!!) }
    private val mUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
    /**
     * Grade id from the latest call; 0 means none was given, and notifyMonthDataChanged then falls
     * back to Personal.gradeId + 1, while the push row still carries 0.
     */
    private var mGradeId = 0

    override fun onCreate(): Boolean {
        mUriMatcher.addURI(AUTHORITY, "/month", 1)
        return true
    }

    override fun getType(uri: Uri): String? {
        return when (mUriMatcher.match(uri)) {
            // For a match this returns the cached month JSON instead of a MIME type; any other URI
            // gives an empty string.
            1 -> Preference.month(context!!).value
            else -> ""
        }
    }

    @SuppressLint("CheckResult")
    override fun call(method: String?, arg: String?, extras: Bundle?): Bundle? {
        return try {
            when (method) {
                METHOD_MONTH, METHOD_MONTH_RETRY -> {
                    // A missing key or a null bundle both give 0.
                    mGradeId = extras?.getInt("gradeId") ?: 0

                    // Online with no token: a token is requested only when the cache is empty,
                    // otherwise the cache is published. Online with a token: fresh data is
                    // fetched. Offline: the cache is published, or an error is signalled if it is
                    // empty.
                    if (Helper.isNetworkReachable(context!!)) {
                        if (Personal.accessToken.isEmpty()) {
                            if (mMonthCache.value.isNullOrEmpty()) {
                                requestToken()
                            } else {
                                notifyOther()
                            }
                        } else {
                            notifyMonthDataChanged()
                        }
                    } else {
                        if (mMonthCache.value.isNullOrEmpty()) {
                            Log.e(TAG, "没有网络")
                            context?.contentResolver?.notifyChange(Uri.parse(METHOD_MONTH_ERROR), null)
                        } else {
                            notifyOther()
                        }
                    }
                    // Always returns null, since results arrive later as notifications.
                    null
                }
                else -> super.call(method, arg, extras)
            }
        } catch (e: Exception) {
            // Any exception in the branch is printed and null is returned, with no error
            // notification.
            e.printStackTrace()
            null
        }
    }

    @SuppressLint("CheckResult")
    private fun requestToken() {
        // Refreshes login state before isLogged is checked.
        Personal.updateUserInfo()
        if (Personal.isLogged) {
            // Unix seconds; the same value is sent and signed.
            val time = System.currentTimeMillis() / 1000
            val ua = getUa()
            // The MD5 input is ua, secret and time concatenated in that order.
            val signature = MyFactory.toMD5(ua + AppConf.appSecret + time)
            LoginApi.server.requestToken(
                    ua,
                    time,
                    signature)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Storing the token lets later calls skip straight to
                        // notifyMonthDataChanged.
                        Personal.accessToken = it.data.access_token
                        Personal.accessUid = it.data.uid
                        notifyMonthDataChanged()
                    }, {
                        Log.e(TAG, "网络异常，请求数据失败")
                        context?.contentResolver?.notifyChange(Uri.parse(METHOD_MONTH_ERROR), null)
                        it.printStackTrace()
                    })
        } else {
            Log.e(TAG, "没有登录个人中心")
            context?.contentResolver?.notifyChange(Uri.parse(METHOD_MONTH_ERROR), null)
        }

    }

    private fun getUa(): String {
        val osVersion = "Android" + Build.VERSION.RELEASE
        val device = Build.MODEL
        val appId = AppConf.appId.toString()
        val serialId = Helper.getSerialId(context)
        // For example, release 10 on model X gives "1/Android10/X/<appId>/5.1.0/<serialId>".
        val ua = "1/$osVersion/$device/$appId/5.1.0/$serialId"

        return ua
    }

    private fun notifyMonthDataChanged() {
        // For example, Personal.gradeId 2 with no gradeId extra requests gradeId 3.
        val gradeId = if (mGradeId == 0) Personal.gradeId + 1 else mGradeId
        val queryMap = CommonQueryMap.get()
        queryMap["gradeId"] = gradeId

        ReciteApi.server.requestWeekRank(queryMap = queryMap)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        // Empty data leaves the cache unchanged and sends no notification, neither
                        // success nor error.
                        if (it.data.isNotEmpty() && context != null) {
                            mMonthCache.value = Gson().toJson(it.data)
                            notifyOther()
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "请求异常")
                        context?.contentResolver?.notifyChange(Uri.parse(METHOD_MONTH_ERROR), null)
                        e.printStackTrace()
                    }
                }, {
                    Log.e(TAG, "网络异常，请求数据失败")
                    context?.contentResolver?.notifyChange(Uri.parse(METHOD_MONTH_ERROR), null)
                    it.printStackTrace()
                })
    }

    private fun notifyOther() {
        try {
            val list = Gson().fromJson<ArrayList<Work>>(
                    mMonthCache.value
                    , object : TypeToken<ArrayList<Work>>() {}.type
            )

            val uri = Uri.Builder().scheme("content").authority("com.dralatro.RBPushProvider")
                    .appendPath("push_content").build()
            val values = ContentValues().apply {
                put("appPkg", "com.dralatro.recitesquare")
                // Only the first element is pushed; an empty list throws here, and the catch below
                // skips both notifications.
                put("content", Gson().toJson(list[0]))
                put("gradeId", mGradeId)
                put("createTime", System.currentTimeMillis())
                put("moduleId", 3)
                put("moduleName", "朗诵广场")
            }
            // Month observers are notified before the push row is inserted.
            context?.contentResolver?.notifyChange(Uri.parse(NOTIFY_URI_MONTH), null)
            context?.contentResolver?.insert(uri, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Echoes the uri without storing the values.
        return uri
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        // Reports one affected row without changing anything, and so does update.
        return 1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 1
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return null
    }
}
