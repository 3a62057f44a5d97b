/*
 * Lists background tracks, each with a toggle, and records the chosen one both as an index and as
 * each Music's selector flag. A tap on a row or on its toggle first reports the tap to the
 * listener, then marks that track, clears the flag at the old index and redraws that row. A toggle
 * that is tapped again is switched back on, so the choice can only move and never be cleared.
 */
package com.dralatro.recitesquare.Adapter;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.dralatro.recitesquare.Data.Music;
import com.dralatro.recitesquare.R;

import java.util.List;

/**
 * @ClassName: BackgroundMusicAdapter
 * @Description: 背景音乐选择界面的适配器类
*/
public class BackgroundMusicAdapter extends RecyclerView.Adapter<BackgroundMusicAdapter.ViewHolder> {
    private List<Music> musicList;
    /**
     * Starts at 0, so the first switch to another row clears item 0's flag and redraws it.
     */
    private int selector_position = 0;//保存当前选择的位置

    public BackgroundMusicAdapter(List<Music> musicList) {
        this.musicList = musicList;
    }

    public int getSelector_position() {
        return selector_position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView aMItem;
        ToggleButton aMBtn;
        private Music music;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Sets the toggle from the flag on every bind, so a recycled holder shows the state of its
         * new item and not the old one.
         */
        private void bindMusic(Music music) {
            this.music = music;
            Log.d("SBU", "bindMusic: " + music.getName()+music.isSelector());
            if (music.isSelector()) {
                aMBtn.setChecked(true);
                Log.d("SBU", "bindMusic: set-true"+music.getName()+music.isSelector());
            } else {
                aMBtn.setChecked(false);
                Log.d("SBU", "bindMusic: set-false"+music.getName()+music.isSelector());
            }
            aMItem.setText(music.getName());
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root layout params of music_item are not applied.
        View view = View.inflate(parent.getContext(), R.layout.music_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Music music = musicList.get(position);
        holder.bindMusic(music);
        //列表项中的一级按钮选择监听器
        holder.aMBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //监听用户事件，将其抛出到主界面进行处理
                onItemClickListener.OnItemCheck(v,position);
                if (!music.isSelector()) {
                    music.setSelector(true);
                    // Example: with row 0 chosen, a tap on row 3 sets row 3's flag, clears row 0
                    // and redraws it, then stores 3. The tapped row itself is not redrawn.
                    cancelSelector(selector_position);
                    selector_position=position;//更新position
                }
                // A ToggleButton flips on click, so a tap on an already chosen row turns it off,
                // and this line turns it back on.
                if (!holder.aMBtn.isChecked()){//再次点击不能取消选中
                    holder.aMBtn.setChecked(true);
                }
            }
        });
        //列表项中的二级按钮选择监听器
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //监听用户事件，将其抛出到主界面进行处理
                onItemClickListener.OnItemCheck(v,position);
                if (!music.isSelector()) {
                    music.setSelector(true);
                    cancelSelector(selector_position);
                    selector_position=position;
                }
                // A tap on the row leaves the toggle unchanged, so this is the line that checks it
                // for a newly chosen row.
                if (!holder.aMBtn.isChecked()){//再次点击不能取消选中
                    holder.aMBtn.setChecked(true);
                }
            }
        });
    }

    /**
     * @Description:  取消被选择的条目
     * @params position
    */
    private void cancelSelector(int position){
        musicList.get(position).setSelector(false);
        // The redraw calls bindMusic, which unchecks that row's toggle now that its flag is false.
        notifyItemChanged(position);
        Log.d("test", "cancelSelector: position="+position);
    }

    @Override
    public int getItemCount() {
        return musicList.size();
    }


    public interface OnItemClickListener{
        void OnItemCheck(View v,int position);
    }

    //item监听器
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
    }


}
