/*
 * Shows a list of Work items as rows with a cover image, a title and a listen count, and opens
 * PlayActivityPlus for the tapped item. The caller hands over the whole list through notify, which
 * redraws every row. onCreateViewHolder picks one of two row layouts from a device check, and
 * onBindViewHolder fills the four views that RewardHolder looks up once per row.
 */
package com.dralatro.recitesquare.module.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dralatro.recitesquare.Activity.PlayActivityPlus
import com.dralatro.recitesquare.AppConf
import com.dralatro.recitesquare.R
import com.dralatro.recitesquare.module.data.Work
import com.dralatro.recitesquare.util.CircleCornerForm
import com.dralatro.recitesquare.util.Helper
import com.dralatro.recitesquare.util.Toasty
import com.dralatro.recitesquare.util.Utils
import com.dralatro.recitesquare.util.gson
import com.dralatro.recitesquare.util.setOnclickAnimation
import com.squareup.picasso.Picasso

import java.io.Serializable

class PersonalProductAdapter(private val mContext: Context?): RecyclerView.Adapter<PersonalProductAdapter.RewardHolder>() {

    /**
     * Set by reference in notify, so edits to the caller's list show only after the next notify
     * call.
     */
    private var mWorks = ArrayList<Work>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalProductAdapter.RewardHolder {
        // Both layouts must contain the four ids that RewardHolder finds, or creating the holder
        // fails.
        if (Utils.isBanXuePad())
            return RewardHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_personal_product_u5, parent, false))
        return RewardHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_personal_product, parent, false))
    }

    override fun getItemCount(): Int {
        return mWorks.size
    }

    override fun onBindViewHolder(holder: PersonalProductAdapter.RewardHolder, position: Int) {
        val work = mWorks[position]
        holder.itemView.setOnclickAnimation()
        // Each bind sets a new listener over the old one, so a recycled row opens the work it now
        // shows.
        holder.itemView.setOnClickListener {
            // With no network the player is not started and only a toast is shown.
            if (!Helper.isNetworkReachable(mContext!!)) {
                Toasty.showToast(mContext, R.string.net_error2)
                return@setOnClickListener
            }
            mContext?.run {
                val intent = Intent(mContext, PlayActivityPlus::class.java)
                // The player expects the Data.Work model, so the item is converted via JSON
                intent.putExtra("work", gson.fromJson(gson.toJson(work), com.dralatro.recitesquare.Data.Work::class.java) as Serializable)
                startActivity(intent)
            }
        }
        // An empty cover shows the default one, also on a recycled row.
        if (work.resource_cover.isNotEmpty()){
            // The cover path is appended to AppConf.resourcePrefix, resized to 285 by 159 and
            // passed through CircleCornerForm. A failed load falls back to the default icon.
            Picasso.with(mContext)
                    .load(AppConf.resourcePrefix + work.resource_cover)
                    .error(R.drawable.text_icon_default)
                    .transform(CircleCornerForm())
                    .resize(285,159)
                    .into(holder.iv_cover)
        } else {
            // Cancelling stops a pending load for this row's earlier item from replacing the
            // default icon afterwards.
            Picasso.with(mContext).cancelRequest(holder.iv_cover)
            holder.iv_cover.setImageResource(R.drawable.text_icon_default)
        }
        holder.tv_name.text = work.resource_title
        // The level view is hidden on every row.
        holder.tv_level.visibility = View.GONE
        holder.tv_listen.text = work.listen.toString()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notify(list: ArrayList<Work>) {
        mWorks = list
        notifyDataSetChanged()
    }

    inner class RewardHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var iv_cover: ImageView = itemView.findViewById(R.id.iv_cover)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
        var tv_level: TextView = itemView.findViewById(R.id.tv_level)
        var tv_listen: TextView = itemView.findViewById(R.id.tv_listen)
    }
}
