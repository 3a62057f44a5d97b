/*
 * Shows one poem's details and two ranking lists, using the poem id from the ARG_POETRY_ID query
 * parameter of the intent's data URI. Each onStart, loadRetry or token refresh starts a chain of
 * two requests. The week request fills the header, cover and recite buttons, hands its rankings to
 * the first fragment, and on success calls the year request, which fills the second fragment. Only
 * the year request's success marks the loading view done and shows cl_content. A failure in either
 * step shows the error state and hides the content, and a retry starts again from the week
 * request.
 */
package com.dralatro.recitesquare.module.controller.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment

import com.dralatro.recitesquare.Activity.ReadActivity
import com.dralatro.recitesquare.Adapter.TabFragmentPagerAdapter
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.Data.MResource
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.api.CommonQueryMap
import com.dralatro.recitesquare.module.api.ReciteApi
import com.dralatro.recitesquare.module.controller.fragment.ProductRankFragment
import com.dralatro.recitesquare.util.CircleCornerForm
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.OnFragmentInteractionListener
import com.dralatro.recitesquare.util.PrettyLoadingView
import com.dralatro.recitesquare.util.Toasty
import com.dralatro.recitesquare.util.gson
import com.dralatro.recitesquare.util.setOnclickAnimation
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_poetry.*

import java.io.Serializable

class PoetryActivity : BaseActivity(), OnFragmentInteractionListener,
    PrettyLoadingView.LoadingListener {

    /**
     * Both fragments come from the same factory and differ only by their pager position (week at
     * 0, year at 1) and by which request's rankings they receive through notify.
     */
    private val mWeekRankFragment by lazy { ProductRankFragment.newInstance() }
    private val mYearRankFragment by lazy { ProductRankFragment.newInstance() }

    /**
     * Stays empty when the intent has no data URI or the URI lacks ARG_POETRY_ID, and in that case
     * the empty string is sent as resource_id.
     */
    private var mPoetryId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poetry)
        mPoetryId = intent
            ?.data
            ?.getQueryParameter("ARG_POETRY_ID") ?: ""
        // The threshold is (393 - 161) × density, truncated to pixels. For example, at density 3.0
        // it is 232 × 3 = 696, so the toolbar appears once verticalOffset reaches -696 or lower,
        // and the top content is hidden in its place.
        val ratio = resources.displayMetrics.density
        // Show the collapsed toolbar once the app bar has scrolled past the header content
        appBarLayout.addOnOffsetChangedListener { _, verticalOffset ->
            if (verticalOffset <= -(393 * ratio - 161 * ratio).toInt()) {
                toolbar.visibility = View.VISIBLE
                cl_top_content.visibility = View.INVISIBLE
            } else {
                toolbar.visibility = View.INVISIBLE
                cl_top_content.visibility = View.VISIBLE
            }
        }
        fl_back1.setOnClickListener { finish() }
        fl_back2.setOnClickListener { finish() }
        val fragmentManager = supportFragmentManager
        // The fragment list and the title list are matched by index, so both must keep the same
        // order: week first, year second.
        val fragments = ArrayList<Fragment>()
        fragments.add(mWeekRankFragment)
        fragments.add(mYearRankFragment)
        val titles = ArrayList<String>()
        titles.add(rank_pager.resources.getString(R.string.week_rank))
        titles.add(rank_pager.resources.getString(R.string.year_rank))
        val tabFragmentPagerAdapter = TabFragmentPagerAdapter(fragmentManager, fragments, titles)
        rank_pager.adapter = tabFragmentPagerAdapter
        rank_pager.currentItem = 0
        // Both tab strips are attached to the one pager, so they show the same pages.
        rank_tab1.setViewPager(rank_pager)
        rank_tab2.setViewPager(rank_pager)
        //设置加载界面监听
        view_loading.listener = this
        Log.i("PrettyLoadingView","dbg--view_loading5:${view_loading}")
    }

    private fun requestPoetryWeekRank() {
        val map = CommonQueryMap.get()
        map["resource_id"] = mPoetryId
        Log.i("PrettyLoadingView","dbg--view_loading0:${view_loading}")
        // The request runs on the io scheduler and the result is delivered on the main thread,
        // where the views are touched.
        ReciteApi.server
            .requestPoetryWeekRank(map)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                Log.i("PrettyLoadingView","dbg--view_loading:${view_loading}")
            }
            .subscribe({ bean ->
                Log.i("PrettyLoadingView","dbg--view_loading3:${view_loading}")
                tv_name2.text = bean.resource.title
                tv_author.text = bean.resource.author
                // Every @ is dropped and every # becomes a line break, then the text is wrapped in
                // corner brackets. For example, "ab@c#d" gives "「abc\nd」".
                tv_content.text =
                    "「" + bean.resource.content.replace("@", "").replace("#", "\n") + "」"
                // With no cover path the image load is skipped, and iv_cover keeps whatever it
                // already shows.
                if (bean.resource.cover_s.isNotEmpty()) {
                    Picasso.with(this)
                        .load(AppConf.resourcePrefix + bean.resource.cover_s).error(R.drawable.text_icon_default)
                        .transform(CircleCornerForm())
                        .resize(317, 182)
                        .into(iv_cover)
                }
                mWeekRankFragment.notify(bean.rankings, mPoetryId)
                // These click listeners are set again on every successful response, replacing the
                // earlier ones, so a click always uses the latest bean.
                val btnRecite = btn_recite
                btnRecite.setOnclickAnimation(true)
                btnRecite.setOnClickListener {
                    val context = this
                    if (Helper.isNetworkReachable(context)) {
                        // The JSON round trip builds a new MResource from the response's resource
                        // object. That object is passed to ReadActivity as a Serializable extra
                        // along with haveContent = false.
                        val resource = gson.fromJson(
                            gson.toJson(bean.resource),
                            MResource::class.java
                        )
                        val intent = Intent(context, ReadActivity::class.java)
                        intent.putExtra("resource", resource as Serializable)
                        intent.putExtra("haveContent", false)
                        startActivity(intent)
                    } else {
                        Toasty.showToast(context, R.string.net_error2)
                    }
                }
                // Same action as btn_recite, without the click animation.
                btn_recite2.setOnClickListener {
                    val context = this
                    if (Helper.isNetworkReachable(context)) {
                        val resource = gson.fromJson(
                            gson.toJson(bean.resource),
                            MResource::class.java
                        )
                        val intent = Intent(context, ReadActivity::class.java)
                        intent.putExtra("resource", resource as Serializable)
                        intent.putExtra("haveContent", false)
                        startActivity(intent)
                    } else Toasty.showToast(context, R.string.net_error2)
                }
                // The year request starts only after the week response has been applied, so the
                // two rankings never load in parallel.
                requestPoetryYearRank()
            }, { t ->
                view_loading.error()
                cl_content.visibility = View.INVISIBLE
                t.printStackTrace()
            })
    }

    private fun requestPoetryYearRank() {
        val map = CommonQueryMap.get()
        map["resource_id"] = mPoetryId
        Log.i("PrettyLoadingView","dbg--view_loading4:${view_loading}")
        ReciteApi.server
            .requestPoetryYearRank(map)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bean ->
                cl_content.visibility = View.VISIBLE
                view_loading.success()
                Log.i("PrettyLoadingView","dbg--view_loading2:${view_loading}")
                mYearRankFragment.notify(bean.rankings, mPoetryId)
            }, { t ->
                view_loading.error()
                cl_content.visibility = View.INVISIBLE
                t.printStackTrace()
            })
    }

    /**
     * A retry restarts the chain from the week request, which reloads the header and both
     * rankings.
     */
    override fun loadRetry() {
        requestPoetryWeekRank()
    }

    /**
     * Runs on every start, so returning to this screen reloads all of its data.
     */
    override fun onStart() {
        super.onStart()
        Log.i("PrettyLoadingView","dbg--view_loading6:${view_loading}")
        requestPoetryWeekRank()
    }

    /**
     * After a token refresh the whole chain is requested again.
     */
    override fun onLoginTokenRefresh() {
        super.onLoginTokenRefresh()
        requestPoetryWeekRank()
    }

    /**
     * Fragment interactions are ignored.
     */
    override fun onFragmentInteraction(tag: String, action: String, bundle: Bundle?) {}
}
