/*
 * Lists music materials with cover, song and singer, and shows a play or loading state on the one
 * row whose data position matches playingPosition. Playback code outside the adapter pushes
 * position and state in through the setters. Each setter refreshes the whole list so the previous
 * row loses its indicator.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.classroom.model.MaterialInfo;

import java.util.List;

public class MaterialMusicAdapter extends WeikeQuickAdapter<MaterialInfo.Material, BaseViewHolder> {

    /**
     * Data index (headers excluded) of the row with an active player; -1 matches no row.
     */
    private int playingPosition = -1;
    /**
     * 1 playing, 2 paused, 3 loading; -1 or any other value is drawn like paused.
     */
    private int playState = -1;

    public MaterialMusicAdapter(@Nullable List<MaterialInfo.Material> data) {
        super(R.layout.classroom_item_material_music, data);
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void setPlayingPosition(int playingPosition) {
        this.playingPosition = playingPosition;
        notifyDataSetChanged();
    }

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
        notifyDataSetChanged();
    }

    /**
     * Sets both values before a single refresh, instead of the two refreshes from calling both
     * setters.
     */
    public void updatePlayState(int playingPosition, int playState) {
        this.playingPosition = playingPosition;
        this.playState = playState;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, MaterialInfo.Material item) {
        bindMusic(helper, item);
    }

    protected void bindMusic(BaseViewHolder helper, MaterialInfo.Material material) {
        String thumb = material.getContent().getThumb_url();
        String url = thumb.startsWith("http") ? thumb : "http:" + thumb;

        ImageView musicIcon = helper.getView(R.id.musicIcon);
        Glide.with(mContext)
                .load(url)
                .apply(getRequestOptions().centerCrop())
                .into(musicIcon);

        helper.setText(R.id.musicName, material.getContent().getSongname());
        helper.setText(R.id.musicSinger, material.getContent().getSingername());

        ImageView musicPlay = helper.getView(R.id.musicPlay);
        ProgressBar musicLoading = helper.getView(R.id.musicLoading);

        // Header rows are subtracted so the value matches a data index. With one header, layout
        // position 3 is data index 2.
        int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        if (position == playingPosition) {
            // 1: playing, 2: paused, 3: loading
            switch (playState) {
                case 1:
                    musicPlay.setVisibility(View.VISIBLE);
                    musicPlay.setSelected(true);
                    musicLoading.setVisibility(View.GONE);
                    break;

                case 2:
                    musicPlay.setVisibility(View.VISIBLE);
                    musicPlay.setSelected(false);
                    musicLoading.setVisibility(View.GONE);
                    break;

                case 3:
                    // While loading, the play button is hidden and the progress bar shown; the
                    // button's selected state is left as it was.
                    musicPlay.setVisibility(View.GONE);
                    musicLoading.setVisibility(View.VISIBLE);
                    break;

                default:
                    musicPlay.setVisibility(View.VISIBLE);
                    musicPlay.setSelected(false);
                    musicLoading.setVisibility(View.GONE);
                    break;
            }

        } else {
            // Every other row is reset to the idle look, because recycled views may still carry
            // the previous playing state.
            musicPlay.setVisibility(View.VISIBLE);
            musicPlay.setSelected(false);
            musicLoading.setVisibility(View.GONE);
        }

        // Both child taps reach the item child click listener; handlers tell them apart by view
        // id.
        helper.addOnClickListener(R.id.musicPlay);
        helper.addOnClickListener(R.id.musicSend);
    }

}
