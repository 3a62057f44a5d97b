package com.dralatro.recitesquare.module.controller.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.adapter.ProductRankAdapter
import com.dralatro.recitesquare.module.data.PoetryRanking
import com.dralatro.recitesquare.util.PrettyLoadingView

import java.util.ArrayList

import kotlin.jvm.JvmStatic

class ProductRankFragment : Fragment() {

    /**
     * Created lazily, so context is read on first use, in onViewCreated, while the fragment is
     * attached.
     */
    private val mRankAdapter : ProductRankAdapter by lazy {
        ProductRankAdapter(context)
    }

    /**
     * Whether the last rankings came back empty, so that a view made after them shows the empty
     * state too.
     */
    private var mEmpty = false

    companion object {
        @JvmStatic
        fun newInstance() = ProductRankFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_rank, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rcv_rank).apply {
            adapter = mRankAdapter
            layoutManager = GridLayoutManager(context, 3)
        }
        if (mEmpty) view.findViewById<PrettyLoadingView>(R.id.view_loading).empty("暂无数据")
    }

    fun notify(list: ArrayList<PoetryRanking>?, resourceId:String) {
        // A null or empty list shows the empty state and leaves the adapter as it is; before the
        // view exists, onViewCreated shows it.
        mEmpty = list.isNullOrEmpty()
        if (list != null && list.isNotEmpty()) {
            mRankAdapter.notify(list, resourceId)
        } else {
            view?.findViewById<PrettyLoadingView>(R.id.view_loading)?.empty("暂无数据")
        }
    }

}
