/*
 * Drives the app's sharing flows end to end under Robolectric. Most tests start the app with
 * RunningApp, sign in, and put canned JSON answers on app.server for the paths a screen will load.
 * They then click through the real activities and check what the server recorded and what the last
 * toast said. The classroom tests share one path to the share dialog: shareFromClassroom opens
 * lecture 41's classroom from its deep link and taps the share menu item, then panelRows reads the
 * rows of the dialog it opened. WeChat messages reach the app through the WeChat SDK's own send
 * call, and a content provider under the media store authority supplies the newest picture.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.activity.SplashActivity;
import com.calvonia.share.activity.ShareCapturePicActivity;
import com.calvonia.share.activity.ShareCardActivity;
import com.calvonia.share.activity.ShareCardSelfUploadActivity;
import com.calvonia.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import apiserver.ApiServer;

/**
 * Jobs of sharing, against the backend stand-in. ShareSDK is a plain
 * stand-in that reports every share as failed, so a share ends in the app's failure message; WeChat
 * is reached only through what it sends to the app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareJobsTest {

    /**
     * Classroom info answer for lecture 41 with a %s slot between "role" and "share_info". Callers
     * pass either "" or a whole "resell": {...}, member that ends in its comma, so the JSON stays
     * valid in both cases.
     */
    private static final String CLASSROOM = "{\"lecture\": {\"id\": 41, \"name\": \"课堂A\", \"lecture_type\": \"open_lecture\", \"subtitle\": \"一个很长的副标题\"},"
            + " \"liveroom\": {\"id\": 9}, \"role\": {}, %s \"share_info\": {\"share_title\": \"课堂A\", \"share_url\": \"http://share/41\", \"share_description\": \"描述文字很长\"}}";

    /**
     * The cast means id must name a TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The rows of the share panel in front, by their labels. */
    private static List<View> panelRows(List<String> labels) {
        // Reads the latest dialog Robolectric saw shown, so this must run right after the share
        // panel opens and before any other dialog appears.
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_platforms);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // labels is filled as a side effect in the same order as the returned views, so
            // labels.indexOf(text) gives the index of the matching row in the result.
            labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_item)).getText().toString());
            views.add(rows.getChildAt(i));
        }
        return views;
    }

    /** Opens lecture 41's classroom from its deep link and taps "share": the panel it shows. */
    private static List<View> shareFromClassroom(RunningApp app, String resell, List<String> labels) {
        // Registered before the app starts, so the classroom's first info request already gets
        // this answer.
        app.server.put("/v1/classroom/41/info", String.format(CLASSROOM, resell));
        // A one-element array because the lambda may only capture effectively final locals; it
        // keeps the latest ClassroomActivity reported and ignores other screens such as the
        // splash.
        Activity[] classroom = new Activity[1];
        app.onScreen = screen -> classroom[0] = screen instanceof ClassroomActivity ? screen : classroom[0];
        // The deep link is handed to SplashActivity explicitly, so it goes through the app's
        // launch path before reaching the classroom.
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("calvonia://classroom?lecture_id=41")).setClass(app.app, SplashActivity.class));
        // Both parts are needed: the activity must exist for its menu to be clicked, and the info
        // request must have gone out for the share data to come back.
        app.runUntil(() -> classroom[0] != null && app.sent("/v1/classroom/41/info").size() > 0, 8000);
        // A condition that never holds runs the app for the full 500 ms, so the info answer is
        // applied before share is tapped.
        app.runUntil(() -> false, 500);
        // Fires the share menu item through the activity's shadow; no visible menu is needed.
        shadowOf(classroom[0]).clickMenuItem(R.id.share);
        return panelRows(labels);
    }

    private static void lay(RecyclerView list) {
        // In a test the list has no window to lay it out, and a RecyclerView creates its view
        // holders only in a layout pass. The width is exact, and AT_MOST lets the height shrink to
        // fit the content.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        // Lays out at the measured height, so every item that fitted in 1920 px gets a holder.
        list.layout(0, 0, 1080, list.getMeasuredHeight());
    }

    @Test
    public void shareAChannelToWeChatAndTheFailureIsShown() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135201");
        // A paid channel (need_money, money 3000) whose share_info gives the title, URL and
        // description of the link.
        app.server.put("/v1/channel/5/info", "{\"channel\": {\"id\": 5, \"name\": \"频道A\", \"need_money\": true, \"money\": 3000}, \"liveroom\": {\"id\": 9}, \"role\": {},"
                + " \"share_info\": {\"share_title\": \"频道A\", \"share_url\": \"http://share/5\", \"share_description\": \"好专栏\"}}");
        Activity channel = app.start(ChannelDetailActivity.newIntent(app.app, 5, null));
        // Waiting for the name from the info answer ensures the channel data has arrived before
        // the share icon is tapped.
        app.runUntil(() -> text(channel, R.id.tv_channel_name).equals("频道A"), 5000);
        channel.findViewById(R.id.iv_share).performClick();
        List<String> labels = new ArrayList<>();
        List<View> rows = panelRows(labels);
        // A channel's panel has exactly these five platform rows; the lecture with resell further
        // below adds the invite card and copy-link rows.
        assertEquals("[微信, 朋友圈, QQ, QQ空间, 微博]", labels.toString());
        // Row 0 is the first label, WeChat.
        rows.get(0).performClick();
        app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
        assertEquals("分享失败", RunningApp.lastToast());
        // The panel is dismissed once a platform is chosen, even though the share failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Sends what WeChat sends when the user opens this app's message there. */
    private static void weChatShowsMessage(RunningApp app, String extInfo) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        // The extInfo of the app-extend object is what the app reads: "launch" starts the app, and
        // any other text is shown as a toast, as the next test checks.
        req.message = new WXMediaMessage(new WXAppExtendObject(extInfo, (String) null));
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        // Adds the token entry to the bundle next to the request's own fields before it is sent.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Targets this app's own package, so the app's WeChat entry receives the message as if it
        // came from WeChat.
        args.targetPkgName = app.app.getPackageName();
        args.bundle = bundle;
        // Fails the test at once if the SDK refuses to send.
        assertTrue(MMessageActV2.send(app.app, args));
    }

    @Test
    public void anAppMessageOpenedInWeChatStartsTheAppOrShowsItsText() throws Exception {
        RunningApp app = RunningApp.start();
        weChatShowsMessage(app, "launch");
        // runUntil gives back the screen in front when it stops, so the check fails if the splash
        // screen did not appear within 5000 ms.
        assertTrue(app.runUntil(() -> app.current() instanceof SplashActivity, 5000) instanceof SplashActivity);
        weChatShowsMessage(app, "今晚八点开课");
        app.runUntil(() -> "今晚八点开课".equals(RunningApp.lastToast()), 5000);
        assertEquals("今晚八点开课", RunningApp.lastToast());
        // An intent that is not from WeChat is read as nothing.
        Activity entry = app.start(new Intent(app.app, WXEntryActivity.class));
        // Without WeChat's bundle the entry finishes at once; the unchanged toast below shows it
        // displayed nothing either.
        assertTrue(entry.isFinishing());
        assertEquals("今晚八点开课", RunningApp.lastToast());
    }

    @Test
    public void theClassroomsInviteCardIsDrawnSwitchedToAnotherTemplateAndShared() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135202");
        // The current card drawn with template t1, the list of two templates, and the card redrawn
        // with t2 that change_theme returns.
        app.server.put("/v1/sharecard/41/info", "{\"sharecard\": {\"card_url\": \"http://cards/41-t1.png\", \"template_id\": \"t1\"}}");
        app.server.put("/v1/sharecard/41/all_theme", "{\"template_list\": [{\"id\": \"t1\"}, {\"id\": \"t2\"}]}");
        app.server.put("/v1/sharecard/41/change_theme", "{\"sharecard\": {\"card_url\": \"http://cards/41-t2.png\", \"template_id\": \"t2\"}}");
        List<String> labels = new ArrayList<>();
        // "" leaves the classroom without resell data; the invite card row is found by its label,
        // not by a fixed index.
        List<View> rows = shareFromClassroom(app, "", labels);
        rows.get(labels.indexOf("邀请卡")).performClick();
        // The cast relies on runUntil returning the screen in front once it is a
        // ShareCardActivity.
        ShareCardActivity card = (ShareCardActivity) app.runUntil(() -> app.current() instanceof ShareCardActivity, 5000);
        RecyclerView themes = card.findViewById(R.id.rv_theme);
        // Two templates in the adapter and at least one info request: both loads are done.
        app.runUntil(() -> themes.getAdapter().getItemCount() == 2 && !app.sent("/v1/sharecard/41/info").isEmpty(), 5000);
        // The regex keeps the lowercase letters after type= in the query, so a card opened from a
        // classroom must ask with type lecture.
        assertEquals("lecture", app.sent("/v1/sharecard/41/info").get(0).query.replaceAll(".*type=([a-z]+).*", "$1"));
        // Lets the info answer, and the selection it carries, be applied before the list is laid
        // out.
        app.runUntil(() -> false, 300);
        lay(themes);
        // cover marks the selected template; t1 from the info answer sits at index 0.
        assertEquals(View.VISIBLE, themes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).getVisibility());

        // Tapping t2 must send change_theme with that template's id.
        themes.findViewHolderForAdapterPosition(1).itemView.performClick();
        app.runUntil(() -> !app.sent("/v1/sharecard/41/change_theme").isEmpty(), 5000);
        assertEquals("t2", app.sent("/v1/sharecard/41/change_theme").get(0).fields.get("template_id").getAsString());
        // Lets the change_theme answer redraw the list before it is laid out again.
        app.runUntil(() -> false, 300);
        lay(themes);
        assertEquals(View.VISIBLE, themes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cover).getVisibility());
        // The old selection's cover becomes INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, themes.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cover).getVisibility());
        // Only a manager may upload a background of his own.
        assertEquals(View.GONE, card.findViewById(R.id.custom).getVisibility());

        // The card's own WeChat button ends in the same failure toast as the panel.
        card.findViewById(R.id.wechat).performClick();
        app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
        assertEquals("分享失败", RunningApp.lastToast());
    }

    @Test
    public void aCardTheServerDrewNoPictureForIsNotShared() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135203");
        // No answer is put for /v1/sharecard/5/info, so the card gets no picture URL.
        Activity card = app.start(ShareCardActivity.newIntent(app.app, "channel", 5));
        app.runUntil(() -> !app.sent("/v1/sharecard/5/info").isEmpty(), 5000);
        app.runUntil(() -> false, 300);
        card.findViewById(R.id.wechatMoments).performClick();
        // Read without waiting, so the empty-link check must happen right in the click.
        assertEquals("分享链接为空", RunningApp.lastToast());
        card.findViewById(R.id.save).performClick();
        // Saving is refused with the same toast.
        assertEquals("分享链接为空", RunningApp.lastToast());
    }

    @Test
    public void aManagerPutsAPictureOfHisOwnBehindTheCard() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135204");
        // Storage permissions are granted up front so the picker and the file read are not stopped
        // by a permission request.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // is_manager true is what makes the custom-background button visible, which the test waits
        // for below.
        app.server.put("/v1/sharecard/41/info", "{\"sharecard\": {\"card_url\": \"http://cards/41.png\", \"role\": {\"is_manager\": true}}}");
        app.server.put("/v1/sharecard/41/upload_custom", "{\"sharecard\": {\"card_url\": \"http://cards/41-own.png\"}}");
        Activity card = app.start(ShareCardActivity.newIntent(app.app, "lecture", 41));
        app.runUntil(() -> card.findViewById(R.id.custom).getVisibility() == View.VISIBLE, 5000);
        card.findViewById(R.id.custom).performClick();
        Activity upload = app.runUntil(() -> app.current() instanceof ShareCardSelfUploadActivity, 5000);

        // The system picker is asked for a picture; it hands back none at first, then one.
        upload.findViewById(R.id.upload).performClick();
        // Robolectric records the picker intent instead of starting it; the test answers it itself
        // with receiveResult.
        Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // RESULT_OK with null data: the page shows its no-data toast and nothing is uploaded.
        shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("未获取到数据", RunningApp.lastToast());
        File picture = new File(app.app.getCacheDir(), "背景.jpg");
        // A real 120×200 JPEG in the cache directory, so a readable image file stands behind the
        // returned file URI.
        ImageIO.write(new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        upload.findViewById(R.id.upload).performClick();
        // The second picker request is answered with the file's URI.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.runUntil(() -> !app.sent("/v1/sharecard/41/upload_custom").isEmpty(), 5000);
        ApiServer.Recorded sent = app.sent("/v1/sharecard/41/upload_custom").get(0);
        assertEquals("lecture", sent.fields.get("type").getAsString());
        // The picture goes up as a multipart body, with type as one of its fields.
        assertTrue(sent.headers.get("content-type").startsWith("multipart/"));

        upload.findViewById(R.id.reset).performClick();
        app.runUntil(() -> !app.sent("/v1/sharecard/41/reset_custom").isEmpty(), 5000);
        // Reset also names the kind of card it applies to.
        assertEquals("lecture", app.sent("/v1/sharecard/41/reset_custom").get(0).fields.get("type").getAsString());
        // Back on the card, it is drawn again with what the server now has.
        int loads = app.sent("/v1/sharecard/41/info").size();
        upload.onBackPressed();
        // Robolectric does not pass the finished page's result to the card by itself, so the test
        // hands the card the result code the page set when back was pressed.
        shadowOf(card).receiveResult(new Intent(card, ShareCardSelfUploadActivity.class), shadowOf(upload).getResultCode(), null);
        app.runUntil(() -> app.sent("/v1/sharecard/41/info").size() > loads, 5000);
        // Exactly one reload, not a load on every step.
        assertEquals(loads + 1, app.sent("/v1/sharecard/41/info").size());
    }

    /** The system's media store, as far as the screenshot watcher reads it: the newest picture. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so a test can set it before notifying; every query returns its current value.
         */
        static String newest;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever projection, selection or order is asked for, the answer is one row: the
            // newest path with the current time as date taken, so the picture always looks just
            // taken.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN});
            cursor.addRow(new Object[] {newest, System.currentTimeMillis()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aScreenshotIsOfferedForSharingAndAnotherNewPictureIsNot() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135205");
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers the provider under the media store authority, so the app's content resolver
        // queries reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        MediaStoreProvider.newest = "/sdcard/DCIM/Camera/IMG_0001.jpg";
        // Notifying the images URI wakes the app's watcher, which then reads the newest row.
        app.app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // A camera photo is not offered: after 1500 ms the screen in front is still MainActivity.
        assertTrue(app.runUntil(() -> false, 1500) instanceof MainActivity);

        MediaStoreProvider.newest = "/sdcard/Pictures/Screenshots/Screenshot_0001.png";
        app.app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        Activity sheet = app.runUntil(() -> app.current() instanceof ShareCapturePicActivity, 5000);
        // The screenshot's path reaches the sheet unchanged in its picPath extra.
        assertEquals(MediaStoreProvider.newest, sheet.getIntent().getStringExtra("picPath"));
        sheet.findViewById(R.id.qq).performClick();
        app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
        assertEquals("分享失败", RunningApp.lastToast());
        // The sheet finishes after a share, even a failed one.
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void theResellRewardIsShownWhereTheLectureIsSharedAndOnItsInviteCard() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135206");
        // The card's own info carries the same resell terms as the classroom.
        app.server.put("/v1/sharecard/41/info", "{\"sharecard\": {\"card_url\": \"http://cards/41.png\", \"resell\": {\"money\": 5000, \"percent\": 20}}}");
        List<String> labels = new ArrayList<>();
        List<View> rows = shareFromClassroom(app, "\"resell\": {\"money\": 5000, \"percent\": 20},", labels);
        // 5000 × 20 / 100 = 1000 in the smallest unit, shown as ¥10.00.
        assertEquals("分享赚¥10.00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_share_title)).getText().toString());
        // With resell the panel gains two rows: the invite card and copy link.
        assertEquals("[微信, 朋友圈, QQ, QQ空间, 微博, 邀请卡, 复制链接]", labels.toString());
        rows.get(labels.indexOf("邀请卡")).performClick();
        Activity card = app.runUntil(() -> app.current() instanceof ShareCardActivity
                && app.current().findViewById(R.id.tv_resell).getVisibility() == View.VISIBLE, 5000);
        // The card shows the same reward amount as the panel title.
        assertEquals("分享给好友，好友购买后你可获得¥10.00", text(card, R.id.tv_resell));
    }

    @Test
    public void belowOneCentThereIsNoRewardToShow() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135207");
        List<String> labels = new ArrayList<>();
        // 50 × 1 / 100 = 0.5 of the smallest unit, less than ¥0.01, so the reward title is GONE.
        shareFromClassroom(app, "\"resell\": {\"money\": 50, \"percent\": 1},", labels);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, panel.findViewById(R.id.tv_share_title).getVisibility());
        // Cancel dismisses the panel without choosing a platform.
        panel.findViewById(R.id.tv_share_cancel).performClick();
        assertFalse(panel.isShowing());
    }
}
