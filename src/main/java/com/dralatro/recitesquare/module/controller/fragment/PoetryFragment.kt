/*
 * Shows poetry grouped by author, fetched from ReciteApi when the view resumes with an empty
 * ll_root, on pull-to-refresh, on retry from the loading view and on a login token refresh. Each
 * successful response rebuilds ll_root as an author heading followed by a three-column grid for
 * each category. PrettyLoadingView shows its loading, empty and error states only while ll_root is
 * GONE, so once content has appeared, a later failure or empty result leaves it on screen.
 * Requests run on the io scheduler and deliver results on the main thread.
 */
package com.dralatro.recitesquare.module.controller.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.adapter.RecommendAdapter
import com.dralatro.recitesquare.module.api.CommonQueryMap
import com.dralatro.recitesquare.module.api.ReciteApi
import com.dralatro.recitesquare.module.data.CategoryResource
import com.dralatro.recitesquare.module.data.CategoryResourceBean
import com.dralatro.recitesquare.module.data.Resource
import com.dralatro.recitesquare.module.util.Lifecycle
import com.dralatro.recitesquare.module.util.Lifecycle.bindLifeCycle
import com.dralatro.recitesquare.util.PrettyLoadingView
import com.dralatro.recitesquare.util.dp2px
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import kotlin.jvm.JvmStatic

class PoetryFragment: BaseFragment(), PrettyLoadingView.LoadingListener {

    companion object {
        @JvmStatic
        fun newInstance() = PoetryFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the layout without calling the base onCreateView.
        return inflater.inflate(R.layout.fragment_peotry, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Routes the loading view's retry action to loadRetry.
        requireView().findViewById<PrettyLoadingView>(R.id.view_loading)
            .listener = this
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout)
            .refreshHeader
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).apply {
            // Load-more is off, so only pulling down triggers a refresh; the header hides its
            // last-refresh time.
            setEnableLoadMore(false)
            setRefreshHeader(ClassicsHeader(context).apply { setEnableLastTime(false) })
            setOnRefreshListener {
                requestCategoryResources()
            }
        }

    }

    private fun requestCategoryResources() {
        ReciteApi.server.requestCategoryResources(
            CommonQueryMap.get().apply {
                put("id", 1)
                put("limit", 6)
            })
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            // Ends with the view, which its callbacks fill; a new view asks again on resume.
            .takeUntil(lifecycleSubject.bindLifeCycle(Lifecycle.Event.ON_DESTROY_VIEW))
            .doOnSubscribe {
                // Shows the loading text only when nothing is displayed yet; a refresh over
                // existing content shows only the refresh header.
                if (requireView().findViewById<LinearLayout>(R.id.ll_root).visibility == View.GONE) {
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading).textLoading()
                }
            }
            .subscribe({ bean: CategoryResourceBean ->
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).closeHeaderOrFooter()
                // Decided by bean.count rather than the size of bean.data; with a count of 0 and
                // content already shown, the old content stays.
                if (bean.count > 0) {
                    // Clears earlier children so that a refresh replaces the content instead of
                    // appending to it.
                    requireView().findViewById<LinearLayout>(R.id.ll_root).removeAllViews()
                    bean.data.forEach { categoryResource: CategoryResource ->
                        var author = categoryResource.author.name
                        if (categoryResource.author.description.isNotEmpty()) {
                            // A name "A" with description "B" becomes "A：B", joined by a
                            // full-width colon; an empty description leaves just the name.
                            author = "$author：${categoryResource.author.description}"
                        }
                        newAuthor(author)
                        newPoetry(categoryResource.resources)
                    }
                    // Hides the loading state, then reveals the content, which also stops later
                    // loading, empty and error states from showing.
                    requireView().findViewById<PrettyLoadingView>(R.id.view_loading).success()
                    requireView().findViewById<LinearLayout>(R.id.ll_root).visibility = View.VISIBLE
                } else {
                    if (requireView().findViewById<LinearLayout>(R.id.ll_root).visibility == View.GONE) {
                        requireView().findViewById<PrettyLoadingView>(R.id.view_loading).empty("暂无数据")
                    }
                }
            },
                { e: Throwable ->
                    requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).closeHeaderOrFooter()
                    // On failure the header is closed either way, but the error state only
                    // replaces an empty screen.
                    if (requireView().findViewById<LinearLayout>(R.id.ll_root)?.visibility == View.GONE) {
                        requireView().findViewById<PrettyLoadingView>(R.id.view_loading).error()
                    }
                    e.printStackTrace()
                })
    }


    private fun newAuthor(author: String) {
        requireView().findViewById<LinearLayout>(R.id.ll_root).addView(
            TextView(requireContext()).apply {
                // 12 dp gap between the tag icon and the text.
                val px12 = 12.dp2px(requireContext())
                setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_purple_tag
                    ), null, null, null
                )
                compoundDrawablePadding = px12
                // Vertical padding uses 7 * 4 = 28 as input to dp2px, the same for top and bottom.
                setPadding(0, (7 * 4).dp2px(requireContext()), 0, (7 * 4).dp2px(requireContext()))
                text = author
                textSize = 21f
                isFocusable = true
                isFocusableInTouchMode = true
                setTextColor(ContextCompat.getColor(requireContext(), R.color.color_black))
            }
        )
    }

    /**
     * Each category gets its own RecyclerView, added after its heading so the order in ll_root
     * stays heading then grid.
     */
    private fun newPoetry(list: ArrayList<Resource>) {
        val recommendProductRcv = RecyclerView(requireContext())
        val recommendProductAdapter = RecommendAdapter(requireContext())
        recommendProductRcv.apply {
            // Nested scrolling is turned off on each inner grid.
            isNestedScrollingEnabled = false
            layoutManager = GridLayoutManager(context, 3)
            adapter = recommendProductAdapter
        }
        requireView().findViewById<LinearLayout>(R.id.ll_root).addView(recommendProductRcv)
        // Data is handed to the adapter after the list is attached to ll_root.
        recommendProductAdapter.notify(list)
    }

    override fun loadRetry() {
        requestCategoryResources()
    }

    /**
     * Fetches only when ll_root has no children, so resuming a screen that already has content
     * does not fetch again.
     */
    override fun onResume() {
        super.onResume()
        if (requireView().findViewById<LinearLayout>(R.id.ll_root).childCount == 0) {
            requestCategoryResources()
        }
    }


    /**
     * Reloads whatever is already displayed.
     */
    override fun onLoginTokenRefresh() {
        super.onLoginTokenRefresh()
        requestCategoryResources()
    }

}
