/*
 * Shows one user's profile page: avatar, name, grade, location, follower and follow counts, a
 * four-column grid of works, and a follow toggle. The target uid comes from the launch intent's
 * data URI. requestPersonalInfo fills the page from the server and sets isFollowed, and that flag
 * decides whether a tap on either follow button sends a follow or an unfollow. The header exists
 * twice, once in the expanded top content and once in the collapsed toolbar, so each update is
 * written to both copies of every view. The info is reloaded on start, on retry from the loading
 * view and after a login token refresh.
 */
package com.dralatro.recitesquare.module.controller.activity

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.adapter.PersonalProductAdapter
import com.dralatro.recitesquare.module.api.CommonQueryMap
import com.dralatro.recitesquare.module.api.ReciteApi
import com.dralatro.recitesquare.module.data.PersonalInfoBean
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.Personal
import com.dralatro.recitesquare.util.PrettyLoadingView
import com.dralatro.recitesquare.util.Toasty
import com.dralatro.recitesquare.util.appendX
import com.dralatro.recitesquare.util.setOnclickAnimation
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * 个人中心界面
 */
class PersonalActivity : BaseActivity(), PrettyLoadingView.LoadingListener {

    /**
     * Created on first access, which is the RecyclerView setup in onCreate.
     */
    private val mAdapter by lazy { PersonalProductAdapter(this) }
    /**
     * Stays empty when the intent has no ARG_UID query parameter. It is sent as target_uid and as
     * follow_uid.
     */
    private var mUid = ""
    /**
     * Mirrors the server's follow state. It is set from the info response and after a follow or
     * unfollow succeeds, and it never changes on failure.
     */
    private var isFollowed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal)
        mUid = intent?.data?.getQueryParameter("ARG_UID") ?: ""
        val density = resources.displayMetrics.density
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                if (verticalOffset <= -(242*density - 81*density).toInt()) {
                    findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.cl_top_content).visibility = View.INVISIBLE
                } else {
                    findViewById<Toolbar>(R.id.toolbar).visibility = View.INVISIBLE
                    findViewById<ConstraintLayout>(R.id.cl_top_content).visibility = View.VISIBLE
                }
            }
        )
        // Each header copy has its own back area, and both close the page.
        findViewById<FrameLayout>(R.id.fl_back1).setOnClickListener { finish() }
        findViewById<FrameLayout>(R.id.fl_back2).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.rcv_product).run {
            adapter = mAdapter
            layoutManager = GridLayoutManager(this@PersonalActivity, 4)
        }
        findViewById<PrettyLoadingView>(R.id.view_loading).listener = this
        findViewById<Button>(R.id.btn_subscribe).setOnclickAnimation(true)
        // The network is checked before any request, so a tap while offline only shows the toast
        // and leaves the spinners and the follow state untouched.
        findViewById<Button>(R.id.btn_subscribe).setOnClickListener {
            if (!Helper.isNetworkReachable(this)) {
                Toasty.showToast(this, R.string.net_error2)
                return@setOnClickListener
            }
            // The local flag, not the button's selection, picks which request is sent.
            if (isFollowed) requestUnfollow() else requestFollow()
        }
        findViewById<Button>(R.id.btn_subscribe2).setOnclickAnimation(true)
        // Same behaviour as the first button, for the collapsed toolbar copy.
        findViewById<Button>(R.id.btn_subscribe2).setOnClickListener {
            if (!Helper.isNetworkReachable(this)) {
                Toasty.showToast(this, R.string.net_error2)
                return@setOnClickListener
            }
            if (isFollowed) requestUnfollow() else requestFollow()
        }
        // onStart follows onCreate and also calls requestPersonalInfo, so on first launch two info
        // requests are sent.
        requestPersonalInfo()
    }

    private fun requestFollow() {
        ReciteApi.server.requestFollow(
            CommonQueryMap.get(),
            LinkedHashMap<String, RequestBody>().apply {
                // Each form field is sent as a plain-text UTF-8 RequestBody in a map keyed by
                // field name; LinkedHashMap keeps the insertion order.
                val mineUid = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), mUid)
                put("follow_uid", mineUid)
                // The fixed string "pad" is the same value that requestPersonalInfo sends as
                // target_platform.
                val type = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), "pad")
                put("follow_platform", type)
            })
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Both spinners are shown because either header copy may be the visible one.
                findViewById<ProgressBar>(R.id.view_follow_loading).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.view_follow_loading2).visibility = View.VISIBLE
            }
            // The spinners go whatever the outcome; a failure also says so.
            .doFinally {
                findViewById<ProgressBar>(R.id.view_follow_loading).visibility = View.GONE
                findViewById<ProgressBar>(R.id.view_follow_loading2).visibility = View.GONE
            }
            .subscribe({ t: PersonalInfoBean ->
                isFollowed = true
                findViewById<Button>(R.id.btn_subscribe).isSelected = true
                findViewById<Button>(R.id.btn_subscribe2).isSelected = true
            }, { e: Throwable ->
                Toasty.showToast(this, R.string.net_error2)
                e.printStackTrace()
            })
    }

    private fun requestUnfollow() {
        // Same request shape, threading and spinner handling as requestFollow, sent to the
        // unfollow call. Success clears isFollowed and deselects both buttons.
        ReciteApi.server.requestUnfollow(
            CommonQueryMap.get(),
            LinkedHashMap<String, RequestBody>().apply {
                put("follow_uid",
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), mUid))
                put("follow_platform",
                    RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), "pad"))
            })
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                findViewById<ProgressBar>(R.id.view_follow_loading).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.view_follow_loading2).visibility = View.VISIBLE
            }
            // The spinners go whatever the outcome; a failure also says so.
            .doFinally {
                findViewById<ProgressBar>(R.id.view_follow_loading).visibility = View.GONE
                findViewById<ProgressBar>(R.id.view_follow_loading2).visibility = View.GONE
            }
            .subscribe({ t: PersonalInfoBean ->
                isFollowed = false
                findViewById<Button>(R.id.btn_subscribe).isSelected = false
                findViewById<Button>(R.id.btn_subscribe2).isSelected = false
            }, { e: Throwable ->
                Toasty.showToast(this, R.string.net_error2)
                e.printStackTrace()
            })
    }

    private fun requestPersonalInfo() {
        // The target fields are added to the common query parameters rather than sent as a body.
        ReciteApi.server.requestPersonalInfo(CommonQueryMap.get().apply {
            put("target_uid", mUid)
            put("target_platform", "pad")
        }).subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The loading state is shown on subscribe and is replaced by success, empty or
                // error in the callbacks below.
                findViewById<PrettyLoadingView>(R.id.view_loading).textLoading()
            }
            .subscribe({ t: PersonalInfoBean ->
                if (mUid == Personal.accessUid.toString()) {
                    findViewById<Button>(R.id.btn_subscribe).visibility = View.INVISIBLE
                    findViewById<Button>(R.id.btn_subscribe2).visibility = View.INVISIBLE
                } else {
                    findViewById<Button>(R.id.btn_subscribe).visibility = View.VISIBLE
                    findViewById<Button>(R.id.btn_subscribe2).visibility = View.VISIBLE
                }
                // The server's followed flag sets both isFollowed and the selection, so the next
                // tap picks the right request.
                if (t.followed) {
                    isFollowed = true
                    findViewById<Button>(R.id.btn_subscribe2).isSelected = true
                    findViewById<Button>(R.id.btn_subscribe).isSelected = true
                } else {
                    isFollowed = false
                    findViewById<Button>(R.id.btn_subscribe2).isSelected = false
                    findViewById<Button>(R.id.btn_subscribe).isSelected = false
                }
                // For your own profile the bitmap cached in Personal is used. If none is cached,
                // both avatar views keep what they already show.
                if (t.user.profile.uid == Personal.accessUid) {
                    if (Personal.avatarBp != null) {
                        findViewById<CircleImageView>(R.id.iv_avatar).setImageBitmap(Personal.avatarBp)
                        findViewById<CircleImageView>(R.id.iv_avatar2).setImageBitmap(Personal.avatarBp)
                    }
                } else {
                    // For other users, an empty URL leaves the avatars untouched. Otherwise
                    // Picasso loads the image while skipping its memory cache, and a failed load
                    // shows the default avatar drawable.
                    if (t.user.profile.avatar.isNotEmpty()) {
                        Picasso.with(this@PersonalActivity).load(t.user.profile.avatar)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .error(R.drawable.ic_dralatro_avatar)
                            .into(findViewById<CircleImageView>(R.id.iv_avatar))
                        Picasso.with(this@PersonalActivity).load(t.user.profile.avatar)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .error(R.drawable.ic_dralatro_avatar)
                            .into(findViewById<CircleImageView>(R.id.iv_avatar2))
                    }
                }
                findViewById<TextView>(R.id.tv_name).text = t.user.profile.realname
                findViewById<TextView>(R.id.tv_name2).text = t.user.profile.realname
                findViewById<TextView>(R.id.tv_grade).text = t.user.profile.grade
                // Example: province A and city B give "A-B".
                findViewById<TextView>(R.id.tv_local).text =
                    "${t.user.profile.province}-${t.user.profile.city}"
                // Example: follower_num 12 gives "粉丝  12", with the black span applied to the
                // appended count.
                findViewById<TextView>(R.id.tv_fan).text =
                    SpannableStringBuilder().apply {
                        append("粉丝  ")
                        appendX(t.user.follower_num.toString(),
                            ForegroundColorSpan(Color.parseColor("#000000")),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                findViewById<TextView>(R.id.tv_subscribe).text =
                    SpannableStringBuilder().apply {
                        append("关注  ")
                        appendX(t.user.follow_num.toString(),
                            ForegroundColorSpan(Color.parseColor("#000000")),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                // Null or empty works show the empty state with its message. Otherwise the loading
                // view switches to success and the adapter receives the list.
                if (t.works.isNullOrEmpty()) {
                    findViewById<PrettyLoadingView>(R.id.view_loading).empty("暂无作品上传")
                } else {
                    findViewById<PrettyLoadingView>(R.id.view_loading).success()
                    mAdapter.notify(t.works)
                }
            }, { e: Throwable ->
                if (mAdapter.itemCount == 0) {
                    findViewById<PrettyLoadingView>(R.id.view_loading).error()
                }
                e.printStackTrace()
            })
    }

    override fun onStart() {
        super.onStart()
        // Reloads each time the page becomes visible again, so the counts and the follow state are
        // refreshed.
        requestPersonalInfo()
    }

    /**
     * Called through PrettyLoadingView.LoadingListener, registered in onCreate; it sends the info
     * request again.
     */
    override fun loadRetry() {
        requestPersonalInfo()
    }

    /**
     * Reloads the page after BaseActivity passes on a login token refresh.
     */
    override fun onLoginTokenRefresh() {
        super.onLoginTokenRefresh()
        requestPersonalInfo()
    }
}
