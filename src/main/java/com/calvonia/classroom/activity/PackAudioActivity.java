/*
 * Shows a finished lecture's cover and names and lets the user ask the server to pack its audio,
 * then share the lecture once an audio URL is returned. start passes the display data as extras
 * and the share info as a JSON string, which onCreate parses back. Each tap on the pack button
 * sends one request. requestPack reads audio_url from the answer, updates the status line, and
 * enables sharing only when both a URL and share info are present. share builds the share options
 * from the share info and that URL.
 */
package com.calvonia.classroom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.classroom.model.Liveroom;
import com.calvonia.lecture.model.LectureModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.PackAudioResult;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.share.ShareManager;
import com.calvonia.share.model.ShareOptions;
import com.util.string.GsonKit;
import com.widget.toolbar.ToolbarConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 合成音频: asks the server to pack every voice message of a finished lecture into one audio file.
 * The packing runs on the server; the answer's message says how it stands, and once the file is
 * there (audio_url in the answer) the lecture can be shared with it.
 */
public class PackAudioActivity extends BaseActivity {

    private int lectureId;
    private String lectureName;
    /**
     * Parsed from the JSON extra; when it is null, sharing stays disabled.
     */
    private BaseShareInfoModel shareInfo;

    private TextView statusView;
    private TextView shareView;
    /**
     * The audio URL from the latest pack answer; null or empty until the server returns one.
     */
    private String audioUrl;

    /**
     * Only primitives and strings go into the intent; the share info travels as JSON and is parsed
     * again in onCreate.
     */
    public static void start(Context context, LectureModel lecture, Liveroom liveroom, BaseShareInfoModel shareInfo) {
        Intent intent = new Intent(context, PackAudioActivity.class);
        intent.putExtra("lectureId", lecture.getId());
        intent.putExtra("lectureName", lecture.getName());
        intent.putExtra("coverUrl", lecture.getCover_url());
        intent.putExtra("liveroomName", liveroom.getName());
        intent.putExtra("shareInfo", GsonKit.objectToJson(shareInfo));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_audio);
        Intent intent = getIntent();
        lectureId = intent.getIntExtra("lectureId", 0);
        lectureName = intent.getStringExtra("lectureName");
        shareInfo = GsonKit.jsonToBean(intent.getStringExtra("shareInfo"), BaseShareInfoModel.class);

        ToolbarConfig config = new ToolbarConfig();
        config.titleResId = R.string.classroom_pack_audio_title;
        config.backEnabled = true;
        setToolBar(R.id.toolbar, config);

        ImageView coverView = findView(R.id.iv_cover);
        Glide.with(this).load(intent.getStringExtra("coverUrl"))
                .apply(getRequestOptions().centerCrop()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(coverView);
        ((TextView) findView(R.id.tv_lecture_name)).setText(lectureName);
        ((TextView) findView(R.id.tv_liveroom_name)).setText(intent.getStringExtra("liveroomName"));
        statusView = findView(R.id.tv_pack_status);
        findView(R.id.tv_pack).setOnClickListener(v -> requestPack());
        shareView = findView(R.id.tv_share);
        // Disabled until a pack answer carries audio_url.
        shareView.setEnabled(false);
        shareView.setOnClickListener(v -> share());
    }

    private void requestPack() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("lecture_id", lectureId);
        ApiService.getInstance().getPackAudio(params)
                .subscribe(new LoadingObserver<PackAudioResult<Object>>(this) {
                    @Override
                    protected void onResult(PackAudioResult<Object> result) {
                        // Reset on every answer, so a URL from an earlier answer is not kept when
                        // a later answer lacks one.
                        audioUrl = null;
                        // The data is untyped; only a map is read, and its "audio_url" value is
                        // turned into a string, so data without that key leaves the URL null.
                        if (result.getData() instanceof Map) {
                            Object url = ((Map) result.getData()).get("audio_url");
                            audioUrl = url == null ? null : url.toString();
                        }
                        if (!TextUtils.isEmpty(audioUrl)) {
                            statusView.setText(R.string.classroom_pack_audio_done);
                        } else {
                            // Without a URL the server's message is shown, or the "running" text
                            // when the message is empty.
                            statusView.setText(TextUtils.isEmpty(result.getMsg())
                                    ? getString(R.string.classroom_pack_audio_running) : result.getMsg());
                        }
                        // Both a URL and share info are needed, because share() reads from both.
                        shareView.setEnabled(!TextUtils.isEmpty(audioUrl) && shareInfo != null);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // The base observer handles the failure first; the status line then shows
                        // the error's message.
                        super.onFailure(e);
                        statusView.setText(e.getMsg());
                    }
                });
    }

    /**
     * Shares the lecture as the classroom does, with the packed audio as the link's media.
     */
    private void share() {
        // The share title falls back to the lecture name when the share info has none, and
        // audioUrl becomes the shared link's URL.
        ShareOptions options = new ShareOptions.ShareBuilder()
                .setTitle(TextUtils.isEmpty(shareInfo.getShare_title()) ? lectureName : shareInfo.getShare_title())
                .setTitleUrl(shareInfo.getShare_url())
                .setText(shareInfo.getShare_description())
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl(shareInfo.getShare_icon())
                .setUrl(audioUrl)
                .setSiteUrl(shareInfo.getShare_url())
                .builder();
        ShareManager.getInstance().share(options);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared ShareManager is released when this screen is destroyed.
        ShareManager.getInstance().release();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }
}
