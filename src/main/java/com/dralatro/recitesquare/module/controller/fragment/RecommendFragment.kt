/*
 * Shows two three-column grids, one of recommended resources and one of selected works, filled by
 * two network requests that run one after the other. requestRecommend asks for recommendations
 * with a limit of 6 and, on success, calls requestSelected, which closes the refresh header, sets
 * the loading view's state and hands both lists to their adapters. mRecommend and mSelected keep
 * their contents across reloads, so the loading view shows loading, error or empty only while both
 * are empty. Loading starts from onResume, pull-to-refresh, the loading view's retry and login
 * token refresh, and each request stream ends when the view is destroyed.
 */
package com.dralatro.recitesquare.module.controller.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dralatro.recitesquare.IDManager
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.adapter.RecommendAdapter
import com.dralatro.recitesquare.module.adapter.SelectedAdapter
import com.dralatro.recitesquare.module.api.CommonQueryMap
import com.dralatro.recitesquare.module.api.ReciteApi
import com.dralatro.recitesquare.module.data.Resource
import com.dralatro.recitesquare.module.data.Work
import com.dralatro.recitesquare.module.util.Lifecycle
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.PrettyLoadingView
import com.dralatro.recitesquare.util.Toasty
import com.dralatro.recitesquare.util.setOnclickAnimation
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class RecommendFragment : BaseFragment(), PrettyLoadingView.LoadingListener {

    /**
     * The adapters are created lazily on first access, so they get the context from the time
     * onViewCreated first touches them.
     */
    private val mRecommendAdapter by lazy { RecommendAdapter(context) }
    private val mSelectedAdapter by lazy { SelectedAdapter(context) }
    /**
     * These lists are replaced only by non-empty responses and are never cleared, so they hold the
     * last data that was shown.
     */
    private var mRecommend = arrayListOf<Resource>()
    private var mSelected = arrayListOf<Work>()

    companion object {
        @JvmStatic
        fun newInstance() = RecommendFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_recommend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rcv_recommend).run {
            adapter = mRecommendAdapter
            layoutManager = GridLayoutManager(context, 3)
        }
        requireView().findViewById<RecyclerView>(R.id.rcv_select).run {
            adapter = mSelectedAdapter
            layoutManager = GridLayoutManager(context, 3)
        }

        requireView().findViewById<TextView>(R.id.tv_square).run {
            setOnclickAnimation(true)
            setOnClickListener {
                // Opening the square needs a network, so when none is reachable only a toast is
                // shown.
                if (!Helper.isNetworkReachable(context)) {
                    Toasty.showToast(context, R.string.net_error2)
                } else {
                    IDManager.dispatch(context, "ACTION_SQUARE")
                }
            }
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).run {
            // Load-more is off, so pull-down refresh is the only gesture, and it reruns the whole
            // two-request chain.
            setEnableLoadMore(false)
            setRefreshHeader(ClassicsHeader(context).apply { setEnableLastTime(false) })
            setOnRefreshListener {
                requestRecommend()
            }
        }

        // Makes this fragment the loading view's listener, so its retry action reaches loadRetry.
        requireView().findViewById<PrettyLoadingView>(R.id.view_loading).listener = this

    }


    private fun requestRecommend() {
        val param = CommonQueryMap.get().apply {
            put("limit", 6)
        }
        // takeUntil ends the stream at ON_DESTROY_VIEW, so these callbacks, which all call
        // requireView, do not run after the view is gone.
        ReciteApi.server.requestRecommend(param)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(Lifecycle.bindLifeCycle(lifecycleSubject, Lifecycle.Event.ON_DESTROY_VIEW))
            .doOnSubscribe {
                // The full-screen loading state appears only on a first load; a refresh with
                // cached data shows just the pull header.
                if (mRecommend.isEmpty() && mSelected.isEmpty()) {
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading).textLoading()
                }
            }
            .subscribe({
                // An empty response hides the header and grid, but mRecommend keeps its old items
                // for the empty check later.
                if (it.data.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tv_tag1).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.rcv_recommend).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.tv_tag1).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.rcv_recommend).visibility =
                        View.VISIBLE
                    mRecommend = it.data
                }
                // The selected request runs only after this one succeeds, so both adapters are
                // updated together in requestSelected.
                requestSelected()
            }, {
                // On failure requestSelected never runs, so the refresh header has to be closed
                // here.
                if (mRecommend.isEmpty() && mSelected.isEmpty()) {
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading).error()
                }
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                    .closeHeaderOrFooter()
                it.printStackTrace()
            })
    }

    private fun requestSelected() {
        val param = CommonQueryMap.get().apply {
            put("page", 0)
        }
        ReciteApi.server.requestSelect(param)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(Lifecycle.bindLifeCycle(lifecycleSubject, Lifecycle.Event.ON_DESTROY_VIEW))
            .subscribe({
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                    .closeHeaderOrFooter()
                // Like the recommend section, the square entry and the selected section are hidden
                // when no works come back, and the previous mSelected is then kept.
                var visibility = View.GONE
                if (!it.data.isNullOrEmpty()) {
                    visibility = View.VISIBLE
                    mSelected = it.data
                }
                requireView().findViewById<TextView>(R.id.tv_square).visibility = visibility

                requireView().findViewById<TextView>(R.id.tv_tag2).visibility = visibility
                requireView().findViewById<RecyclerView>(R.id.rcv_select).visibility = visibility
                // Example: on a first load with no recommendations but four selected works, the
                // content is shown with only the recommend section hidden; the empty state appears
                // only when both lists are empty.
                if (mSelected.isEmpty() && mRecommend.isEmpty()) {
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading)
                        .empty("暂无数据")
                } else {
                    mSelectedAdapter.clear()
                    mSelectedAdapter.notify(mSelected)
                    mRecommendAdapter.notify(mRecommend)
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading).success()
                    // cl_content becomes visible only here, after at least one list has data.
                    requireView().findViewById<ConstraintLayout>(R.id.cl_content).visibility =
                        View.VISIBLE
                }
            }, {
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout)
                    .closeHeaderOrFooter()
                // When cached data exists, a failure still sets the loading view to success, so
                // the earlier content stays on screen.
                if (mRecommend.isEmpty() && mSelected.isEmpty()) {
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading).error()
                } else {
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading).success()
                }
                it.printStackTrace()
            })
    }


    override fun loadRetry() {
        requestRecommend()
    }

    override fun onResume() {
        super.onResume()
        // This refetches only while no recommendations are cached; if the server keeps returning
        // none, every resume fetches again.
        if (mRecommend.isEmpty()) {
            requestRecommend()
        }
    }

    /**
     * A refreshed login token reloads both sections even when data is already cached.
     */
    override fun onLoginTokenRefresh() {
        super.onLoginTokenRefresh()
        requestRecommend()
    }

}
