/*
 * Robolectric tests drive the app through its live room, channel, teacher-center, banner, comment
 * and refund screens. Each test starts a RunningApp, loads JSON replies into its ApiServer by
 * path, and then opens a screen by link, by tap or by intent. Views are found by their exact text
 * through find, row, tap and onScreen, and the tests click them directly. The helpers lecture,
 * room, channel, note, banner, comment and refund build the reply bodies. Recorded requests, read
 * through count or filtered by path, show which calls reached the server and with which fields.
 * Each test puts the replies a screen needs before that screen loads, and some tests replace a
 * reply partway through so that the next load sees different data.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.channel.activity.CreateChannelActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.AddLiveroomBannerActivity;
import com.calvonia.main.activity.LiveroomBannerSettingActivity;
import com.calvonia.main.activity.SplashActivity;
import com.calvonia.main.activity.TeacherCenterActivity;
import com.calvonia.order.activity.CashierActivity;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.room.activity.ChannelListActivity;
import com.calvonia.room.activity.CommentManagementActivity;
import com.calvonia.room.activity.DiyBoxListActivity;
import com.calvonia.room.activity.LectureListActivity;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.room.activity.LiveroomIntroActivity;
import com.calvonia.room.activity.LiveroomSearchActivity;
import com.calvonia.room.activity.RefundActivity;
import com.calvonia.webview.BaseX5WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import apiserver.ApiServer;

/** Jobs of the live room and its channels, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "h2000dp")  // a tall screen: every row of a short list is laid out
public class RoomJobsTest {

    /** Opens an in-app link as a browser does: a VIEW intent into the launcher screen. */
    private static Activity openLink(RunningApp app, String link, Class<? extends Activity> until) {
        // The VIEW intent carries the link, but it is aimed explicitly at SplashActivity, so the
        // launcher screen receives the link as it would from a browser. Its routing then decides
        // which screen follows.
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app.app, SplashActivity.class));
        // Waits up to 8000 ms for a screen of the expected class to be current. The result is that
        // screen, which callers keep and query directly.
        return app.runUntil(() -> until.isInstance(app.current()), 8000);
    }

    /** Runs until the screen shows a view with exactly each of these texts; returns the screen's texts. */
    private static String shows(RunningApp app, Activity screen, String... texts) {
        // allMatch keeps the loop going until every text has an exact match somewhere in the
        // window. A screen that has loaded only some of its replies therefore does not end the
        // wait early. The decor view is searched, so the whole window counts, not just the content
        // area.
        app.runUntil(() -> Arrays.stream(texts).allMatch(text -> find(screen.getWindow().getDecorView(), text) != null), 8000);
        // Callers probe the rendered text with contains. The teacher-center checks, for example,
        // look for comma-joined runs such as a label followed by its count.
        return RunningApp.screen(screen);
    }

    /** The visible view of the screen that shows exactly this text. */
    private static View find(View root, String text) {
        // Matching is whole-text equality. "关注" does not match "已关注" or "12人关注", which lets the
        // follow test wait for the plain label to return.
        return RunningApp.find(root, text::equals);
    }

    /** The list row (a child of a RecyclerView) that shows this text. */
    private static View row(Activity screen, String text) {
        // Starts from the first view in the window that shows the text, so the text must lead to
        // the wanted row and not to a header elsewhere.
        View view = find(screen.getWindow().getDecorView(), text);
        // When nothing shows the text, the failure message is the text itself.
        assertNotNull(text, view);
        // Climbs until the parent is a RecyclerView, which yields the item view whose child ids
        // (more, tv_like, tv_del, refundAction) the tests look up. A text outside any list makes
        // the climb leave the view tree, and the cast then fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps the view with this text, as a finger would: the nearest clickable view under it takes the tap. */
    private static void tap(Activity screen, String text) {
        // Passing null selects the screen's own window rather than a dialog's.
        tap(screen, null, text);
    }

    /** Taps the view with this text on a dialog of the screen (or on the screen when dialog is null). */
    private static void tap(Activity screen, Dialog dialog, String text) {
        // A dialog has its own window and view tree, separate from the activity's, so an entry on
        // a dialog is found only when that dialog is passed.
        View view = find((dialog == null ? screen.getWindow() : dialog.getWindow()).getDecorView(), text);
        assertNotNull(text, view);
        // A text view inside a row or button is often not clickable itself. The climb stops at the
        // first clickable ancestor, or at the window root when none is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // performClick runs the click listener directly, with no touch events and no check that
        // the view is enabled.
        view.performClick();
    }

    /**
     * Counts recorded requests whose method and path both match exactly. The search test matches
     * the query separately, so the query is not part of path. Tests compare the count with 0, with
     * 1, or with an earlier total to show that a call was made once, not at all, or again.
     */
    private static long count(RunningApp app, String method, String path) {
        return app.server.requests().stream().filter(r -> r.method.equals(method) && r.path.equals(path)).count();
    }

    /**
     * Builds one lecture object in the shape the room's lecture list reads. Every lecture is
     * closed and uses ppt images. Money is shown in hundredths: 1990 appears as "¥19.9" on the
     * room and list screens.
     */
    private static String lecture(int id, String name, String mode, String type, int money) {
        return "{\"id\": " + id + ", \"name\": \"" + name + "\", \"lecture_mode\": \"" + mode + "\", \"image_mode\": \"ppt\","
                + " \"lecture_type\": \"" + type + "\", \"money\": " + money + ", \"status\": \"closed\"}";
    }

    /** A live room of the stand-in, with two channels and two lectures. */
    private static void room(RunningApp app, int id, boolean manager) {
        // Room info with a fixed name, the description that later opens the intro page, and 12
        // followers. The manager flag sets the role the room page sees, and owner-tool tests pass
        // true.
        app.server.put("/v1/liveroom/" + id + "/info", "{\"liveroom\": {\"id\": " + id + ", \"name\": \"声乐小屋\","
                + " \"description\": \"每周两课\"}, \"stats_info\": {\"fans_count\": 12},"
                + " \"role\": {\"is_manager\": " + manager + ", \"is_fans\": false},"
                + " \"share_info\": {\"share_title\": \"声乐小屋\", \"share_url\": \"http://x/liveroom\"}}");
        // total_count is 3 while only two channels are sent. The section header takes its count
        // from total_count ("专栏（3）") and lists the two, so its more link has something further to
        // load. Channel 61 costs 9900, shown as "¥99.0".
        app.server.put("/v1/liveroom/" + id + "/channel_list_n", "{\"total_count\": 3, \"all_count\": 3, \"channels\": ["
                + "{\"id\": 61, \"name\": \"发声基础\", \"lecture_count\": 5, \"need_money\": true, \"money\": 9900},"
                + " {\"id\": 62, \"name\": \"换气练习\", \"lecture_count\": 2}]}");
        // Lecture 71 is open and free. Lecture 72 is paid at 1990.
        app.server.put("/v1/liveroom/" + id + "/lecture_list_n", "{\"total_count\": 2, \"all_count\": 2, \"lectures\": ["
                + lecture(71, "第一课", "audio", "open_lecture", 0) + ", " + lecture(72, "第二课", "default", "pay_lecture", 1990) + "]}");
    }

    /**
     * A room link opens the room page with its info, channels, lectures and the navigation items
     * from diy_info. Tapping an item opens the page its link names. A link with no room id shows a
     * warning and leaves the earlier task as it was.
     */
    @Test
    public void aLinkOpensTheLiveroomWithItsChannelsAndLectures() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135001");
        room(app, 501, false);
        // The first navigation item links to channel 62, and the tap below must open
        // ChannelDetailActivity with that id.
        app.server.put("/v1/liveroom/501/diy_info", "{\"nav_data\": [{\"title\": \"课程表\", \"url\": \"http://x/channel/62\"},"
                + " {\"title\": \"社群\", \"url\": \"http://x/group\"}]}");
        Activity room = openLink(app, "calvonia://liveroom?liveroom_id=501", LiveroomDetailActivity.class);
        // Waits on texts from the info, channel, lecture and diy_info replies, so all four loads
        // have landed before the contains checks.
        String screen = shows(app, room, "第二课", "换气练习", "每周两课", "课程表", "社群");
        assertTrue(screen, screen.contains("声乐小屋") && screen.contains("12人关注") && screen.contains("每周两课"));
        // Three channels, two of them listed (so "more" shows), then both lectures, the paid one with its price.
        assertTrue(screen, screen.contains("专栏（3）") && screen.contains("发声基础") && screen.contains("换气练习"));
        assertTrue(screen, screen.contains("课程（2）") && screen.contains("第一课") && screen.contains("¥19.9"));
        // The room's own navigation opens the page its link names.
        tap(room, "课程表");
        Activity channel = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        assertEquals(62, channel.getIntent().getIntExtra("channel_id", 0));

        // A link without a room id: a warning, and the page closes.
        String warning = room.getString(R.string.liveroom_id_invalid, 0);
        // Takes the same route as openLink, but no screen is awaited because the page closes; the
        // toast is awaited instead.
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("calvonia://liveroom")).setClass(app.app, SplashActivity.class));
        app.runUntil(() -> warning.equals(RunningApp.lastToast()), 5000);
        assertEquals(warning, RunningApp.lastToast());
        // The main page's task comes forward as it was left.
        assertSame(channel, app.runUntil(() -> false, 300));
    }

    /**
     * The follow button posts follow once and shows a toast. Unfollowing posts unfollow once, and
     * the label switches back each time.
     */
    @Test
    public void followAndUnfollowTheLiveroomFromItsPage() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135002");
        room(app, 502, false);
        Activity room = openLink(app, "calvonia://liveroom?liveroom_id=502", LiveroomDetailActivity.class);
        shows(app, room, "12人关注");
        // Taps only the button, because exact matching skips the follower text "12人关注".
        tap(room, "关注");
        shows(app, room, "已关注");
        assertEquals(1, count(app, "POST", "/v1/liveroom/502/follow"));
        assertEquals(room.getString(R.string.followed_liveroom_tips), RunningApp.lastToast());
        // After following, the same button shows "已关注", and tapping it unfollows.
        tap(room, "已关注");
        shows(app, room, "关注");
        assertEquals(1, count(app, "POST", "/v1/liveroom/502/unfollow"));
    }

    /**
     * The more links of the channel and lecture headers open full lists. Each list screen loads
     * its data itself, so replacing the lecture reply before the second tap makes that screen show
     * a third lecture.
     */
    @Test
    public void theRoomsMoreLinksListAllItsChannelsAndLectures() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135003");
        room(app, 503, false);
        Activity room = openLink(app, "calvonia://liveroom?liveroom_id=503", LiveroomDetailActivity.class);
        shows(app, room, "第二课", "专栏（3）", "课程（2）");
        // row climbs from the header text to its item view, and that item's more button opens the
        // channel list.
        row(room, "专栏（3）").findViewById(R.id.more).performClick();
        Activity channels = app.runUntil(() -> app.current() instanceof ChannelListActivity, 5000);
        String screen = shows(app, channels, "换气练习");
        // Channel 61's 9900 is rendered as "¥99.0" on the list screen.
        assertTrue(screen, screen.contains("发声基础") && screen.contains("¥99.0"));
        row(channels, "换气练习").performClick();
        Activity channel = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        assertEquals(62, channel.getIntent().getIntExtra("channel_id", 0));
        // Finishing both screens returns to the same room activity, which is still held for the
        // lecture more link.
        channel.finish();
        channels.finish();

        // Replaced before the tap, so LectureListActivity loads three lectures, including a
        // password lecture whose label comes from a string resource.
        app.server.put("/v1/liveroom/503/lecture_list_n", "{\"total_count\": 3, \"lectures\": ["
                + lecture(71, "第一课", "audio", "open_lecture", 0) + ", " + lecture(72, "第二课", "default", "pay_lecture", 1990)
                + ", " + lecture(73, "第三课", "audio", "password_lecture", 0) + "]}");
        row(room, "课程（2）").findViewById(R.id.more).performClick();
        Activity lectures = app.runUntil(() -> app.current() instanceof LectureListActivity, 5000);
        screen = shows(app, lectures, "第三课");
        assertTrue(screen, screen.contains("第一课") && screen.contains("¥19.9") && screen.contains(room.getString(R.string.password_lecture)));
    }

    /**
     * A custom box shows its first items on the room page under a header with its total. The box
     * list screen loads every item, and tapping a channel item opens that channel.
     */
    @Test
    public void aCustomBoxOfTheRoomListsItsItems() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135005");
        room(app, 505, false);
        // Box items are a type tag plus obj_data, and they use title where the room lists use
        // name.
        String channel = "{\"type\": \"channel\", \"obj_data\": {\"id\": 64, \"title\": \"乐理入门\", \"lecture_count\": 3}}";
        String lecture = "{\"type\": \"lecture\", \"obj_data\": {\"id\": 74, \"title\": \"视唱练耳\", \"lecture_mode\": \"audio\","
                + " \"start_time\": \"2024-03-01T10:00:00.000Z\", \"image_mode\": \"ppt\", \"lecture_type\": \"open_lecture\", \"status\": \"closed\"}}";
        // show_list gives the room page box 9 with total_count 3 but only two items. Its header
        // "精选(3)" uses ASCII parentheses, unlike the room's own section headers.
        app.server.put("/api/liverooms/505/boxes/show_list", "{\"box_list\": [{\"id\": 9, \"name\": \"精选\", \"total_count\": 3,"
                + " \"content\": [" + channel + ", " + lecture + "]}]}");
        // The full list adds a third item, copied from the lecture with its id 74 replaced by 75
        // and a new title, by text replacement on the JSON.
        app.server.put("/api/liverooms/505/boxes/9/list", "{\"box_data\": [" + channel + ", " + lecture + ", "
                + lecture.replace("74", "75").replace("视唱练耳", "和声初步") + "]}");
        Activity room = openLink(app, "calvonia://liveroom?liveroom_id=505", LiveroomDetailActivity.class);
        String screen = shows(app, room, "精选(3)");
        assertTrue(screen, screen.contains("乐理入门") && screen.contains("视唱练耳"));
        row(room, "精选(3)").findViewById(R.id.more).performClick();
        Activity box = app.runUntil(() -> app.current() instanceof DiyBoxListActivity, 5000);
        screen = shows(app, box, "和声初步");
        assertTrue(screen, screen.contains("精选") && screen.contains("乐理入门") && screen.contains("视唱练耳"));
        // Tapping the channel item must open channel 64, the id in its obj_data.
        row(box, "乐理入门").performClick();
        Activity opened = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        assertEquals(64, opened.getIntent().getIntExtra("channel_id", 0));
    }

    /**
     * Searching inside the room sends the keyword to lecture_list_n and keeps it in the history
     * shown on the next search screen. An empty keyword is still sent. Tapping a kept keyword
     * searches again.
     */
    @Test
    public void searchInsideTheRoomAndKeepTheKeyword() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135006");
        room(app, 506, false);
        Activity room = openLink(app, "calvonia://liveroom?liveroom_id=506", LiveroomDetailActivity.class);
        shows(app, room, "第二课");
        room.findViewById(R.id.iv_search).performClick();
        Activity search = app.runUntil(() -> app.current() instanceof LiveroomSearchActivity, 5000);
        // This text is the screen's state before any search.
        shows(app, search, "亲，你还未搜索过");
        EditText edit = search.findViewById(R.id.search_edittext);
        edit.setText(" 发声 ");
        // onEditorAction with IME_ACTION_SEARCH runs the field's editor-action handling, as the
        // keyboard's search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits for the request itself, whose query must carry the keyword in percent-encoded
        // form.
        app.runUntil(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/liveroom/506/lecture_list_n")
                && r.query.contains("keyword=%E5%8F%91%E5%A3%B0")), 5000);
        String screen = shows(app, search, "第二课");
        // Results come from the room's channel and lecture replies, so both channels and both
        // lectures appear.
        assertTrue(screen, screen.contains("发声基础") && screen.contains("换气练习") && screen.contains("第一课"));
        // An empty keyword is searched too, but not kept.
        edit.setText("");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty search still reaches the server, and its query ends with an empty keyword
        // parameter.
        app.runUntil(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/liveroom/506/lecture_list_n")
                && r.query.endsWith("keyword=")), 5000);
        search.finish();

        // The keyword is kept: the next search shows it, and tapping it searches again.
        room.findViewById(R.id.iv_search).performClick();
        // The new search screen must be a fresh instance, not the finished one.
        Activity again = app.runUntil(() -> app.current() instanceof LiveroomSearchActivity && app.current() != search, 5000);
        shows(app, again, "发声");
        assertEquals(2, ((RecyclerView) again.findViewById(com.shifang.edu.R.id.recycler_view)).getAdapter().getItemCount());
        // Tapping the kept keyword runs the search again, which the channel title in the results
        // shows.
        row(again, "发声").performClick();
        shows(app, again, "发声基础");
    }

    /**
     * Tapping the room's description opens the intro page with url and share_url extras. Its last
     * menu item opens a share panel. With no sharing app present, picking a platform ends in a
     * failure toast.
     */
    @Test
    public void theRoomsIntroPageOpensAndOffersSharing() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135007");
        room(app, 507, false);
        Activity room = openLink(app, "calvonia://liveroom?liveroom_id=507", LiveroomDetailActivity.class);
        shows(app, room, "每周两课");
        tap(room, "每周两课");
        Activity intro = app.runUntil(() -> app.current() instanceof LiveroomIntroActivity, 5000);
        // Only the url's ending is checked, so any host the app puts in front passes.
        assertTrue(intro.getIntent().getStringExtra("url").endsWith("/liveroom/507/intro"));
        // share_url comes straight from the room reply's share_info.
        assertEquals("http://x/liveroom", intro.getIntent().getStringExtra("share_url"));
        ViewGroup menu = intro.findViewById(R.id.menuLayout);
        // The share entry is taken as the last child of the menu layout.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        // getLatestDialog returns the most recently created dialog that Robolectric records.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        ViewGroup platforms = panel.findViewById(R.id.ll_share_platforms);
        assertTrue(platforms.getChildCount() >= 2);
        // No sharing app is installed here: the share fails and says so.
        platforms.getChildAt(0).performClick();
        app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
        assertEquals("分享失败", RunningApp.lastToast());
    }

    /** A channel of room 501 with two lectures: the first only for buyers of the channel, the second open. */
    private static void channel(RunningApp app, int id, boolean paid, boolean manager) {
        // Channel info with a paid flag, a manager role and no access granted. Lecture 81 is
        // pay_channel and lecture 82 is open, and both have uploaded content. liveroom_id is
        // always 501, so tests that open the cashier or the room also put room 501.
        app.server.put("/v1/channel/" + id + "/info", "{\"channel\": {\"id\": " + id + ", \"name\": \"发声基础\","
                + " \"need_money\": " + paid + ", \"money\": 9900, \"liveroom_id\": 501},"
                + " \"role\": {\"is_manager\": " + manager + "}, \"channel_access\": {\"granted\": false},"
                + " \"liveroom\": {\"id\": 501, \"name\": \"声乐小屋\", \"follower_count\": 12},"
                + " \"lectures\": [{\"id\": 81, \"name\": \"气息\", \"lecture_mode\": \"audio\", \"lecture_type\": \"pay_channel\","
                + " \"has_uploaded_content\": true, \"audio_length\": 5}, {\"id\": 82, \"name\": \"共鸣\", \"lecture_mode\": \"audio\","
                + " \"lecture_type\": \"open_lecture\", \"has_uploaded_content\": true, \"audio_length\": 7}],"
                + " \"share_info\": {\"share_title\": \"发声基础\", \"share_url\": \"http://x/channel\"}}");
        // Both note lists start empty; notes tests override them afterwards.
        app.server.put("/v1/channel/" + id + "/my_discusses", "{\"discusses\": []}");
        app.server.put("/v1/channel/" + id + "/discusses", "{\"discusses\": []}");
    }

    /**
     * A paid channel that has not been bought lists its lectures. Tapping the paid one shows a
     * hint toast. The buy button opens the cashier with the channel id and room id.
     */
    @Test
    public void aChannelShowsItsLecturesAndSendsABuyerToTheCashier() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135008");
        channel(app, 61, true, false);
        // Room 501 is put because the channel reply names it as the channel's room.
        room(app, 501, false);
        Activity page = openLink(app, "calvonia://channel?channel_id=61", ChannelDetailActivity.class);
        shows(app, page, "发声基础", "购买专栏");
        // Switches to the lecture tab, found by its exact label.
        tap(page, "课程");
        String screen = shows(app, page, "共鸣");
        assertTrue(screen, screen.contains("气息") && screen.contains("声乐小屋"));
        // A lecture of a paid channel that was not bought does not open.
        row(page, "气息").performClick();
        // Checked straight after the click with no wait, so the toast must appear within the click
        // handling.
        assertEquals("点击底部按钮购买专栏", RunningApp.lastToast());
        tap(page, "购买专栏");
        Activity cashier = app.runUntil(() -> app.current() instanceof CashierActivity, 5000);
        // 61 and 501 come from the channel reply's id and liveroom_id.
        assertEquals(61, cashier.getIntent().getIntExtra("channelId", 0));
        assertEquals(501, cashier.getIntent().getIntExtra("liveroomId", 0));
    }

    /**
     * A free channel is subscribed with one POST. The button then changes to the start-learning
     * label and opens lecture 81, the first in the list, marked as coming from a channel.
     */
    @Test
    public void aFreeChannelIsSubscribedThenItsFirstLectureOpens() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135018");
        channel(app, 63, false, false);
        // The subscribe reply grants access, which the page shows as the new button label.
        app.server.put("/v1/channel/63/subscribe", "{\"channel_access\": {\"granted\": true}}");
        Activity page = openLink(app, "calvonia://channel?channel_id=63", ChannelDetailActivity.class);
        shows(app, page, "免费订阅");
        tap(page, "免费订阅");
        shows(app, page, "开始学习");
        assertEquals(1, count(app, "POST", "/v1/channel/63/subscribe"));
        tap(page, "开始学习");
        Activity lecture = app.runUntil(() -> app.current() instanceof RecordLectureDetailActivity, 5000);
        // 81 opens even though it is pay_channel, because access was granted by subscribing.
        assertEquals(81, lecture.getIntent().getIntExtra("lecture_id", 0));
        assertTrue(lecture.getIntent().getBooleanExtra("isFromChannel", false));
    }

    /**
     * Audition plays only open lectures. Lecture 82's info is fetched once and 81's never, and
     * 82's audio goes to the background player. The paid lecture's play icon opens a buy dialog
     * that leads to the cashier.
     */
    @Test
    public void theAuditionSkipsLecturesThatNeedBuyingAndPlaysTheOpenOne() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135009");
        channel(app, 65, true, false);
        room(app, 501, false);
        // The audio url points at app.server, so playback requests stay local.
        app.server.put("/v1/lecture/82/info", "{\"lecture\": {\"id\": 82, \"name\": \"共鸣\", \"lecture_mode\": \"audio\","
                + " \"image_mode\": \"audio\", \"lecture_type\": \"open_lecture\", \"audio_length\": 7},"
                + " \"audio_info\": {\"audio_url\": \"" + app.server.url() + "/82.mp3\", \"audio_status\": \"normal\"}}");
        app.server.put("/v1/lecture/82/audio/info", "{\"lecture\": {\"id\": 82, \"name\": \"共鸣\", \"lecture_mode\": \"audio\","
                + " \"lecture_type\": \"open_lecture\"}, \"role\": {}, \"audios\": [{\"msgId\": 1, \"url\": \"" + app.server.url() + "/82.mp3\", \"length\": 7}]}");
        Activity page = openLink(app, "calvonia://channel?channel_id=65", ChannelDetailActivity.class);
        shows(app, page, "发声基础");
        tap(page, "课程");
        shows(app, page, "共鸣");
        tap(page, "试听");
        // BgPlayerHelper is read through getInstance as a single shared player, and its current
        // lecture id shows which lecture playback took.
        app.runUntil(() -> BgPlayerHelper.getInstance().getCurrentLectureId() == 82, 5000);
        assertEquals(82, BgPlayerHelper.getInstance().getCurrentLectureId());
        assertEquals(1, count(app, "GET", "/v1/lecture/82/info"));
        // A zero count for 81 shows the audition skipped the lecture that needs buying, rather
        // than trying it first.
        assertEquals(0, count(app, "GET", "/v1/lecture/81/info"));
        // The open lecture's audio goes to the background player.
        app.runUntil(() -> BgPlayerHelper.getInstance().getCurrentAudio() != null, 5000);
        assertEquals(app.server.url() + "/82.mp3", BgPlayerHelper.getInstance().getCurrentAudio().getUrl());
        // The play button of a lecture that needs buying offers the purchase instead, and it leads to the cashier.
        row(page, "气息").findViewById(R.id.lectureIcon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title must be the channel_need_buy string.
        assertEquals(page.getString(R.string.channel_need_buy), ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.findViewById(R.id.dialogPositive).performClick();
        Activity cashier = app.runUntil(() -> app.current() instanceof CashierActivity, 5000);
        assertEquals(65, cashier.getIntent().getIntExtra("channelId", 0));
    }

    /**
     * One note on lecture 82 by "学员" plus its id. like_num is sent as a string and is_filtered as
     * a number.
     */
    private static String note(int id, String content, int likes, int filtered) {
        return "{\"id\": " + id + ", \"lecture_id\": 82, \"nickname\": \"学员" + id + "\", \"lecture_name\": \"共鸣\", \"content\": \""
                + content + "\", \"like_num\": \"" + likes + "\", \"is_filtered\": " + filtered + ", \"create_time\": 1700000000}";
    }

    /**
     * The notes tab shows the user's own notes first, then featured ones. Liking adds one to the
     * count, and deleting an own note after confirming posts the delete and reveals the next own
     * note.
     */
    @Test
    public void theChannelsNotesAreListedLikedAndDeleted() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135010");
        channel(app, 66, true, false);
        // Two own notes. Only 91, the first, shows until the list is expanded.
        app.server.put("/v1/channel/66/my_discusses", "{\"discusses\": [" + note(91, "我的第一篇", 0, 0) + ", " + note(92, "我的第二篇", 1, 0) + "]}");
        // Two featured notes with 5 and 2 likes.
        app.server.put("/v1/channel/66/discusses", "{\"discusses\": [" + note(93, "唱得更稳了", 5, 1) + ", " + note(94, "换气有进步", 2, 1) + "]}");
        Activity page = openLink(app, "calvonia://channel?channel_id=66", ChannelDetailActivity.class);
        shows(app, page, "发声基础");
        tap(page, "心得");
        String screen = shows(app, page, "换气有进步");
        // Mine first (only the latest until expanded), then the featured ones.
        assertTrue(screen, screen.contains("我的心得") && screen.contains("我的第一篇") && !screen.contains("我的第二篇"));
        assertTrue(screen, screen.contains("精选心得") && screen.contains("唱得更稳了"));

        // Note 93 had 5 likes, so one like shows "6". The POST goes to the classroom path with
        // lecture 82 and note 93.
        row(page, "唱得更稳了").findViewById(R.id.tv_like).performClick();
        shows(app, page, "6");
        assertEquals(1, count(app, "POST", "/v1/classroom/82/discuss/93/like"));

        // Deletes note 91 and confirms, after which note 92 takes its place.
        row(page, "我的第一篇").findViewById(R.id.tv_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        screen = shows(app, page, "我的第二篇");
        assertFalse(screen, screen.contains("我的第一篇"));
        assertEquals(1, count(app, "POST", "/v1/classroom/82/discuss/91/delete"));
    }

    /**
     * With both note lists empty, the notes tab is removed. Two tabs remain, with the lecture tab
     * at index 1.
     */
    @Test
    public void withoutAnyNotesTheNotesTabGoes() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135020");
        channel(app, 67, true, false);  // no notes of either kind
        Activity page = openLink(app, "calvonia://channel?channel_id=67", ChannelDetailActivity.class);
        shows(app, page, "发声基础");
        TabLayout tabs = page.findViewById(R.id.tab_layout);
        // Waits because the tab goes only after the note replies arrive.
        app.runUntil(() -> tabs.getTabCount() == 2, 5000);
        assertEquals(2, tabs.getTabCount());
        assertEquals("课程", tabs.getTabAt(1).getText().toString());
    }

    /** Signs in as the owner of a live room and opens the teacher center from the "me" tab. */
    private static Activity teacherCenter(RunningApp app, String phone, int roomId) {
        // signIn returns the main screen, whose bottom "me" tab leads to the teacher-center entry.
        Activity main = app.signIn(phone);
        // The account id is the phone's last eight digits, written as a bare JSON number, so
        // different phones give different ids.
        String account = "{\"id\": " + phone.substring(phone.length() - 8) + ", \"nickname\": \"讲师\", \"avatar_url\": \"\"}";
        // my_liveroom links the account to roomId, the room whose figures and tools the teacher
        // center then shows.
        app.server.put("/v1/account/center", "{\"account\": " + account + ", \"stats\": {\"balance\": 0, \"coupon_number\": 0},"
                + " \"btns\": [], \"my_liveroom\": {\"id\": " + roomId + ", \"name\": \"声乐小屋\", \"verify_type\": 1}}");
        // Switches to the "me" tab, which loads the account center reply above.
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        shows(app, main, "讲师中心");
        tap(main, "讲师中心");
        return app.runUntil(() -> app.current() instanceof TeacherCenterActivity, 5000);
    }

    /**
     * The teacher center shows today's figures and the room's counts. Its content entry opens the
     * room page with the room's id.
     */
    @Test
    public void theTeacherCenterShowsTheRoomsFiguresAndLeadsToItsTools() throws Exception {
        RunningApp app = RunningApp.start();
        // Earnings, visitors, orders and new followers for room 512.
        app.server.put("/v1/datacenter/liveroom_data/512", "{\"basic_data\": {\"earn\": 12.5, \"uv\": 30, \"order_count\": 4, \"new_fans\": 6}}");
        app.server.put("/v1/liveroom/512/discuss_unread_count", "{\"unread_count\": 3}");
        app.server.put("/v1/liveroom/512/invoice/refunding_count", "{\"total_count\": 2}");
        room(app, 512, true);
        Activity center = teacherCenter(app, "13500135012", 512);
        // Waits on three parts that come from three separate replies, so all of them have loaded.
        app.runUntil(() -> RunningApp.screen(center).contains("12.5") && RunningApp.screen(center).contains("退款, 2")
                && RunningApp.screen(center).contains("专栏排序, 2"), 5000);
        String screen = RunningApp.screen(center);
        // Today's figures, and the counts of channels, lectures, unread comments and refunds.
        assertTrue(screen, screen.contains("声乐小屋") && screen.contains("6, 新增粉丝数, 30, 访问人数, 4, 订单数, 12.5"));
        // The unread count 3 and the refund count 2 come from their own count replies.
        assertTrue(screen, screen.contains("专栏排序, 2, 课程排序") && screen.contains("评论, 3") && screen.contains("退款, 2"));
        tap(center, "内容");
        Activity room = app.runUntil(() -> app.current() instanceof LiveroomDetailActivity, 5000);
        assertEquals(512, room.getIntent().getIntExtra("liveroom_id", 0));
    }

    /** True when some window on screen (a screen, a dialog, a tip bar) shows exactly this text. */
    private static boolean onScreen(String text) {
        return onScreen(text::equals);
    }

    /**
     * Searches every root view WindowManagerGlobal holds, so text in dialogs and other windows
     * counts as well as text in the current activity.
     */
    private static boolean onScreen(Predicate<String> text) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (RunningApp.find(root, text) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A paid channel is created from the teacher center. The title is prefilled, a blank title is
     * refused, and the price is sent in hundredths. The new channel then opens.
     */
    @Test
    public void aPaidChannelIsCreatedFromTheTeacherCenterAndOpens() throws Exception {
        RunningApp app = RunningApp.start();
        // add_channel answers id 68, and channel 68's info is put so the opened page can load.
        app.server.put("/v1/liveroom/513/add_channel", "{\"channel_id\": 68}");
        channel(app, 68, true, true);
        Activity center = teacherCenter(app, "13500135011", 513);
        shows(app, center, "声乐小屋", "专栏");
        tap(center, "专栏");
        Activity create = app.runUntil(() -> app.current() instanceof CreateChannelActivity, 5000);
        EditText title = create.findViewById(R.id.channelTitleEditText);
        // The prefilled title starts with the account nickname "讲师" from the account reply.
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("讲师 在 "));
        // An empty title is refused.
        title.setText("  ");
        create.findViewById(R.id.createChannelButton).performClick();
        // Checked without waiting, so the refusal appears within the click.
        assertTrue(onScreen("标题不能为空"));
        title.setText("声乐进阶");
        ((RadioButton) create.findViewById(R.id.paymentChannelRadioButton)).setChecked(true);
        ((EditText) create.findViewById(R.id.paymentChannelPriceEditText)).setText("99.5");
        create.findViewById(R.id.createChannelButton).performClick();
        Activity opened = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        assertEquals(68, opened.getIntent().getIntExtra("channel_id", 0));
        // findFirst().get() throws if no add_channel request was recorded.
        ApiServer.Recorded sent = app.server.requests().stream().filter(r -> r.path.equals("/v1/liveroom/513/add_channel")).findFirst().get();
        assertEquals("声乐进阶", sent.fields.get("name").getAsString());
        assertEquals("9950", sent.fields.get("money").getAsString());
        assertEquals("true", sent.fields.get("need_money").getAsString());
    }

    /**
     * One banner with a priority, a cover and a channel object. The object id is "6" followed by
     * the banner id, as a string: banner 1 gives "61".
     */
    private static String banner(int id, int priority, String title) {
        return "{\"id\": " + id + ", \"_priority\": " + priority + ", \"cover_url\": \"http://x/" + id + ".png\","
                + " \"object_info\": {\"id\": \"6" + id + "\", \"title\": \"" + title + "\", \"type\": \"channel\"}}";
    }

    /**
     * Banners are listed highest priority first. The top one cannot move up. Moving, deleting and
     * saving sends one delete call and the remaining ids in their new order.
     */
    @Test
    public void theRoomsBannersAreReorderedAndDeleted() throws Exception {
        RunningApp app = RunningApp.start();
        // Priorities are 3, 1 and 2, listed out of order.
        app.server.put("/api/liverooms/514/config/banners/list", "{\"banners\": [" + banner(1, 3, "春季招生") + ", "
                + banner(2, 1, "新课上线") + ", " + banner(3, 2, "名师答疑") + "]}");
        room(app, 514, true);
        Activity center = teacherCenter(app, "13500135013", 514);
        // The entry shows the number of banners once they are in.
        app.runUntil(() -> RunningApp.screen(center).contains("轮播图设置, 3"), 8000);
        tap(center, "轮播图设置");
        Activity banners = app.runUntil(() -> app.current() instanceof LiveroomBannerSettingActivity, 5000);
        // Highest priority first.
        String screen = shows(app, banners, "新课上线");
        // Descending priority gives 春季招生 (3), then 名师答疑 (2), then 新课上线 (1).
        assertTrue(screen, screen.indexOf("春季招生") < screen.indexOf("名师答疑") && screen.indexOf("名师答疑") < screen.indexOf("新课上线"));
        // The first one cannot go higher.
        row(banners, "春季招生").findViewById(R.id.iv_move_up).performClick();
        // Moving the top banner up shows a tip instead.
        assertTrue(onScreen("已经置顶"));
        // 新课上线 moves above 名师答疑.
        row(banners, "新课上线").findViewById(R.id.iv_move_up).performClick();
        // Deleting 春季招生 (banner 1) leaves 新课上线 (2) then 名师答疑 (3).
        row(banners, "春季招生").findViewById(com.shifang.edu.R.id.tv_banner_delete).performClick();
        banners.findViewById(R.id.btn_save).performClick();
        app.runUntil(() -> onScreen("保存成功"), 5000);
        // The delete is a GET on banner 1's delete path.
        assertEquals(1, count(app, "GET", "/api/liverooms/514/config/banners/1/delete"));
        ApiServer.Recorded saved = app.server.requests().stream().filter(r -> r.path.equals("/api/liverooms/514/config/edit_objects")).findFirst().get();
        // The ids in their new order, as JSON strings: ["2","3"].
        assertEquals("[\"2\",\"3\"]", saved.fields.get("obj_ids[]").toString());
        assertEquals("banner", saved.fields.get("obj_type").getAsString());
    }

    /**
     * Deleting the only banner and saving disables save. After leaving through the exit dialog,
     * the teacher center shows the entry without "null".
     */
    @Test
    public void deletingTheLastBannerLeavesAnEmptyBannerList() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/api/liverooms/541/config/banners/list", "{\"banners\": [" + banner(1, 1, "春季招生") + "]}");
        room(app, 541, true);
        Activity center = teacherCenter(app, "13500135541", 541);
        app.runUntil(() -> RunningApp.screen(center).contains("轮播图设置, 1"), 8000);
        tap(center, "轮播图设置");
        Activity banners = app.runUntil(() -> app.current() instanceof LiveroomBannerSettingActivity, 5000);
        shows(app, banners, "春季招生");
        // Once the last banner is gone, the server answers without a banner list.
        app.server.put("/api/liverooms/541/config/banners/list", "{}");
        row(banners, "春季招生").findViewById(com.shifang.edu.R.id.tv_banner_delete).performClick();
        banners.findViewById(R.id.btn_save).performClick();
        // Save is disabled once the save and its reload are done.
        app.runUntil(() -> !banners.findViewById(R.id.btn_save).isEnabled(), 5000);
        assertFalse(banners.findViewById(R.id.btn_save).isEnabled());
        // Back on the teacher center, the entry shows no count.
        tap(banners, ShadowDialog.getLatestDialog(), "退出");
        // RunningApp does not deliver results, so the banner screen's result is handed to the
        // center here.
        returnResult(center, banners);
        // Waits until four banner list loads are recorded in all.
        app.runUntil(() -> count(app, "GET", "/api/liverooms/541/config/banners/list") == 4, 5000);
        // Runs 300 ms more so the center can redraw from the last reply.
        app.runUntil(() -> false, 300);
        String screen = RunningApp.screen(center);
        // "null" must not appear in the entry once its list is missing.
        assertTrue(screen, screen.contains("轮播图设置") && !screen.contains("null"));
    }

    /**
     * After all channels are deleted on the web sort page, the teacher center reloads its channel
     * list and keeps the banner entry while the room still has lectures.
     */
    @Test
    public void theBannerEntryStaysWhileTheRoomHasLecturesButNoChannels() throws Exception {
        RunningApp app = RunningApp.start();
        room(app, 542, true);
        Activity center = teacherCenter(app, "13500135542", 542);
        app.runUntil(() -> RunningApp.screen(center).contains("3, 专栏排序, 2, 课程排序")
                && RunningApp.screen(center).contains("轮播图设置"), 8000);
        tap(center, "专栏排序");
        // The sort entry opens a web screen, which is not driven further.
        Activity sort = app.runUntil(() -> app.current() instanceof BaseX5WebActivity, 5000);
        // All channels are deleted on the sort page; the room keeps its two lectures.
        app.server.put("/v1/liveroom/542/channel_list_n", "{\"total_count\": 0, \"all_count\": 0, \"channels\": []}");
        // Delivers RESULT_OK for the sort screen's intent to the center, as closing the sort
        // screen would.
        shadowOf(center).receiveResult(sort.getIntent(), Activity.RESULT_OK, null);
        // The second channel list load is the one the result triggers.
        app.runUntil(() -> count(app, "GET", "/v1/liveroom/542/channel_list_n") == 2, 5000);
        app.runUntil(() -> false, 300);
        String screen = RunningApp.screen(center);
        assertTrue(screen, screen.contains("轮播图设置"));
    }

    /**
     * With no banners yet, the entry opens the add screen. Saving is refused while nothing is
     * linked. Picking a channel saves the banner with that channel's cover and then opens the
     * banner list.
     */
    @Test
    public void aFirstBannerLinksAChannelAndTakesItsCover() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/api/liverooms/515/config/channels/list", "{\"all_objects_list\": [{\"id\": 61, \"title\": \"发声基础\","
                + " \"cover_url\": \"http://x/61.png\"}, {\"id\": 62, \"title\": \"换气练习\", \"cover_url\": \"http://x/62.png\"}]}");
        app.server.put("/api/liverooms/515/config/lectures/list", "{\"all_objects_list\": [{\"id\": 71, \"title\": \"第一课\"}]}");
        // An empty banner list makes the entry open the add screen rather than the list.
        app.server.put("/api/liverooms/515/config/banners/list", "{\"banners\": []}");
        room(app, 515, true);
        Activity center = teacherCenter(app, "13500135023", 515);
        shows(app, center, "轮播图设置");
        // The center must have its banner list before the tap, and the extra 300 ms lets it act on
        // the reply.
        app.runUntil(() -> count(app, "GET", "/api/liverooms/515/config/banners/list") > 0, 5000);
        app.runUntil(() -> false, 300);
        tap(center, "轮播图设置");
        Activity add = app.runUntil(() -> app.current() instanceof AddLiveroomBannerActivity, 5000);
        // Nothing linked yet: saving is refused.
        add.findViewById(R.id.btn_save).performClick();
        // Refused within the click, before any request.
        assertTrue(onScreen(add.getString(R.string.select_channel_or_lecture)));
        // The picker is filled from the lecture list too, so its load is awaited before opening
        // it.
        app.runUntil(() -> count(app, "GET", "/api/liverooms/515/config/lectures/list") == 1, 5000);
        add.findViewById(R.id.tv_select).performClick();
        String screen = shows(app, add, "换气练习");
        assertTrue(screen, screen.contains("发声基础"));
        // Picks channel 62, whose cover the save should take.
        row(add, "换气练习").performClick();
        shows(app, add, "换气练习");
        add.findViewById(R.id.btn_save).performClick();
        // Saved with the channel's cover, then the banner list opens.
        assertTrue(app.runUntil(() -> app.current() instanceof LiveroomBannerSettingActivity, 5000) instanceof LiveroomBannerSettingActivity);
        assertEquals("添加成功！", RunningApp.lastToast());
        // The save goes to a path ending in n_edit. Its link id, link type and cover come from
        // channel 62 in the channels list.
        ApiServer.Recorded saved = app.server.requests().stream().filter(r -> r.path.endsWith("/n_edit")).findFirst().get();
        assertEquals("62", saved.fields.get("link_object_id").getAsString());
        assertEquals("channel", saved.fields.get("link_type").getAsString());
        assertEquals("http://x/62.png", saved.fields.get("cover_url").getAsString());
    }

    /**
     * A comment on lecture lectureId by account "9" plus the comment id: comment 2 gives 92 and
     * comment 3 gives 93. The tests assert these as the reply receiver and the blocked account.
     */
    private static String comment(int id, String content, int lectureId, String mode, boolean unread) {
        return "{\"id\": " + id + ", \"content\": \"" + content + "\", \"unread\": " + unread + ", \"timestamp\": 1700000000,"
                + " \"account\": {\"id\": 9" + id + ", \"nickname\": \"听众" + id + "\"},"
                + " \"lecture\": {\"id\": " + lectureId + ", \"name\": \"课" + lectureId + "\", \"lecture_mode\": \"" + mode + "\"}}";
    }

    /** Picks an action of the comment's action sheet and confirms it. */
    private static void act(RunningApp app, Activity screen, String comment, int action) {
        // The row's action button opens the comment's action sheet.
        row(screen, comment).findViewById(R.id.action).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet shows its first rows; the user scrolls it down to the last ones.
        RecyclerView list = sheet.findViewById(com.shifang.edu.R.id.recyclerView);
        // Scrolling to the last position gives the lower rows their views, since find sees only
        // views that exist in the tree.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // action is a string resource id, so the label is looked up from the screen's resources
        // before waiting on it.
        app.runUntil(() -> find(sheet.getWindow().getDecorView(), screen.getString(action)) != null, 3000);
        tap(screen, sheet, screen.getString(action));
        // If picking the action opened a further dialog, its positive button is clicked. Actions
        // that open nothing leave the sheet as the latest dialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != sheet) {
            confirm.findViewById(R.id.dialogPositive).performClick();
        }
    }

    /**
     * Unread comments are listed first, and read ones stay behind see-more. Topping, private
     * replies, and delete-and-block each post to their own path.
     */
    @Test
    public void unreadCommentsComeFirstAndAreToppedRepliedDeletedAndBlocked() throws Exception {
        RunningApp app = RunningApp.start();
        // Comments 1 and 2 are unread and comment 3 is read.
        app.server.put("/v1/liveroom/516/discuss_list", "{\"has_more\": false, \"discusses\": [" + comment(1, "讲得真好", 81, "audio", true)
                + ", " + comment(2, "还想再听", 82, "audio", true) + ", " + comment(3, "早就看过", 83, "audio", false) + "]}");
        Activity center = teacherCenter(app, "13500135014", 516);
        shows(app, center, "声乐小屋", "评论");
        tap(center, "评论");
        Activity comments = app.runUntil(() -> app.current() instanceof CommentManagementActivity, 5000);
        String screen = shows(app, comments, "还想再听");
        // The read one waits behind "see more".
        assertTrue(screen, screen.contains("讲得真好") && !screen.contains("早就看过"));
        // (The page after this one is empty.)
        app.server.put("/v1/liveroom/516/discuss_list", "{\"has_more\": false, \"discusses\": []}");
        // Opens the read comments, so comment 3 appears. The reply was replaced just before so the
        // next page comes back empty.
        comments.findViewById(R.id.see_more_has_read_comment).performClick();
        shows(app, comments, "早就看过");

        // Topping comment 1 on lecture 81 posts manage with action "top".
        act(app, comments, "讲得真好", R.string.comment_top_handpick);
        app.runUntil(() -> count(app, "POST", "/v1/lecture/81/discuss/1/manage") == 1, 5000);
        assertEquals("top", app.server.requests().stream().filter(r -> r.path.equals("/v1/lecture/81/discuss/1/manage"))
                .findFirst().get().fields.get("action").getAsString());

        // A private reply needs some text.
        act(app, comments, "还想再听", R.string.comment_private_reply);
        // The reply dialog is now the latest. Confirming it with no text gives the
        // text_cannot_be_empty toast.
        Dialog reply = ShadowDialog.getLatestDialog();
        reply.findViewById(R.id.dialogPositive).performClick();
        assertEquals(comments.getString(R.string.text_cannot_be_empty), RunningApp.lastToast());
        // Opens the reply again to enter text.
        act(app, comments, "还想再听", R.string.comment_private_reply);
        reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.dialogInput)).setText("谢谢支持");
        reply.findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> count(app, "POST", "/v1/lecture/82/discuss/2/private_reply") == 1, 5000);
        ApiServer.Recorded sent = app.server.requests().stream().filter(r -> r.path.equals("/v1/lecture/82/discuss/2/private_reply")).findFirst().get();
        assertEquals("谢谢支持", sent.fields.get("content").getAsString());
        // The receiver is account 92, the author of comment 2.
        assertEquals("92", sent.fields.get("receiver_id").getAsString());

        // Delete and block on comment 3 posts a delete for lecture 83 and blocks account 93.
        act(app, comments, "早就看过", R.string.comment_delete_and_block);
        app.runUntil(() -> count(app, "POST", "/v1/classroom/83/discuss/3/delete") == 1, 5000);
        assertEquals("93", app.server.requests().stream().filter(r -> r.path.equals("/v1/liveroom/516/block_account"))
                .findFirst().get().fields.get("account_id").getAsString());
        // The deleted comment leaves the list.
        app.runUntil(() -> !RunningApp.screen(comments).contains("早就看过"), 3000);
        assertFalse(RunningApp.screen(comments), RunningApp.screen(comments).contains("早就看过"));
    }

    /**
     * One refund request with fee 1990, shown as "¥19.9", for channel 61. The account id equals
     * the refund id, and the reason is the buyer's name followed by "买错了".
     */
    private static String refund(int id, String buyer, String status) {
        return "{\"id\": " + id + ", \"fee\": 1990, \"product_type\": \"pay_channel\", \"refund_reason\": \"" + buyer + "买错了\","
                + " \"refund_status\": \"" + status + "\", \"account_info\": {\"id\": " + id + ", \"nickname\": \"" + buyer + "\"},"
                + " \"product_info\": {\"id\": 61, \"name\": \"发声基础\"}}";
    }

    /**
     * Two pending refunds. One is agreed after a confirmation titled with the buyer's name, and
     * its row goes. The other is denied with a chosen reason, which is sent with the reject call.
     */
    @Test
    public void refundRequestsAreAgreedOrDeniedWithAReason() throws Exception {
        RunningApp app = RunningApp.start();
        room(app, 517, true);
        app.server.put("/v1/liveroom/517/invoice/refunding_count", "{\"total_count\": 2}");
        // refund_list holds the two pending requests, and refunding_list holds one already
        // finished.
        app.server.put("/v1/liveroom/517/invoice/refund_list", "{\"has_more\": false, \"invoices\": ["
                + refund(301, "小王", "refunding") + ", " + refund(302, "小李", "refunding") + "]}");
        app.server.put("/v1/liveroom/517/invoice/refunding_list", "{\"has_more\": false, \"invoices\": [" + refund(300, "小张", "success") + "]}");
        Activity center = teacherCenter(app, "13500135015", 517);
        shows(app, center, "声乐小屋", "退款");
        tap(center, "退款");
        Activity refunds = app.runUntil(() -> app.current() instanceof RefundActivity, 5000);
        String screen = shows(app, refunds, "小李");
        assertTrue(screen, screen.contains("小王买错了") && screen.contains("¥19.9") && screen.contains("发声基础"));

        // The row's action opens a choice dialog. Agreeing opens a confirmation whose title names
        // the buyer.
        row(refunds, "小王").findViewById(R.id.refundAction).performClick();
        tap(refunds, ShadowDialog.getLatestDialog(), refunds.getString(R.string.refund_action_agree));
        Dialog agree = ShadowDialog.getLatestDialog();
        assertEquals(refunds.getString(R.string.refund_action_agree_refund, "小王"),
                ((TextView) agree.findViewById(R.id.dialogTitle)).getText().toString());
        agree.findViewById(R.id.dialogPositive).performClick();
        // Agreeing removes 小王's row from the list.
        app.runUntil(() -> find(refunds.getWindow().getDecorView(), "小王") == null, 5000);
        assertEquals(1, count(app, "POST", "/v1/invoice/301/refund/agree"));

        row(refunds, "小李").findViewById(R.id.refundAction).performClick();
        // Denying opens a dialog of reasons, which is awaited before one is tapped and confirmed.
        tap(refunds, ShadowDialog.getLatestDialog(), refunds.getString(R.string.refund_action_deny));
        Dialog deny = ShadowDialog.getLatestDialog();
        app.runUntil(() -> find(deny.getWindow().getDecorView(), "课程已开始不支持退款") != null, 3000);
        tap(refunds, deny, "课程已开始不支持退款");
        deny.findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> count(app, "POST", "/v1/invoice/302/refund/reject") == 1, 5000);
        // The chosen reason text is sent as the reject reason.
        assertEquals("课程已开始不支持退款", app.server.requests().stream().filter(r -> r.path.equals("/v1/invoice/302/refund/reject"))
                .findFirst().get().fields.get("reason").getAsString());
    }

    /**
     * A sub-manager sees refund requests, but the action button of each row is hidden.
     */
    @Test
    public void aSubManagerSeesRefundRequestsWithoutTheirActions() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135019");
        // The room role carries only is_sub_manager, with no manager flag.
        app.server.put("/v1/liveroom/519/info", "{\"liveroom\": {\"id\": 519, \"name\": \"声乐小屋\"}, \"role\": {\"is_sub_manager\": true}}");
        app.server.put("/v1/liveroom/519/invoice/refund_list", "{\"has_more\": false, \"invoices\": [" + refund(303, "小赵", "refunding") + "]}");
        app.server.put("/v1/liveroom/519/invoice/refunding_list", "{\"has_more\": false, \"invoices\": []}");
        // Opens the refund screen directly with its extras, skipping the teacher center.
        Activity refunds = app.start(new Intent(app.app, RefundActivity.class).putExtra("liveroomId", 519).putExtra("needRequest", true));
        shows(app, refunds, "小赵");
        // Waits because the role may hide the button only after the room info arrives.
        app.runUntil(() -> row(refunds, "小赵").findViewById(R.id.refundAction).getVisibility() == View.GONE, 3000);
        assertEquals(View.GONE, row(refunds, "小赵").findViewById(R.id.refundAction).getVisibility());
    }

    /** Hands a finished screen's result to the screen that started it for one, as the system does (RunningApp does not). */
    private static void returnResult(Activity caller, Activity finished) {
        // Passes the finished screen's own intent, with the result code and data Robolectric
        // recorded for it, to the caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Opens the owner's panel of a detail page and taps one of its entries. */
    private static void panel(RunningApp app, Activity page, String entry) {
        // fab_manage opens the owner's panel as a dialog.
        page.findViewById(R.id.fab_manage).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        // Waits because the panel's entries may appear after it opens.
        app.runUntil(() -> find(panel.getWindow().getDecorView(), entry) != null, 3000);
        tap(page, panel, entry);
    }

    /**
     * From the owner's panel, a channel is pushed (first refused by the server, then sent) and
     * then deleted, which closes it and reloads the room. The room's own panel leads to refunds
     * and comments.
     */
    @Test
    public void theOwnersPanelPushesAndDeletesAChannelAndLeadsToTheRoomsTools() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135016");
        room(app, 518, true);
        channel(app, 61, true, true);
        // Empty refund lists, so the refund screen reached later loads.
        for (String list : new String[] {"invoice/refund_list", "invoice/refunding_list"}) {
            app.server.put("/v1/liveroom/518/" + list, "{\"invoices\": []}");
        }
        // An empty comment list for the comment screen reached at the end.
        app.server.put("/v1/liveroom/518/discuss_list", "{\"discusses\": []}");
        Activity room = openLink(app, "calvonia://liveroom?liveroom_id=518", LiveroomDetailActivity.class);
        shows(app, room, "发声基础");
        row(room, "发声基础").performClick();
        Activity page = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        shows(app, page, "开始学习");

        // A channel that cannot be pushed now gets the server's word only.
        app.server.put("/v1/channel/61/check_push", "{\"can_push\": false, \"msg\": \"今日推送已用完\"}");
        panel(app, page, "推送专栏");
        // A refused push shows only the server's message.
        app.runUntil(() -> onScreen("今日推送已用完"), 3000);
        assertTrue(onScreen("今日推送已用完"));
        // Dismissed so the next panel becomes the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        // push_time 3 appears as the remaining count in the push dialog's title.
        app.server.put("/v1/channel/61/check_push", "{\"can_push\": true, \"push_time\": 3, \"msg\": \"推送给全部订阅者\"}");
        panel(app, page, "推送专栏");
        app.runUntil(() -> onScreen("推送通知（剩余3次）"), 3000);
        // Confirming sends the push, and a success toast follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> "推送成功".equals(RunningApp.lastToast()), 3000);
        assertEquals(1, count(app, "POST", "/v1/channel/61/push"));

        // Deleting closes the channel and the room page reloads.
        long loads = count(app, "GET", "/v1/liveroom/518/info");
        // Deleting asks for confirmation, then finishes the channel page.
        panel(app, page, "删除专栏");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> page.isFinishing(), 5000);
        assertEquals(1, count(app, "POST", "/v1/channel/61/delete"));
        // Hands the channel page's result to the room page, which reloads its info.
        returnResult(room, page);
        // Compared with the count taken before the delete, so any later load of the info passes.
        app.runUntil(() -> count(app, "GET", "/v1/liveroom/518/info") > loads, 5000);
        assertTrue(count(app, "GET", "/v1/liveroom/518/info") > loads);

        // The room's own panel leads to its refunds and comments.
        panel(app, room, room.getString(R.string.refund));
        assertTrue(app.runUntil(() -> app.current() instanceof RefundActivity, 5000) instanceof RefundActivity);
        // Finishes the refund screen so the room is back for its comment entry.
        app.current().finish();
        panel(app, room, room.getString(R.string.comment));
        assertTrue(app.runUntil(() -> app.current() instanceof CommentManagementActivity, 5000) instanceof CommentManagementActivity);
    }

    /**
     * A gallery cover over 2 MB is refused. A small one is accepted, but its upload fails, so no
     * banner is saved and the screen stays with an error.
     */
    @Test
    public void aCoverFromTheGalleryMustBeSmallAndItsFailedUploadSavesNothing() throws Exception {
        RunningApp app = RunningApp.start();
        room(app, 519, true);
        app.server.put("/api/liverooms/519/config/channels/list", "{\"all_objects_list\": [{\"id\": 61, \"title\": \"发声基础\","
                + " \"cover_url\": \"http://x/61.png\"}]}");
        app.server.put("/api/liverooms/519/config/lectures/list", "{\"all_objects_list\": []}");
        app.server.put("/api/liverooms/519/config/banners/list", "{\"banners\": []}");
        Activity center = teacherCenter(app, "13500135033", 519);
        shows(app, center, "轮播图设置");
        app.runUntil(() -> count(app, "GET", "/api/liverooms/519/config/banners/list") > 0, 5000);
        app.runUntil(() -> false, 300);
        tap(center, "轮播图设置");
        Activity add = app.runUntil(() -> app.current() instanceof AddLiveroomBannerActivity, 5000);
        app.runUntil(() -> count(app, "GET", "/api/liverooms/519/config/lectures/list") == 1, 5000);
        add.findViewById(R.id.tv_select).performClick();
        shows(app, add, "发声基础");
        row(add, "发声基础").performClick();

        // The gallery is asked for an image; one over 2 MB is refused.
        add.findViewById(R.id.tv_banner_edit).performClick();
        // The edit button starts a GET_CONTENT intent for a result, and it is read without
        // launching anything.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(add).getNextStartedActivityForResult().intent.getAction());
        File big = new File(add.getCacheDir(), "big.png");
        // 2 × 1024 × 1024 + 1 = 2,097,153 bytes, one byte over the 2 MB limit.
        Files.write(big.toPath(), new byte[2 * 1024 * 1024 + 1]);
        // Feeds the chosen file straight into onActivityResult under the screen's request code.
        shadowOf(add).callOnActivityResult(AddLiveroomBannerActivity.REQUEST_CODE_CHOOSE_IMG, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(big)));
        assertTrue(onScreen("请选择小于 2M 的图片"));
        File small = new File(add.getCacheDir(), "small.png");
        // 1024 bytes, well under the limit.
        Files.write(small.toPath(), new byte[1024]);
        shadowOf(add).callOnActivityResult(AddLiveroomBannerActivity.REQUEST_CODE_CHOOSE_IMG, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(small)));
        // A local image is uploaded before the banner is saved; here no storage server takes it, so nothing is saved.
        add.findViewById(R.id.btn_save).performClick();
        // The save first asks the upload endpoint once, before any banner save.
        app.runUntil(() -> count(app, "GET", "/media/upload_with_cos") == 1, 5000);
        // Another 500 ms, so a save that wrongly followed the failed upload would have time to be
        // recorded.
        app.runUntil(() -> false, 500);
        assertEquals(0, app.server.requests().stream().filter(r -> r.path.endsWith("/n_edit")).count());
        assertTrue(add == app.current());
        // The message is checked by its start and end, since the text between them may vary.
        assertTrue(onScreen(text -> text.startsWith("保存失败，请稍后重试") && text.endsWith("上传失败：没有可用的上传服务器")));
    }

    /**
     * The read comments behind see-more are listed once each. The first page has one unread and
     * one read comment and says more exists. See-more loads the next page, and the list ends with
     * three comments.
     */
    @Test
    public void theReadCommentsBehindSeeMoreAreListedOnce() throws Exception {
        RunningApp app = RunningApp.start();
        // has_more with next_offset 2 sends see-more on to the next page.
        app.server.put("/v1/liveroom/520/discuss_list", "{\"has_more\": true, \"next_offset\": 2, \"discusses\": ["
                + comment(1, "讲得真好", 81, "audio", true) + ", " + comment(2, "早就看过", 82, "audio", false) + "]}");
        Activity center = teacherCenter(app, "13500135462", 520);
        shows(app, center, "声乐小屋", "评论");
        tap(center, "评论");
        Activity comments = app.runUntil(() -> app.current() instanceof CommentManagementActivity, 5000);
        shows(app, comments, "讲得真好");
        // The next page holds only comment 3.
        app.server.put("/v1/liveroom/520/discuss_list", "{\"has_more\": false, \"discusses\": [" + comment(3, "下次再来", 83, "audio", false) + "]}");
        comments.findViewById(R.id.see_more_has_read_comment).performClick();
        shows(app, comments, "早就看过", "下次再来");
        app.runUntil(() -> false, 500);
        RecyclerView list = comments.findViewById(com.shifang.edu.R.id.recycler_view);
        // Comments 1, 2 and 3 make three. Listing comment 2 again would raise the count to four.
        assertEquals(3, ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());
    }
}
