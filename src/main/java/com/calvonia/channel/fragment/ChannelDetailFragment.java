/*
 * Shows a channel's detail page inside a lazily loaded fragment: the creator's profile and follow
 * button, an HTML description in a WebView, a placeholder when there is no description, a
 * recommendation note and an audio preview. Channel data arrives through setChannelInfo and is
 * only drawn once loadData has run, so the two calls may come in either order. bindChannelInfo
 * fans the model out to one binder per section. Taps are forwarded to the hosting
 * ChannelDetailActivity, except the preview tap, which drives the shared SimpleAudioPlayer. The
 * player reports back through auditionListener, and the playing flag, the click lock and the icon
 * state follow those callbacks.
 */
package com.calvonia.channel.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseLazyFragment;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.classroom.audio.SimpleAudioPlayer;
import com.calvonia.lecture.model.LiveroomModel;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.utils.HtmlUtils;
import com.calvonia.webview.AlertWebChromeClient;
import com.calvonia.webview.HeightReportWebViewClient;
import com.calvonia.webview.bridge.FixBlankScreenJsBridge;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.util.display.DateUtil;

public class ChannelDetailFragment extends BaseLazyFragment implements View.OnClickListener {

    private View rootView;
    private View emptyLayout;
    private ImageView emptyIcon;
    private TextView emptyTips;
    private FrameLayout webContainer;
    private View footerView;
    private View popularPanel;
    private TextView discountPrice;
    private View subscribeLayout;
    private ImageView subscribeAvatar;
    private TextView subscribeName;
    private ImageView subscribeOrganization;
    private TextView subscribeSum;
    private TextView subscribeBtn;
    /**
     * Set by loadData; until then setChannelInfo only stores the model, because the views may not
     * be ready to bind.
     */
    private boolean loaded = false;
    /**
     * Reused across binds and cleared before each page is built, so an older description never
     * stays in front of the new one.
     */
    private StringBuffer htmlBuffer = new StringBuffer();
    private WebView webView;
    private TextView notes;
    private ChannelInfoModel channelInfo;
    private View auditionParentLayout;
    private View auditionLayout;
    private TextView auditionDesc;
    private ImageView voiceStatus;
    private TextView voiceTime;
    private ProgressBar voiceProgress;

    private TextView audioStatus;
    /**
     * True only after the player accepted a play request; onClick uses it to choose between
     * starting and pausing.
     */
    private boolean playing;
    /**
     * Passed to the player on the first preview tap only, then cleared, so later taps send false.
     */
    private boolean firstAudition = true;
    private FrameLayout flPreference;
    private TextView preferenceDes;
    private ProgressBar voiceLoading;

    /**
     * Shared player callbacks for the preview. Stop, complete and error reset the progress bar to
     * zero, while pause keeps it so the bar still shows where playback halted. Each callback
     * except onComplete and onProgress also re-enables the preview tap that onClick disabled while
     * loading.
     */
    private SimpleAudioPlayer.PlaybackListener auditionListener = new SimpleAudioPlayer.PlaybackListener() {
        @Override
        public void onPrepared() {
            resetAuditionUi(false);
            auditionLayout.setClickable(true);
        }

        @Override
        public void onDuration(long duration) {
            voiceTime.setText(DateUtil.formatMinutesSeconds(duration));
            audioStatus.setText("正在播放");
        }

        @Override
        public void onPause(int savedPosition) {
            resetAuditionUi(false);
            auditionLayout.setClickable(true);
            playing = false;
            audioStatus.setText("点击试听");
        }

        @Override
        public void onStop(int position) {
            resetAuditionUi(true);
            auditionLayout.setClickable(true);
            playing = false;
            audioStatus.setText("点击试听");
        }

        @Override
        public void onComplete() {
            resetAuditionUi(true);
            playing = false;
            audioStatus.setText("点击试听");
        }

        @Override
        public void onProgress(long currentPosition, long duration) {
            onAuditionProgress(currentPosition, duration);
        }

        @Override
        public void onError(String errorMessage) {
            resetAuditionUi(true);
            auditionLayout.setClickable(true);
            playing = false;
            audioStatus.setText("点击试听");
        }

        @Override
        public String getKey() {
            // Returns the fragment tag, the same key onClick sets as current on the player before
            // a play or pause.
            return getFragmentTag();
        }
    };

    @Override
    public View getScrollableView() {
        return rootView;
    }

    @Override
    protected void parseArguments(@NonNull Bundle arguments) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_channel_detail, container, false);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        emptyIcon = rootView.findViewById(R.id.empty_icon);
        emptyTips = rootView.findViewById(R.id.empty_tips);

        webContainer = rootView.findViewById(R.id.webContainer);
        footerView = rootView.findViewById(R.id.footer_view);
        footerView.setVisibility(View.GONE);
        popularPanel = rootView.findViewById(R.id.popular_panel);
        discountPrice = rootView.findViewById(R.id.discount_price);

        // The subscribe views are looked up under footerView, which stays hidden until the first
        // bind makes it visible.
        subscribeLayout = footerView.findViewById(R.id.subscribeLayout);
        subscribeAvatar = footerView.findViewById(R.id.subscribeAvatar);
        subscribeName = footerView.findViewById(R.id.subscribeName);
        subscribeOrganization = footerView.findViewById(R.id.subscribeOrganization);
        subscribeSum = footerView.findViewById(R.id.subscribeSum);
        subscribeBtn = footerView.findViewById(R.id.subscribeBtn);
        subscribeLayout.setOnClickListener(this);
        subscribeAvatar.setOnClickListener(this);
        subscribeBtn.setOnClickListener(this);

        notes = rootView.findViewById(R.id.notes);

        popularPanel.setOnClickListener(this);
        notes.setOnClickListener(this);

        initAuditionViews(rootView);

        // 推荐理由
        initPreferenceViews(rootView);
        return rootView;
    }

    private void initPreferenceViews(View rootView) {
        flPreference = rootView.findViewById(R.id.fl_preference);
        preferenceDes = rootView.findViewById(R.id.preference_des);
    }

    private void initAuditionViews(View rootView) {
        auditionParentLayout = rootView.findViewById(R.id.audition_parent_layout);
        auditionLayout = rootView.findViewById(R.id.audition_layout);
        auditionDesc = rootView.findViewById(R.id.audition_desc);
        voiceStatus = rootView.findViewById(R.id.voice_status);
        voiceTime = rootView.findViewById(R.id.voice_time);
        voiceProgress = rootView.findViewById(R.id.voice_progress);
        voiceLoading = rootView.findViewById(R.id.voice_loading);
        audioStatus = rootView.findViewById(R.id.audio_status);
        auditionLayout.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        // Marked loaded before the null check, so a model that arrives later through
        // setChannelInfo is bound at once.
        loaded = true;
        if (channelInfo == null) {
            return;
        }
        bindChannelInfo(channelInfo);
    }

    @Override
    public void onClick(View v) {
        // A detached fragment has no activity, and every action needs one, so taps are ignored
        // then.
        if (getActivity() == null) {
            return;
        }
        // Only a ChannelDetailActivity host handles these actions; under any other host every tap,
        // including the preview, does nothing.
        if (getActivity() instanceof ChannelDetailActivity) {
            ChannelDetailActivity activity = (ChannelDetailActivity) getActivity();
            switch (v.getId()) {
                case R.id.popular_panel:
                    activity.showShareRank();
                    break;
                case R.id.subscribeLayout:
                case R.id.subscribeAvatar:
                    activity.goLiveroom();
                    break;
                case R.id.subscribeBtn:
                    activity.showFollowLiveroom();
                    break;
                case R.id.notes:
                    activity.goChannelNotes();
                    break;

                case R.id.audition_layout:
                    // Sets this fragment as the player's current key before both play and pause.
                    SimpleAudioPlayer.getInstance().setCurrentKey(getFragmentTag());
                    if (!playing) {
                        // Pauses other audio first, then shows the spinner and locks the tap until
                        // a listener callback or a failed start unlocks it.
                        toggleBgPlayer();
                        showAuditionLoading();
                        auditionLayout.setClickable(false);
                        // The play call is made only when a model exists. If it reports failure,
                        // the UI is reset at once instead of waiting for a callback.
                        if (channelInfo != null && SimpleAudioPlayer.getInstance().play(channelInfo.getChannel().getListen(), firstAudition)) {
                            // playing is known to be false in this branch, so the XOR sets it to
                            // true.
                            playing ^= true;
                        } else {
                            resetAuditionUi(true);
                            auditionLayout.setClickable(true);
                        }
                        firstAudition = false;
                        break;
                    }

                    // Reached only while playing; the pause then arrives back through onPause,
                    // which clears the flag and unlocks the tap.
                    SimpleAudioPlayer.getInstance().pause();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If background audio is playing it is paused. Otherwise, if the current background message
     * still has a download task, that message is paused through the helper's fake pause. If
     * neither applies, nothing happens.
     */
    private void toggleBgPlayer() {
        if (BgPlayerHelper.getInstance().isPlaying()) {
            BgPlayerHelper.getInstance().pausePlayback();
        } else if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
            BgPlayerHelper.getInstance().fakePauseCurrentMessage();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its container and its clients are cleared before it is
        // destroyed. It is then nulled, so a later bindDescription would build a new one.
        if (webView != null) {
            webContainer.removeView(webView);
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.clearCache(true);
            webView.stopLoading();
            webView.clearHistory();
            webView.clearFormData();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.freeMemory();
            webView.destroy();
            webView = null;
        }

        // Stops the shared player and removes this listener, so no callbacks reach views that are
        // being torn down.
        SimpleAudioPlayer.getInstance().stop();
        SimpleAudioPlayer.getInstance().removeListener(auditionListener);

    }

    /**
     * Stores the model on every call, but draws it only after loadData; loadData binds any model
     * stored before it ran.
     */
    public void setChannelInfo(ChannelInfoModel channelInfo) {
        this.channelInfo = channelInfo;
        if (!loaded) {
            return;
        }
        this.bindChannelInfo(channelInfo);
    }

    /**
     * The order of the binders matters: bindEmptyState may show the placeholder, and bindAudition,
     * which runs later, hides it again when a preview exists. The placeholder therefore stays only
     * when both the description and the preview are empty.
     */
    private void bindChannelInfo(final ChannelInfoModel model) {
        if (footerView != null && footerView.getVisibility() != View.VISIBLE) {
            footerView.setVisibility(View.VISIBLE);
        }
        bindSubscribeSection(model);
        bindNotesVisibility(model);
        bindEmptyState(model);
        bindDescription(model);
        bindAudition(model);
        bindPreferredReason(model);
    }

    private void bindPreferredReason(final ChannelInfoModel model) {
        String preffered_reason = model.getChannel().getPreffered_reason();
        if (!TextUtils.isEmpty(preffered_reason)) {
            flPreference.setVisibility(View.VISIBLE);
            preferenceDes.setText(preffered_reason);
        } else {
            flPreference.setVisibility(View.GONE);
        }
    }

    private void bindNotesVisibility(final ChannelInfoModel model) {
        // Managers do not see the notes entry; every other role does.
        int visibility = model.getRole().isIs_manager() ? View.GONE : View.VISIBLE;
        notes.setVisibility(visibility);
    }

    private void bindSubscribeSection(final ChannelInfoModel model) {
        // The follow button is hidden for managers. Its text and selected state are still set, so
        // a later role change shows the right state.
        subscribeBtn.setVisibility(model.getRole().isIs_manager() ? View.GONE : View.VISIBLE);
        setFollowState(model.getRole().isIs_fans());
        // Prefers the model's src_liveroom field and falls back to getLiveroom(). If both are
        // null, name, avatar, badge and follower count keep their previous values.
        LiveroomModel src_liveroom = model.src_liveroom;
        if (src_liveroom == null) {
            src_liveroom = model.getLiveroom();
        }
        if (src_liveroom == null) {
            return;
        }
        subscribeName.setText(src_liveroom.getName());
        Glide.with(this).asBitmap().load(src_liveroom.getAvatar_url()).into(subscribeAvatar);
        subscribeOrganization.setVisibility(View.VISIBLE);
        // Verify type 1 shows the person badge and 2 the organization badge; any other value hides
        // the badge.
        switch (src_liveroom.getVerify_type()) {
            case 1:
                subscribeOrganization.setImageDrawable(getResources().getDrawable(R.drawable.ic_vip_person));
                break;
            case 2:
                subscribeOrganization.setImageDrawable(getResources().getDrawable(R.drawable.ic_vip_organization));
                break;
            default:
                subscribeOrganization.setVisibility(View.GONE);
                break;
        }
        subscribeSum.setText(formatFollowerCount(src_liveroom.getFollower_count()));
    }

    /**
     * Counts of 10000 and above use the vague string with whole ten-thousands, rounded down by
     * integer division. For example, 25000 becomes 2 and 9999 stays 9999 in the exact string.
     */
    private String formatFollowerCount(int followerCount) {

        return followerCount >= 10000 ? String.format(getString(R.string.liveroom_vague_follows), followerCount / 10000) : String.format(getString(R.string.liveroom_definite_follows), followerCount);
    }

    /**
     * The button is selected when the user does not follow yet. Following clears the selection and
     * switches to the followed label.
     */
    public void setFollowState(boolean isFollow) {
        if (isFollow) {
            subscribeBtn.setText(getString(R.string.liveroom_followed));
            subscribeBtn.setSelected(false);
        } else {
            subscribeBtn.setText(getString(R.string.liveroom_follow));
            subscribeBtn.setSelected(true);
        }
    }

    private void bindEmptyState(final ChannelInfoModel model) {
        // The placeholder art and tip depend on role: managers get the lecturer version, everyone
        // else the student version.
        if (TextUtils.isEmpty(model.getChannel().getDescription())) {
            setViewVisibility(emptyLayout, View.VISIBLE);
            if (model.getRole().isIs_manager()) {
                Glide.with(this).asBitmap().load(R.drawable.ic_channel_detail_empty_lecturer).into(emptyIcon);
                emptyTips.setText(getString(R.string.channel_detail_empty_lecturer_tips));
            } else {
                Glide.with(this).asBitmap().load(R.drawable.ic_channel_detail_empty_student).into(emptyIcon);
                emptyTips.setText(getString(R.string.channel_empty_student_tips));
            }
        } else {
            setViewVisibility(emptyLayout, View.GONE);
        }
    }

    /**
     * Builds a small head with the HTML-encoded channel name as title, then appends the
     * description after image styling. The result is loaded as UTF-8 HTML with no base URL.
     */
    private void bindDescription(final ChannelInfoModel model) {
        if (!TextUtils.isEmpty(model.getChannel().getDescription())) {
            setViewVisibility(webContainer, View.VISIBLE);
            htmlBuffer.delete(0, htmlBuffer.length()); // reset
            // The WebView is created once, with JavaScript, DOM storage, the height-reporting
            // client and the bridge registered as wkGetHeightApp. The bridge is added only when a
            // context exists.
            if (webView == null) {
                webView = new WebView(getContext());
                WebSettings webSettings = webView.getSettings();
                webView.setWebViewClient(new HeightReportWebViewClient());
                webView.setWebChromeClient(new AlertWebChromeClient());
                if (getContext() != null) {
                    webView.addJavascriptInterface(new FixBlankScreenJsBridge(getContext(), webView), "wkGetHeightApp");
                }
                webSettings.setDomStorageEnabled(true);
                webSettings.setJavaScriptEnabled(true);
                webContainer.addView(webView);
            } else {
                // On later binds the WebView is reset to full width and wrap-content height, so
                // the new page can size it again.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                webView.setLayoutParams(layoutParams);
            }
            String title = model.getChannel().getName();
            String head = " <head>\n" +
                    "    <title>" + (title == null ? null : TextUtils.htmlEncode(title)) + "</title>\n" +
                    "  </head>";
            htmlBuffer.append(head);
            htmlBuffer.append(HtmlUtils.injectImageStyle(model.getChannel().getDescription()));
            webView.loadDataWithBaseURL(null, htmlBuffer.toString(), "text/html", "utf-8", null);
        } else {
            setViewVisibility(webContainer, View.GONE);
        }
    }

    /**
     * Safe to call before createView: the null check makes the call do nothing until the price
     * view exists.
     */
    public void setDiscountPrice(String priceText) {
        if (discountPrice != null) {
            discountPrice.setText(priceText);
        }
    }

    /**
     * Hidden uses INVISIBLE, so the icon's space is kept and the spinner can appear without
     * shifting the layout.
     */
    private void setVoiceStatusVisible(boolean visible) {
        if (this.voiceStatus == null) {
            return;
        }
        if (visible) {
            setViewVisibility(voiceStatus, View.VISIBLE);
        } else {
            setViewVisibility(voiceStatus, View.INVISIBLE);
        }
    }

    /**
     * Hidden uses GONE here, unlike the status icon.
     */
    private void setVoiceLoadingVisible(boolean visible) {
        if (voiceLoading == null) {
            return;
        }
        if (visible) {
            setViewVisibility(voiceLoading, View.VISIBLE);
        } else {
            setViewVisibility(voiceLoading, View.GONE);
        }
    }

    /**
     * playErr true also rewinds the progress bar; false leaves the position. In both cases the
     * icon is marked selected (idle look), shown, and the spinner is hidden.
     */
    private void resetAuditionUi(boolean playErr) {
        if (playErr) {
            voiceProgress.setProgress(0);
        }
        if (voiceStatus != null && !voiceStatus.isSelected()) {
            voiceStatus.setSelected(true);
        }
        setVoiceStatusVisible(true);
        setVoiceLoadingVisible(false);
    }

    private void showAuditionLoading() {
        setVoiceStatusVisible(false);
        setVoiceLoadingVisible(true);
    }

    private void onAuditionProgress(long currentPosition, long duration) {
        // Converts the position to a rounded percentage. For example, 30000 of 120000 gives 25 +
        // 0.5, truncated to 25, and 119500 of 120000 gives 99.58 + 0.5, truncated to 100.
        int curVal = (int) ((float) currentPosition / (float) duration * 100 + 0.5f);
        // A value that rounds to 0 leaves the bar where it was instead of jumping back to the
        // start.
        if (curVal != 0) {
            voiceProgress.setProgress(curVal);
        }
        // Deselecting the icon switches it to the playing look, the reverse of resetAuditionUi.
        if (voiceStatus != null && voiceStatus.isSelected()) {
            voiceStatus.setSelected(false);
        }
        setVoiceStatusVisible(true);
        setVoiceLoadingVisible(false);
    }

    private void resetAudition() {
        if (voiceProgress != null) {
            voiceProgress.setProgress(0);
        }
        // Releases the shared player on every bind, so a new model never keeps playing the
        // previous preview.
        SimpleAudioPlayer.getInstance().release();
        resetAuditionUi(false);
        auditionLayout.setClickable(true);
        playing = false;
        audioStatus.setText("点击试听");
    }

    /**
     * Starts from a clean, idle preview state each time, whether or not the new model has a
     * preview URL.
     */
    private void bindAudition(final ChannelInfoModel model) {
        resetAudition();
        if (TextUtils.isEmpty(model.getChannel().getListen())) {
            auditionParentLayout.setVisibility(View.GONE);
        } else {
            auditionParentLayout.setVisibility(View.VISIBLE);
            auditionDesc.setText(getString(R.string.channel_audition_desc));
            voiceStatus.setSelected(true);
            // Removes the listener before adding it, so repeated binds leave exactly one
            // registration.
            SimpleAudioPlayer.getInstance().removeListener(auditionListener);
            SimpleAudioPlayer.getInstance().addListener(auditionListener);
            setViewVisibility(emptyLayout, View.GONE);
        }
    }

    /**
     * Calls setVisibility only when the value would change.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
