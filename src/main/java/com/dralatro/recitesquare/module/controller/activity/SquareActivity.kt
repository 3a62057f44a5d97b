/*
 * Shows a three-column grid of works fetched page by page. onStart and pull-to-refresh request
 * page 0, load-more requests the next page up to 9, and loadRetry or a token refresh repeat the
 * current page. Each response either fills the adapter, shows an empty or error state when nothing
 * is listed yet, or steps the page counter back.
 */
package com.dralatro.recitesquare.module.controller.activity

import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager

import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.adapter.SelectedAdapter
import com.dralatro.recitesquare.module.api.CommonQueryMap
import com.dralatro.recitesquare.module.api.ReciteApi
import com.dralatro.recitesquare.module.util.ApiUtils
import com.dralatro.recitesquare.util.PrettyLoadingView
import com.dralatro.recitesquare.util.Toasty
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_square.*

class SquareActivity : BaseActivity(), PrettyLoadingView.LoadingListener {

    // The page starts at 0; onStart and pull-to-refresh ask for page 0 again, which replaces the
    // rows shown.
    private var mPage = 0
    private val mSelectedAdapter by lazy { SelectedAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_square)
        view_back.setTitle("作品广场", true) {
            finish()
        }
        rcv_square.adapter = mSelectedAdapter
        rcv_square.layoutManager = GridLayoutManager(rcv_square.context, 3)
        refresh_layout.setEnableLoadMore(true)
        val header = ClassicsHeader(refresh_layout.context)
        header.setEnableLastTime(false)
        refresh_layout.setRefreshHeader(header)
        refresh_layout.setOnRefreshListener {
            mPage = 0
            requestSelected()
        }
        refresh_layout.setOnLoadMoreListener {
            // The increment runs before the range check. From page 0, a load-more asks for page 1.
            // After page 9 the counter goes to 10, the footer closes and the toast shows. mPage
            // then keeps rising with each further load-more until a refresh or onStart sets it
            // back to 0.
            if (++mPage in 0..9) {
                requestSelected()
            } else {
                refresh_layout.closeHeaderOrFooter()
                Toasty.showToast(this, "已加载全部内容～")
            }
        }
        //设置加载界面监听
        view_loading.listener = this
    }

    private fun requestSelected() {
        // The page is captured so the response can tell whether mPage has moved since the request.
        // The rollback below happens only when it has not: page 3 failing while mPage is still 3
        // leaves mPage at 2.
        val page = mPage
        val map = CommonQueryMap.get()
        map["page"] = page
        ReciteApi.server.requestSelect(map)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The full-screen loading text appears only while the grid is empty, so a refresh
                // or load-more over existing rows does not cover them.
                if (mSelectedAdapter.itemCount == 0) {
                    view_loading.textLoading()
                }
            }
            .subscribe({ bean ->
                refresh_layout.closeHeaderOrFooter()
                if (ApiUtils.success(bean.code)) {
                    // An empty page leaves mPage unchanged and shows the empty state only if the
                    // grid has no rows.
                    if (bean.data.isNullOrEmpty()) {
                        if (mSelectedAdapter.itemCount == 0) {
                            view_loading.empty("暂无数据")
                        }
                    } else {
                        view_loading.success()
                        // Only page 0 clears the adapter first; other pages are passed to notify
                        // with the current rows kept.
                        if (page == 0) mSelectedAdapter.clear()
                        mSelectedAdapter.notify(bean.data)
                    }
                } else if (bean.code == 10001) {
                    // This code neither rolls back mPage nor changes the loading view.
                    Toasty.showToast(this, "没有更多数据")
                } else {
                    // A page that failed is asked for again by the next load-more.
                    if (page > 0 && mPage == page) mPage--
                    if (mSelectedAdapter.itemCount == 0) {
                        view_loading.error()
                    }
                }
            }, { t ->
                refresh_layout.closeHeaderOrFooter()
                // A thrown error gets the same rollback and error state as a failed code, after
                // the refresh footer is closed.
                if (page > 0 && mPage == page) mPage--
                if (mSelectedAdapter.itemCount == 0) {
                    view_loading.error()
                }
                t.printStackTrace()
            })
    }

    // Requests the page currently held in mPage again.
    override fun loadRetry() {
        requestSelected()
    }

    override fun onStart() {
        super.onStart()
        // Returning to the screen always reloads from the first page.
        mPage = 0
        requestSelected()
    }

    override fun onLoginTokenRefresh() {
        super.onLoginTokenRefresh()
        requestSelected()
    }
}
