/*
 * Fills a RecyclerView with Resource items, one row each showing the title, the content text
 * without its '@' and '#' markers, and a cover image. The row layout is picked by
 * Utils.isBanXuePad() when each holder is created. Tapping a row or its recite button does the
 * same thing: check the network, drop fast repeat taps, turn the Resource into an MResource
 * through a Gson round trip, and open ReadActivity with it. The list is only ever swapped whole by
 * notify, which redraws every row.
 */
package com.dralatro.recitesquare.module.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dralatro.recitesquare.Activity.ReadActivity
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.Data.MResource
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.data.Resource
import com.dralatro.recitesquare.util.CircleCornerForm
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.Toasty
import com.dralatro.recitesquare.util.Utils
import com.dralatro.recitesquare.util.gson
import com.dralatro.recitesquare.util.isFastDoubleClick
import com.dralatro.recitesquare.util.setOnclickAnimation
import com.squareup.picasso.Picasso

import java.io.Serializable

/**
 * The context serves Picasso loads, toasts and starting ReadActivity, and the adapter keeps it for
 * its whole life.
 */
class RecommendAdapter(private val mContext: Context?)
    : RecyclerView.Adapter<RecommendAdapter.RewardHolder>() {

    /**
     * notify assigns the caller's list here without copying it. Later changes the caller makes to
     * that list show up only when rows are next bound.
     */
    private var mRecommends = ArrayList<Resource>()
    /**
     * Both layouts must contain the four ids RewardHolder looks up, or building the holder throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardHolder {
        return if (Utils.isBanXuePad()) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_recommend_u5, parent, false)
            RewardHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_recommend, parent, false)
            RewardHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return mRecommends.size
    }

    /**
     * Replaces the list and redraws every row. An empty list leaves the view blank.
     */
    fun notify(list: ArrayList<Resource>) {
        mRecommends = list
        notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RewardHolder, position: Int) {
        val recommend = mRecommends[position]
        holder.itemView.setOnclickAnimation()
        // The listener is set again on each bind, so a recycled holder opens the item it shows
        // now, not the one it showed before.
        holder.itemView.setOnClickListener {
            if (!Helper.isNetworkReachable(mContext!!)) {
                Toasty.showToast(mContext, R.string.net_error2)
                return@setOnClickListener
            }
            if (isFastDoubleClick()) return@setOnClickListener
            // Resource is written to JSON and read back as MResource, so only fields whose JSON
            // names match carry over.
            val bean = gson.fromJson(gson.toJson(recommend), MResource::class.java)
            mContext?.let { context ->
                val intent = Intent(mContext, ReadActivity::class.java)
                // The cast picks the Serializable overload of putExtra. haveContent false goes
                // with it.
                intent.putExtra("resource",bean as Serializable)
                intent.putExtra("haveContent", false)
                context.startActivity(intent)
            }
        }
        // An empty cover_s shows the default cover, also on a recycled holder.
        if (recommend.cover_s.isNotEmpty()) {
            // The URL is AppConf.resourcePrefix followed by cover_s. The image is resized to
            // 371x214, then rounded by CircleCornerForm. A failed load shows the default icon.
            Picasso.with(mContext)
                .load(AppConf.resourcePrefix + recommend.cover_s)
                .error(R.drawable.text_icon_default)
                .transform(CircleCornerForm())
                .resize(371,214)
                .into(holder.iv_cover)
        } else {
            // Cancelling stops a load from an earlier bind of this holder, which would otherwise
            // replace the default image when it finished.
            Picasso.with(mContext).cancelRequest(holder.iv_cover)
            holder.iv_cover.setImageResource(R.drawable.text_icon_default)
        }
        //点击背诵
        holder.btn_recite.setOnclickAnimation(true)
        // This has the same checks and intent as the row click, so the button and the row lead to
        // the same screen.
        holder.btn_recite.setOnClickListener {
            if (!Helper.isNetworkReachable(mContext!!)) {
                Toasty.showToast(mContext, R.string.net_error2)
                return@setOnClickListener
            }
            if (isFastDoubleClick()) return@setOnClickListener
            val bean = gson.fromJson(gson.toJson(recommend), MResource::class.java)
            mContext?.let { context ->
                val intent = Intent(mContext, ReadActivity::class.java)
                intent.putExtra("resource",bean as Serializable)
                intent.putExtra("haveContent", false)
                context.startActivity(intent)
            }
        }
        holder.tv_name.text = recommend.title
        // Only an opening bracket is added. For example, content "a@b#c" shows as "「abc".
        holder.tv_content.text = "「${structContent(recommend.content)}"
    }

    // Strips the '@' and '#' markers from the content text
    private fun structContent(content: String): String {
        // Every occurrence of each marker is removed, not just the first.
        return content.replace("@","").replace("#","")
    }

    /**
     * The inner holder looks up its views once, when it is created, and reuses them on every bind.
     */
    @SuppressLint("StaticFieldLeak")
    inner class RewardHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        var btn_recite: ImageButton = itemView.findViewById(R.id.btn_recite)
        var tv_content: TextView = itemView.findViewById(R.id.tv_content)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_cover: ImageView = itemView.findViewById(R.id.iv_cover)
    }


}
