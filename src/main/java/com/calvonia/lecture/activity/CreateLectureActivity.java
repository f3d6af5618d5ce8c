/*
 * Screen for creating a lecture, holding a live-lecture fragment and a record-lecture fragment in
 * one container, with two tabs that switch between them. Static launch helpers pack the room,
 * channel, pay flag, audio URLs and caller name into intent extras. readIntent copies these into
 * params and from. initFragments then builds or re-finds both fragments from those values and
 * picks the starting tab, and switchTab later hides one fragment and shows the other. Both
 * fragments are added once and afterwards only hidden or shown, so each keeps its state while the
 * user switches tabs.
 */
package com.calvonia.lecture.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.lecture.fragment.CreateLiveLectureFragment;
import com.calvonia.lecture.fragment.CreateRecordLectureFragment;
import com.calvonia.main.activity.SplashActivity;
import com.calvonia.main.fragment.UserCenterFragment;
import com.widget.toolbar.ToolbarConfig;

public class CreateLectureActivity extends BaseActivity {

    /**
     * Passed to the record fragment as its channel id when both a room id and an mp3 URL are
     * given; elsewhere -1 marks an absent id.
     */
    public static final int CHANNEL_ID_ONLY_FOR_USER_CENTER = -2;

    /**
     * Name of the launching class. readIntent may replace it with null when the extra is absent,
     * and initFragments compares it in a way that handles null.
     */
    private String from = "";

    /**
     * The defaults match the fallbacks readIntent passes to getIntExtra and getBooleanExtra, so an
     * absent extra leaves the same value as a field that was never read.
     */
    private class LectureParams {
        int liveroomId = -1;
        int channelId = -1;
        String channelName;
        boolean isFromWeb = false;
        boolean needShowPay = false;
        String mp3Url;
        String localUrl;
    }

    /**
     * The uid argument is stored under the mp3url extra and metaDataId under localUrl; readIntent
     * puts them into params.mp3Url and params.localUrl, and a non-empty localUrl opens the record
     * tab first.
     */
    public static void start(Context context, int liveroomId, String uid, String metaDataId) {
        Intent intent = new Intent(context, CreateLectureActivity.class);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("mp3url", uid);
        intent.putExtra("localUrl", metaDataId);
        intent.putExtra("from", context.getClass().getSimpleName());
        intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    public static void startActivityFromWeb(Context context, int liveroomId, int channelId, boolean needShowPay, boolean needAttachWeikeNoteUrl, boolean fromSplash) {
        Intent intent = new Intent(context, CreateLectureActivity.class);
        intent.putExtra("isFirstCreate", needAttachWeikeNoteUrl);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("needShowPay", needShowPay);
        intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        // Marking the caller as SplashActivity makes initFragments open the record tab even when
        // no local URL is given.
        if (fromSplash) {
            intent.putExtra("from", SplashActivity.class.getSimpleName());
        } else {
            intent.putExtra("from", context.getClass().getSimpleName());
        }
        context.startActivity(intent);
    }

    /**
     * Fixes needShowPay to false, isFirstCreate to true, hasChannels to false and passes no
     * channel name.
     */
    public static void startForResult(UserCenterFragment fragment, int requestCode, int liveroomId, int channelId) {
        startForResult(fragment, requestCode, liveroomId, channelId, false, true, false, null);
    }

    /**
     * Starting through the fragment delivers the result to that fragment's onActivityResult, and
     * from records the fragment's class name rather than the activity's.
     */
    public static void startForResult(Fragment context, int requestCode, int liveroomId, int channelId, boolean needShowPay, boolean needAttachWeikeNoteUrl, boolean hasChannels, String channelName) {
        Intent intent = new Intent(context.getActivity(), CreateLectureActivity.class);
        intent.putExtra("isFirstCreate", needAttachWeikeNoteUrl);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("needShowPay", needShowPay);
        intent.putExtra("hasChannels", hasChannels);
        intent.putExtra("channelName", channelName);
        intent.putExtra("from", context.getClass().getSimpleName());
        intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        context.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity context, int requestCode, int liveroomId, int channelId) {
        // Delegates with needShowPay false and no channel name.
        startForResult(context, requestCode, liveroomId, channelId, false, null);
    }

    public static void startForResult(Activity context, int requestCode, int liveroomId, int channelId, boolean needShowPay, String channelName) {
        Intent intent = new Intent(context, CreateLectureActivity.class);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("needShowPay", needShowPay);
        intent.putExtra("channelName", channelName);
        intent.putExtra("from", context.getClass().getSimpleName());
        intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        context.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity context, int liveroomId, int channelId) {
        Intent intent = new Intent(context, CreateLectureActivity.class);
        intent.putExtra("liveroomId", liveroomId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("from", context.getClass().getSimpleName());
        intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        context.startActivity(intent);
    }

    private LectureParams params = new LectureParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The intent must be read before the fragments are set up, because initFragments relies
        // on params and from.
        readIntent();
        setContentView(R.layout.activity_create_lecture);

        // Sets up the tab views and their click listeners. This must happen after setContentView
        // and before initFragments, which selects tabs.
        initTabs();
        initToolbarAndFragments();
    }

    View tabView;
    View tabLiveLecture;
    View tabRecordLecture;

    CreateLiveLectureFragment liveFragment;
    CreateRecordLectureFragment recordFragment;

    private void initTabs() {
        tabView = findView(R.id.tabView);
        tabLiveLecture = findView(R.id.tabItemLiveLecture);
        tabRecordLecture = findView(R.id.tabItemRecordLecture);

        tabLiveLecture.setOnClickListener(this::switchTab);
        tabRecordLecture.setOnClickListener(this::switchTab);
    }

    @Override
    protected void onDestroy() {
        // Every destroy sets RESULT_OK, whatever happened on the screen, before the base class
        // runs.
        setResult(RESULT_OK);
        super.onDestroy();
    }

    void readIntent() {
        Intent intent = getIntent();
        // With no intent, params keeps its defaults and from stays an empty string.
        if (intent != null) {
            params.liveroomId = intent.getIntExtra("liveroomId", -1);
            params.channelId = intent.getIntExtra("channelId", -1);
            params.channelName = intent.getStringExtra("channelName");
            params.isFromWeb = intent.getBooleanExtra("isFromWeb", false);
            params.needShowPay = intent.getBooleanExtra("needShowPay", false);
            params.mp3Url = intent.getStringExtra("mp3url");
            params.localUrl = intent.getStringExtra("localUrl");
            from = intent.getStringExtra("from");
        }
    }

    void initToolbarAndFragments() {
        initToolbar();
        initFragments();
    }

    void initToolbar() {
        ToolbarConfig config = new ToolbarConfig();
        config.title = "创建课程";

        setToolBar(R.id.toolbar, config);
    }

    void initFragments() {
        tabLiveLecture.setSelected(true);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // After the activity is recreated, the fragment manager has already restored the fragments
        // under these tags, so they are looked up before new ones are created and added; this
        // avoids a second copy in the container.
        if (liveFragment == null) {
            liveFragment = (CreateLiveLectureFragment) getSupportFragmentManager().findFragmentByTag("createLiveLectureFragment");

            if (liveFragment == null) {
                if (params.channelId > 0 && params.channelName != null && !params.channelName.isEmpty()) {
                    liveFragment = CreateLiveLectureFragment.newInstance(params.liveroomId, params.channelId, params.needShowPay, params.localUrl, params.mp3Url, from);
                } else {
                    liveFragment = CreateLiveLectureFragment.newInstance(params.liveroomId, params.channelId, params.needShowPay, params.localUrl, params.mp3Url, from);
                }

                transaction.add(R.id.createLectureContainer, liveFragment, "createLiveLectureFragment");
            }
        }

        if (recordFragment == null) {
            recordFragment = (CreateRecordLectureFragment) getSupportFragmentManager().findFragmentByTag("createRecordLectureFragment");

            if (recordFragment == null) {
                // There are three cases. With no room id (-1), the record fragment gets both ids
                // as -1 and no channel. With a room id and a non-empty mp3Url, it gets
                // CHANNEL_ID_ONLY_FOR_USER_CENTER and both URLs. Otherwise the channel id, name
                // and pay flag are passed on.
                if (params.liveroomId == -1) {
                    recordFragment = CreateRecordLectureFragment.newInstance(-1, -1, null, false, params.mp3Url, params.localUrl, from);
                } else if (!TextUtils.isEmpty(params.mp3Url)) {
                    recordFragment = CreateRecordLectureFragment.newInstance(params.liveroomId, CHANNEL_ID_ONLY_FOR_USER_CENTER, null, false, params.mp3Url, params.localUrl, from);
                } else {
                    recordFragment = CreateRecordLectureFragment.newInstance(params.liveroomId, params.channelId, params.channelName, params.needShowPay, from);
                }

                transaction.add(R.id.createLectureContainer, recordFragment, "createRecordLectureFragment");
            }
        }

        // The live tab starts selected only when localUrl is null or empty and the caller was not
        // SplashActivity. For example, startActivityFromWeb with fromSplash true, or start with a
        // metaDataId, opens the record tab. This overrides the selection made at the top of the
        // method.
        if (TextUtils.isEmpty(params.localUrl) && !SplashActivity.class.getSimpleName().equals(from)) {
            tabRecordLecture.setSelected(false);
            tabLiveLecture.setSelected(true);
            transaction.hide(recordFragment);
            transaction.show(liveFragment);
        } else {
            tabRecordLecture.setSelected(true);
            tabLiveLecture.setSelected(false);
            transaction.hide(liveFragment);
            transaction.show(recordFragment);
        }

        transaction.commit();
    }

    void switchTab(View selectedTab) {
        hideKeyboard();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Any view other than the live tab counts as the record tab. Both fragments must already
        // exist, so this works only after initFragments has run.
        if (selectedTab == tabLiveLecture) {
            selectedTab.setSelected(true);
            tabRecordLecture.setSelected(false);
            transaction.hide(recordFragment);
            transaction.show(liveFragment);
        } else {
            selectedTab.setSelected(true);
            tabLiveLecture.setSelected(false);
            transaction.hide(liveFragment);
            transaction.show(recordFragment);
        }

        transaction.commit();
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    //show live lecture tab
    public void showLivePage() {
        // Going through switchTab keeps the selected tab and the visible fragment in step and also
        // hides the keyboard.
        switchTab(tabLiveLecture);
    }

    //show record lecture tab
    public void showRecordPage() {
        switchTab(tabRecordLecture);
    }
}
