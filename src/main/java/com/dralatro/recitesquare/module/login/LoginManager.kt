/*
 * Gets and keeps an access token for the logged-in user and publishes it through Personal. check()
 * stores the callback and context and opens the token preference once. For a logged-in user it
 * runs checkToken, forcing a new request when the uid differs from the previous check; otherwise
 * it shows the personal login dialog. Each successful request updates memory, cache and Personal
 * and calls onTokenRefresh, and each failure shows LoginDialog, whose retry repeats the last
 * request kind recorded in mRetryStatus.
 */
package com.dralatro.recitesquare.module.login

import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.Tools.MyFactory
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.Personal
import com.dralatro.recitesquare.util.Preference

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object LoginManager {

    /**
     * Uid from the previous check; it starts empty, so the first check with a nonempty uid forces
     * a new token.
     */
    private var mUserId = ""
    /**
     * Latest token from cache or server; the refresh call sends an empty refresh token while it is
     * null.
     */
    private var mTokenInfo: LoginInfo? = null
    private var context: Context? = null
    private var mPersonalLoginDialog: PersonalLoginDialog? = null
    private var mLoginDialog: LoginDialog? = null
    /**
     * Holds LoginInfo as JSON; null until the first check, and checkToken does nothing while it is
     * null.
     */
    private var mTokenCache: Preference<String>? = null

    interface LoginCallback {
        fun onTokenRefresh()
    }

    /**
     * Replaced on each check, so only the latest caller hears of new tokens.
     */
    private var callback: LoginCallback? = null

    fun release() {
        mPersonalLoginDialog?.dismiss()
        mLoginDialog?.dismiss()
    }

    fun check(context: Context, callback: LoginCallback) {
        LoginManager.callback = callback
        this.context = context
        if (mTokenCache == null) {
            mTokenCache = Preference.token(context)
        }
        Personal.updateUserInfo()
        if (Personal.isLogged) {
            // E.g. previous uid 7, now 9: checkToken(true) ignores the cache and requests a new
            // token.
            if (mUserId != Personal.uid) {
                mUserId = Personal.uid
                checkToken(true)
            } else {
                checkToken(false)
            }
        } else {
            showPersonalLoginDialog()
        }
    }

    private fun showPersonalLoginDialog() {
        try {
            // A null context shows nothing; an earlier dialog is dismissed first so only one stays
            // open, and any exception is printed and dropped.
            context?.let {
                mPersonalLoginDialog?.dismiss()
                mPersonalLoginDialog = null
                mPersonalLoginDialog = PersonalLoginDialog.Builder(it).build()
                mPersonalLoginDialog?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showLoginCheckDialog() {
        try {
            context?.let {
                mLoginDialog?.dismiss()
                mLoginDialog = null
                mLoginDialog = LoginDialog.Builder(it).apply {
                    // mRetryStatus is read at click time: 1 repeats requestToken, 2 repeats
                    // requestRefreshToken, any other value sends nothing.
                    onRetry = {
                        when (mRetryStatus) {
                            1 -> {
                                requestToken()
                            }
                            2 -> {
                                requestRefreshToken()
                            }
                        }
                    }
                }.build()
                mLoginDialog?.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * force, an empty cache or a cached token differing from Personal.accessToken all lead to
     * requestToken; a matching unexpired token needs no request.
     */
    private fun checkToken(force: Boolean) {
        mTokenCache?.let {
            val token = it.value
            if (!token.isNullOrEmpty() && !force) {
                mTokenInfo = Gson().fromJson(mTokenCache!!.value, LoginInfo::class.java)
                if (Personal.accessToken.isNotEmpty() && Personal.accessToken == mTokenInfo?.access_token) {
                    // Expiries are Unix seconds: with access_expire 1000 and now 999 the
                    // difference 1 keeps the token; at now 1000 the difference 0 counts as
                    // expired.
                    if ((mTokenInfo?.access_expire ?: 0L) - System.currentTimeMillis() / 1000 > 0L) {
                        // token 可用
                        if (Personal.accessToken.isEmpty()) {
                            Personal.accessToken = mTokenInfo?.access_token ?: ""
                            Personal.accessUid = mTokenInfo?.uid ?: 0
                            callback?.onTokenRefresh()
                        }
                    } else {
                        if ((mTokenInfo?.refresh_expire ?: 0L) - System.currentTimeMillis() / 1000 > 0L) {
                            // refresh token 可用
                            requestRefreshToken()
                        } else {
                            // 无可用 token，重新获取
                            requestToken()
                        }
                    }
                } else {
                    requestToken()
                }
            } else {
                // token 无效
                requestToken()
            }
        }

    }

    // 1: last request was requestToken, 2: last request was requestRefreshToken
    private var mRetryStatus = 0
    /**
     * Signs and sends a new-token request off the main thread and handles the reply on it;
     * doOnSubscribe sets mRetryStatus to 1 before sending so a retry repeats this call.
     */
    private fun requestToken() {
        val t = System.currentTimeMillis() / 1000
        val ua = getUa()
        // The same seconds value t goes into the digest and into the query.
        val md5 = MyFactory.toMD5("$ua${AppConf.appSecret}$t")
        LoginApi
            .server
            .requestToken(ua, t, md5)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mRetryStatus = 1 }
            .subscribe({ bean ->
                if (bean.ok == 1) {
                    mTokenInfo = bean.data
                    mTokenCache?.let { it.value = Gson().toJson(bean.data) }
                    Personal.accessToken = bean.data.access_token
                    Personal.accessUid = bean.data.uid
                    callback?.onTokenRefresh()
                } else {
                    showLoginCheckDialog()
                }
            }, { e ->
                showLoginCheckDialog()
                e.printStackTrace()
            })
    }

    /**
     * Same as requestToken but exchanges the stored refresh token and sets mRetryStatus to 2.
     */
    private fun requestRefreshToken() {
        val t = System.currentTimeMillis() / 1000
        val ua = getUa()
        val md5 = MyFactory.toMD5("$ua${AppConf.appSecret}$t")
        LoginApi
            .server
            .refreshToken(ua, t, md5, refresh_token = mTokenInfo?.refresh_token ?: "")
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mRetryStatus = 2 }
            .subscribe({ bean ->
                if (bean.ok == 1) {
                    mTokenInfo = bean.data
                    mTokenCache?.let { it.value = Gson().toJson(bean.data) }
                    Personal.accessToken = bean.data.access_token
                    Personal.accessUid = bean.data.uid
                    callback?.onTokenRefresh()
                } else {
                    showLoginCheckDialog()
                }
            }, { e ->
                showLoginCheckDialog()
                e.printStackTrace()
            })
    }

    /**
     * Fields are joined by slashes; any exception yields an empty ua, which is still signed and
     * sent.
     */
    private fun getUa(): String {
        try {
            return "1/Android${Build.VERSION.RELEASE}/${Build.MODEL}/${AppConf.appId}/5.1.0/${Helper.getSerialId(context)}"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

}
