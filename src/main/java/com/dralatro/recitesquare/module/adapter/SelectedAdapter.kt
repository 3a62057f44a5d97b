/*
 * Fills a RecyclerView with Work entries, each row showing an avatar and real name, a resource
 * cover and title, listen, like and comment counts, and a creation time. Unlike the recommend
 * list, notify appends to the held list, so clear followed by notify replaces the content, while
 * notify alone adds a page. Tapping a row or its play button checks the network and drops fast
 * repeat taps. It then converts the Work to an MResource through a Gson round trip and opens
 * ReadActivity with it. Tapping the avatar dispatches "ACTION_RECITE_PERSONAL" through IDManager
 * with the work's uid.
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
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dralatro.recitesquare.Activity.ReadActivity
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.Data.MResource
import com.dralatro.recitesquare.IDManager
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.data.Work
import com.dralatro.recitesquare.util.CircleCornerForm2
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.Toasty
import com.dralatro.recitesquare.util.Utils
import com.dralatro.recitesquare.util.gson
import com.dralatro.recitesquare.util.isFastDoubleClick
import com.dralatro.recitesquare.util.setOnclickAnimation
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

/**
 * The context serves Picasso loads, toasts, IDManager dispatch and starting ReadActivity.
 */
class SelectedAdapter(private val mContext: Context?)
    : RecyclerView.Adapter<SelectedAdapter.RewardHolder>()
{


    /**
     * Items build up across notify calls. Only clear empties the list.
     */
    private var mSelecteds = ArrayList<Work>()
    /**
     * Both layouts must contain all ten ids RewardHolder looks up, or building the holder throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardHolder {
        return if (Utils.isBanXuePad()) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_selected_u5, parent, false)
            RewardHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_selected, parent, false)
            RewardHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return mSelecteds.size
    }

    /**
     * Items are appended in order and duplicates are kept. For example, notifying 10 items and
     * then 5 gives 15 rows. An empty list just redraws.
     */
    fun notify(list:ArrayList<Work>){
        list.forEach {
            mSelecteds.add(it)
        }
        notifyDataSetChanged()
    }

    /**
     * This empties the list without notifying the RecyclerView. A later notify call, even with an
     * empty list, is what makes the view catch up.
     */
    fun clear(){
        mSelecteds.clear()
    }

    override fun onBindViewHolder(holder: RewardHolder, position: Int) {
        val work = mSelecteds[position]
        holder.itemView.setOnclickAnimation()
        // All listeners are set again on each bind, so a recycled holder acts on the work it shows
        // now.
        holder.itemView.setOnClickListener {
            if (!Helper.isNetworkReachable(mContext!!)) {
                Toasty.showToast(mContext, R.string.net_error2)
                return@setOnClickListener
            }
            if (isFastDoubleClick()) return@setOnClickListener
            // Work is written to JSON and read back as MResource, so only fields whose JSON names
            // match carry over.
            val bean = gson.fromJson(gson.toJson(work), MResource::class.java)
            mContext?.let { context ->
                val intent = Intent(mContext, ReadActivity::class.java)
                intent.putExtra("resource",bean as Serializable)
                intent.putExtra("haveContent", false)
                context.startActivity(intent)
            }
        }
        holder.iv_avatar.setOnclickAnimation(true)
        // Unlike the other two handlers, this one has no fast-double-click check. The uid is
        // passed as a string under "ARG_UID".
        holder.iv_avatar.setOnClickListener {
            if (!Helper.isNetworkReachable(mContext!!)) {
                Toasty.showToast(mContext, R.string.net_error2)
                return@setOnClickListener
            }
            IDManager.dispatch(mContext,"ACTION_RECITE_PERSONAL", Bundle().apply {
                putString("ARG_UID",work.uid.toString())
            })
        }
        // An empty avatar shows the default one, also on a recycled holder.
        if (work.avatar.isNotEmpty()) {
            // The avatar URL is used as stored, with no prefix. NO_CACHE skips the memory-cache
            // lookup, so each bind asks Picasso to load the avatar again.
            Picasso.with(mContext)
                .load(work.avatar)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .error(R.drawable.ic_dralatro_avatar)
                .into(holder.iv_avatar)
        } else {
            // Cancelling keeps a pending avatar load from an earlier bind from overwriting the
            // default image.
            Picasso.with(mContext).cancelRequest(holder.iv_avatar)
            holder.iv_avatar.setImageResource(R.drawable.ic_dralatro_avatar)
        }
        holder.tv_name.text = work.realname
        // As with the avatar, an empty cover shows the default one.
        if (work.resource_cover.isNotEmpty()) {
            // The cover URL is AppConf.resourcePrefix followed by resource_cover. The image is
            // resized to 107x84, then rounded by CircleCornerForm2, and a failed load shows the
            // default icon.
            Picasso.with(mContext)
                .load(AppConf.resourcePrefix + work.resource_cover)
                .error(R.drawable.text_icon_default)
                .transform(CircleCornerForm2())
                .resize(107,84)
                .into(holder.iv_cover)
        } else {
            Picasso.with(mContext).cancelRequest(holder.iv_cover)
            holder.iv_cover.setImageResource(R.drawable.text_icon_default)
        }
        holder.tv_poetry_name.text = work.resource_title
        // The level field is hidden on every bind, so this adapter never shows it.
        holder.tv_level.visibility = View.GONE
        // The counts are shown as plain numbers, and created_at is shown as received, without
        // formatting.
        holder.tv_listen.text = work.listen.toString()
        holder.tv_zan.text = work.like.toString()
        holder.tv_time.text = work.created_at
        holder.tv_comment.text = work.comment.toString()
        holder.btn_play.setOnclickAnimation(true)
        // This has the same checks and intent as the row click.
        holder.btn_play.setOnClickListener {
            if (!Helper.isNetworkReachable(mContext!!)) {
                Toasty.showToast(mContext, R.string.net_error2)
                return@setOnClickListener
            }
            if (isFastDoubleClick()) return@setOnClickListener
            val bean = gson.fromJson(gson.toJson(work), MResource::class.java)
            mContext?.let { context ->
                val intent = Intent(mContext, ReadActivity::class.java)
                intent.putExtra("resource",bean as Serializable)
                intent.putExtra("haveContent", false)
                context.startActivity(intent)
            }
        }
    }

    /**
     * The inner holder looks up its views once, when it is created, and reuses them on every bind.
     */
    @SuppressLint("StaticFieldLeak")
    inner class RewardHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {
        /**
         * tv_zan displays work.like.
         */
        var tv_zan: TextView = itemView.findViewById(R.id.tv_zan)
        var tv_comment: TextView = itemView.findViewById(R.id.tv_comment)
        var btn_play: ImageButton = itemView.findViewById(R.id.btn_play)
        var tv_listen: TextView = itemView.findViewById(R.id.tv_listen)
        var tv_level: TextView = itemView.findViewById(R.id.tv_level)
        var tv_time: TextView = itemView.findViewById(R.id.tv_time)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var iv_avatar: CircleImageView = itemView.findViewById(R.id.iv_avatar)
        var tv_poetry_name: TextView = itemView.findViewById(R.id.tv_poetry_name)
        var iv_cover: ImageView = itemView.findViewById(R.id.iv_cover)
    }


}
