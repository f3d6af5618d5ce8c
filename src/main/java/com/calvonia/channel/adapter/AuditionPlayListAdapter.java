/*
 * Renders lecture rows by name, tints the row that matches the tracked playing index, and shows
 * one of two indicator views depending on whether the lecture is playable. setPlayingPosition
 * stores a data index without headers and refreshes the old and new rows with the header count
 * added, and convertLecture subtracts that count again so the two agree.
 */
package com.calvonia.channel.adapter;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.channel.model.ChannelLectureModel;

public class AuditionPlayListAdapter extends WeikeQuickAdapter<ChannelLectureModel, BaseViewHolder> {

    /**
     * Data index of the highlighted row with header views excluded; -1 means no row is
     * highlighted.
     */
    private int playingPosition = -1;

    protected AuditionPlayListAdapter() {
        super(null);
    }

    @Override
    protected void convert(BaseViewHolder helper, ChannelLectureModel item) {
        convertLecture(helper, item);
    }

    public void setPlayingPosition(int position) {
        if (playingPosition != position) {
            int oldPosition = playingPosition;
            playingPosition = position;
            if (oldPosition != -1) {
                notifyItemChanged(oldPosition + getHeaderLayoutCount());
            }
            if (playingPosition != -1) {
                notifyItemChanged(playingPosition + getHeaderLayoutCount());
            }
        }
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    protected void convertLecture(BaseViewHolder helper, ChannelLectureModel lecture) {
        if (lecture == null) return;
        helper.setText(R.id.name, lecture.getName());

        // The playing row gets the audition color first; otherwise playable lectures use the third
        // text color and the rest use the main one.
        helper.setTextColor(R.id.name, getColorById(playingPosition == helper.getAdapterPosition() - getHeaderLayoutCount() ?
                R.color.channel_audition_color : isPlayable(lecture) ?
                R.color.weike_text_third : R.color.weike_text_main));

        // setGone shows a view when its flag is true, so the play-type view appears for playable
        // lectures and the type text appears for the rest.
        helper.setGone(R.id.view_play_type, isPlayable(lecture));
        helper.setGone(R.id.lectureTypeText, !isPlayable(lecture));
    }

    /**
     * An open_lecture is playable only in audio or video mode and only without uploaded content;
     * password, pay_lecture and pay_channel are always playable; any other type is not. A null
     * type or mode throws in the string switch.
     */
    public boolean isPlayable(ChannelLectureModel lecture) {
        switch (lecture.getLecture_type()) {
            case "open_lecture":
                switch (lecture.getLecture_mode()) {
                    case "audio":
                    case "video":
                        return !lecture.isHas_uploaded_content();
                    default:
                        return false;
                }
            case "password_lecture":
            case "pay_lecture":
            case "pay_channel":
                return true;
        }
        return false;
    }
}
