/*
 * Shared base for the app's activities that ties lifecycle callbacks to logging, analytics and
 * login handling. Each resume clears the paused flag, asks again for runtime permissions and has
 * LoginManager check the login with this activity as its callback. A token refresh then goes first
 * to the activity's own hook and then to each attached BaseFragment. Start and stop are reported
 * to AliLogUtil, and destroy releases LoginManager.
 */
package com.dralatro.recitesquare.module.controller.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.dralatro.recitesquare.module.controller.fragment.BaseFragment
import com.dralatro.recitesquare.module.login.LoginManager
import com.dralatro.recitesquare.util.AliLogUtil
import com.dralatro.recitesquare.util.Personal
import com.dralatro.recitesquare.util.Toasty
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * 基础的activity，处理一般性问题与模板代码。检查权限等等
 */
open class BaseActivity : AppCompatActivity(), LoginManager.LoginCallback {

    /**
     * Read from the runtime class on each access, so a subclass logs under its own name, such as
     * PersonalActivity.
     */
    val TAG: String
        get() = this::class.java.simpleName
    /**
     * Lazy, so the main-thread Handler is only created the first time a subclass uses it.
     */
    protected val mHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * True from onPause until the next onResume; it is protected so subclasses can read it.
     */
    protected var isPaused: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PersonalActivity calls super.onCreate first, so the shared Personal data is updated
        // before its layout setup runs.
        Personal.updateUserInfo()

        Log.d(TAG, "onCreate")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        isPaused = false
        // Runs on every resume, so a permission taken away while the app was in the background is
        // asked for again on return.
        checkPermission()
        // This activity is passed as the LoginCallback, so token refreshes come back through
        // onTokenRefresh below.
        LoginManager.check(this, this)
    }

    override fun onTokenRefresh() {
        Log.e("devlog", "onTokenRefresh")
        onLoginTokenRefresh()
        // Only the top-level fragments in supportFragmentManager are visited, and any that do not
        // extend BaseFragment are skipped.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment !is BaseFragment) continue
            fragment.onLoginTokenRefresh()
        }
    }

    /**
     * Empty by default; subclasses override it to reload data after a token refresh.
     */
    protected open fun onLoginTokenRefresh() {}

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        AliLogUtil.onActivityStart(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        isPaused = true
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
        AliLogUtil.onActivityStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        LoginManager.release()
        Log.d(TAG, "onDestroy")
    }

    @SuppressLint("CheckResult")
    private fun checkPermission() {
        RxPermissions(this)
            .request(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
            .subscribe { granted: Boolean? ->
                if (granted == false) {
                    // RxPermissions request emits one combined result that is true only when all
                    // four permissions are granted. Any denial shows this toast and closes the
                    // activity. A null result is not false, so it does nothing.
                    Toasty.showToast(this, "很遗憾，缺少必要权限")
                    finish()
                }
            }
    }
}
