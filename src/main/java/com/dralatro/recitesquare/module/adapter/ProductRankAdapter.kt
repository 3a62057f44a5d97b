/*
 * Shows the listener ranking for one resource, with a rank badge, a name, a listen count and an
 * avatar on each row. notify sets the list and the resource id together. On each bind, the id is
 * written into the ranking before the ranking is handed on. Tapping the avatar dispatches
 * ACTION_RECITE_PERSONAL with the user's uid. Tapping the row or the play button opens
 * PlayActivityPlus with the ranking turned into a Data.Work through a JSON round trip. Every click
 * first checks the network and shows a toast when it is down.
 */
package com.dralatro.recitesquare.module.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dralatro.recitesquare.Activity.PlayActivityPlus
import com.dralatro.recitesquare.Data.Work
import com.dralatro.recitesquare.IDManager
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.data.PoetryRanking
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.Toasty
import com.dralatro.recitesquare.util.gson
import com.dralatro.recitesquare.util.setOnclickAnimation
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

class ProductRankAdapter(private val mContext: Context?): RecyclerView.Adapter<ProductRankAdapter.RewardHolder>() {

    private var mRankings = ArrayList<PoetryRanking>()
    /**
     * Kept as a string and parsed on every bind. It stays "0" until notify is called.
     */
    private var mResourceId = "0"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductRankAdapter.RewardHolder {
        return RewardHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_product_rank, parent, false))
    }

    override fun getItemCount(): Int {
        return mRankings.size
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notify(list: ArrayList<PoetryRanking>, resourceId: String) {
        mResourceId = resourceId
        mRankings = list
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ProductRankAdapter.RewardHolder, position: Int) {
        try {
            val ranking = mRankings[position]
            // Stamping the id onto the item puts it into the JSON that becomes the Work sent to
            // the player.
            ranking.resource_id = mResourceId.toInt()
            holder.iv_avatar.setOnclickAnimation(true)
            holder.iv_avatar.setOnClickListener {
                if (!Helper.isNetworkReachable(mContext!!)) {
                    Toasty.showToast(mContext, R.string.net_error2)
                    return@setOnClickListener
                }
                val bundle = Bundle().apply {
                    // The uid is passed as a string under ARG_UID for whatever IDManager routes
                    // the action to.
                    putString("ARG_UID", ranking.uid.toString())
                }
                IDManager.dispatch(mContext, "ACTION_RECITE_PERSONAL", bundle)
            }
            holder.itemView.setOnclickAnimation()
            // The row and the play button each start the player with the same converted Work.
            holder.itemView.setOnClickListener {
                if (!Helper.isNetworkReachable(mContext!!)) {
                    Toasty.showToast(mContext, R.string.net_error2)
                    return@setOnClickListener
                }
                mContext?.run {
                    val intent = Intent(mContext, PlayActivityPlus::class.java)
                    intent.putExtra(
                        "work",
                        gson.fromJson(gson.toJson(ranking), Work::class.java) as Serializable
                    )
                    startActivity(intent)
                }
            }
            holder.btn_play.setOnclickAnimation(true)
            holder.btn_play.setOnClickListener {
                if (!Helper.isNetworkReachable(mContext!!)) {
                    Toasty.showToast(mContext, R.string.net_error2)
                    return@setOnClickListener
                }
                mContext?.run {
                    val intent = Intent(mContext, PlayActivityPlus::class.java)
                    intent.putExtra(
                        "work",
                        gson.fromJson(gson.toJson(ranking), Work::class.java) as Serializable
                    )
                    startActivity(intent)
                }
            }
            // The text is cleared first so the badge rows 1 to 3 do not keep a number from a
            // recycled row. For example, rank 2 shows only ic_no_2, while rank 7 shows ic_no_other
            // with "7" written on it.
            holder.tv_rank.text = ""
            when(ranking.ranking){
                1 -> holder.tv_rank.setBackgroundResource(R.drawable.ic_no_1)
                2 -> holder.tv_rank.setBackgroundResource(R.drawable.ic_no_2)
                3 -> holder.tv_rank.setBackgroundResource(R.drawable.ic_no_3)
                else -> {
                    holder.tv_rank.setBackgroundResource(R.drawable.ic_no_other)
                    holder.tv_rank.text = ranking.ranking.toString()
                }
            }
            holder.tv_name.text = ranking.realname
            holder.tv_level.visibility = View.GONE
            holder.tv_listen.text = ranking.listen.toString()
            // An empty avatar shows the default one, also on a recycled row. NO_CACHE makes every
            // bind fetch the avatar again instead of reading it from the memory cache.
            if (ranking.avatar.isNotEmpty()){
                // MemoryPolicy.NO_CACHE skips the memory cache on every bind, so a changed avatar
                // at the same URL shows up. The cost is a fresh load each time a row scrolls in. A
                // failed load shows the default avatar.
                Picasso.with(mContext)
                    .load(ranking.avatar)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .error(R.drawable.ic_dralatro_avatar)
                    .into(holder.iv_avatar)
            } else {
                // Cancelling keeps a pending avatar load for this row's earlier item from
                // replacing the default image.
                Picasso.with(mContext).cancelRequest(holder.iv_avatar)
                holder.iv_avatar.setImageResource(R.drawable.ic_dralatro_avatar)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class RewardHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var iv_avatar: CircleImageView = itemView.findViewById(R.id.iv_avatar)
        var tv_rank: TextView = itemView.findViewById(R.id.tv_rank)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var tv_level: TextView = itemView.findViewById(R.id.tv_level)
        var tv_listen: TextView = itemView.findViewById(R.id.tv_listen)
        var btn_play: ImageButton = itemView.findViewById(R.id.btn_play)
    }
}
