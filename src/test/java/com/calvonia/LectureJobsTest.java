/*
 * End-to-end Robolectric tests that drive the app's classroom, lecture page, lecture creation, red
 * packet, tip and comment screens by tapping real views. The backend is an ApiServer whose replies
 * each test sets with put and refuse, and chat-room traffic is injected with app.chat.push. Each
 * test starts a RunningApp, stubs the endpoints a screen reads (through classroom, mediaClassroom
 * or lecture, with messages built by text, voice and redpacket), then signs in and opens the
 * screen. Rows, menus and dialog fragments are reached by polling with runUntil, and assertions
 * read the recorded requests through last and query, or the adapters' data. Stubs must be in place
 * before the screen that fetches them opens.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.account.fragment.BindPhoneDialogCanCelableFragment;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.classroom.activity.DanmakuActivity;
import com.calvonia.classroom.activity.MaterialActivity;
import com.calvonia.classroom.adapter.CheckinAdapter;
import com.calvonia.classroom.adapter.ClassroomAdapter;
import com.calvonia.classroom.adapter.DanmakuAdapter;
import com.calvonia.classroom.adapter.DiscussAdapter;
import com.calvonia.classroom.fragment.CheckInFragment;
import com.calvonia.classroom.fragment.RedpacketFragment;
import com.calvonia.classroom.fragment.RewardFragment;
import com.calvonia.classroom.model.ChoiceContent;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.lecture.activity.CreateLectureActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.fragment.OneKeyCreateLectureDialogFragment;
import com.calvonia.main.fragment.UserCenterFragment;
import com.calvonia.order.activity.CashierActivity;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.redpacket.activity.RedpacketActivity;
import com.calvonia.redpacket.adapter.RedpacketListAdapter;
import com.util.file.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import apiserver.ApiServer;

/** Jobs of lectures and the classroom, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LectureJobsTest {

    /**
     * Author of every message the helpers build. Its id 9 matches the lecture's account_id in
     * mediaClassroom, so a tip on one of these messages targets account 9.
     */
    private static final String TEACHER = "{\"id\": 9, \"nickname\": \"老师\"}";

    /** A live classroom of lecture {@code id} in live room 7, seen in {@code role}, with these messages. */
    private static void classroom(RunningApp app, int id, String role, String... messages) {
        // Passing null for the image mode leaves "image_mode" out of the lecture JSON, so the
        // classroom shows no media area.
        mediaClassroom(app, id, role, null, messages);
    }

    /** The same, with the media the lecture shows above its messages ("ppt", "audio", "video" or none). */
    private static void mediaClassroom(RunningApp app, int id, String role, String imageMode, String... messages) {
        // Seconds since the epoch, shared by the whole stub. The lecture started 60 s ago, and the
        // reply's "ts" is this same second.
        long now = System.currentTimeMillis() / 1000;
        // The role object is spliced in raw, for example "{}" for a student or "{\"is_lecturer\":
        // true}" for the teacher. The chat room is named "room" + id, which enter waits to join.
        // The rewards 100, 500 and 1000 are the tip amounts in cents: entry 1 shows "5.0" and is
        // sent as fee "500".
        app.server.put("/v1/classroom/" + id + "/info", "{\"lecture\": {\"id\": " + id + ", \"name\": \"第" + id + "课\","
                + " \"status\": \"approved\", \"start_timestamp\": " + (now - 60) + ", \"lecture_mode\": \"default\", \"account_id\": 9,"
                + (imageMode == null ? "" : " \"image_mode\": \"" + imageMode + "\",")
                + " \"chatroom\": \"room" + id + "\"},"
                + " \"liveroom\": {\"id\": 7, \"name\": \"房间\"}, \"role\": " + role + ","
                + " \"options\": {\"can_discuss\": true, \"can_reward\": true, \"rewards\": [100, 500, 1000]}, \"stats\": {\"popular\": 12}, \"ts\": " + now + "}");
        // Stubbed so the classroom's unread-note request gets a zero count rather than an
        // unstubbed path.
        app.server.put("/v1/liveclass/note/lecture/" + id + "/unread/count", "{\"lecturer_unread_note_count\": 0}");
        // With no messages passed, String.join gives an empty array. A classroom stubbed that way
        // never satisfies enter's wait for a non-empty list.
        app.server.put("/v1/classroom/" + id + "/message/list", "{\"messages\": [" + String.join(",", messages) + "]}");
    }

    /**
     * Builds a voice message JSON whose content is the audio URL and whose meta length is in
     * seconds. The timestamp is now - 30 + id, so for id 3 it is 27 s ago. Later ids come later,
     * and all fall after the lecture's start 60 s ago.
     */
    private static String voice(int id, int lecture, String url, int seconds) {
        return "{\"id\": " + id + ", \"type\": \"voice\", \"content\": \"" + url + "\", \"lecture_id\": " + lecture
                + ", \"meta\": {\"length\": " + seconds + "}, \"timestamp\": " + (System.currentTimeMillis() / 1000 - 30 + id)
                + ", \"account\": " + TEACHER + "}";
    }

    /** The host voice files are fetched from (a CDN on a device): serves a few bytes under every path and logs the requests. */
    private static final class VoiceHost implements AutoCloseable {
        /**
         * Synchronized because the HTTP handler appends from the server's thread while the test
         * reads the list on its own thread. Entries are the path plus query, e.g.
         * "/v/1.mp3?account_id=…&message_id=1".
         */
        final List<String> requested = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        private final HttpServer server;

        VoiceHost() throws java.io.IOException {
            // Port 0 lets the system pick a free port, read back in url. Backlog 0 means the
            // system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A single context on "/" catches every path. Each request is logged first, then
            // answered.
            server.createContext("/", exchange -> {
                requested.add(exchange.getRequestURI().toString());
                // 2048 zero bytes are enough for the player to fetch a body. The media player's
                // duration comes from the MediaInfoProvider the voice test sets, not from these
                // bytes.
                byte[] body = new byte[2048];
                // Declaring the exact length before writing sends a fixed-length body rather than
                // chunked output.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        /**
         * The port is read from the bound address, so each VoiceHost gets its own URLs. Two hosts
         * in one test would not clash.
         */
        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once, with no grace period for open exchanges. try-with-resources calls it
            // when the voice test ends.
            server.stop(0);
        }
    }

    /**
     * Same shape and timestamp rule as voice, with the text in "content" and no meta.
     */
    private static String text(int id, int lecture, String content) {
        return "{\"id\": " + id + ", \"type\": \"text\", \"content\": \"" + content + "\", \"lecture_id\": " + lecture
                + ", \"timestamp\": " + (System.currentTimeMillis() / 1000 - 30 + id) + ", \"account\": " + TEACHER + "}";
    }

    /**
     * Signs in and opens the classroom from the main screen as the learning lists do; returns it once
     * its messages are in and it has joined the lecture's chat room.
     */
    private static ClassroomActivity enter(RunningApp app, String phone, int id) {
        // signIn returns the main screen, which is the context the classroom is started from.
        Activity main = app.signIn(phone);
        ClassroomActivity.start(main, id, null);
        // Waits for three conditions: the classroom is on top, its message list has data, and the
        // chat room is joined. Only then are pushes guaranteed to reach it, and only then can
        // row() find messages. The 10 s limit covers sign-in plus the info and message-list
        // requests.
        return (ClassroomActivity) app.runUntil(() -> app.current() instanceof ClassroomActivity && !messages(app.current()).isEmpty()
                && app.chat.joined("room" + id), 10000);
    }

    /**
     * Opens, as the classroom's manager, its comment list holding 小李's "好问题" (id 4) and 小张's
     * second comment (id 5); returns the list once both rows are laid out.
     */
    private static RecyclerView teacherComments(RunningApp app, String phone, int id, String second) {
        // The account is the manager, so it can open the comment list and act on comments. The
        // single text message lets enter's wait succeed.
        classroom(app, id, "{\"is_manager\": true}", text(1, id, "欢迎提问"));
        // Comment ids 4 and 5 are what the tests later find in the publish and delete paths, e.g.
        // "/discuss/4/publish" and "/discuss/5/delete".
        app.server.put("/v1/classroom/" + id + "/discuss/list", "{\"has_more\": false, \"discusses\": ["
                + "{\"id\": 4, \"content\": \"好问题\", \"account\": {\"id\": 3, \"nickname\": \"小李\"}},"
                + " {\"id\": 5, \"content\": \"" + second + "\", \"account\": {\"id\": 4, \"nickname\": \"小张\"}}]}");
        ClassroomActivity room = enter(app, phone, id);
        // The toggle sits inside the danmaku bar. Clicking it opens the full comment list as a
        // DanmakuActivity.
        room.findViewById(R.id.danmaku_layout).findViewById(R.id.llDanmakuToggleLayout).performClick();
        // Requires at least two items so both stubbed comments are loaded before rows are sought.
        Activity comments = app.runUntil(() -> app.current() instanceof DanmakuActivity
                && ((RecyclerView) app.current().findViewById(R.id.recyclerView)).getAdapter().getItemCount() >= 2, 5000);
        RecyclerView list = comments.findViewById(R.id.recyclerView);
        // The adapter can hold both items before layout binds them. This wait makes position 1 a
        // real view holder for the callers' long clicks and lookups.
        app.runUntil(() -> list.findViewHolderForAdapterPosition(1) != null, 2000);
        return list;
    }

    /**
     * Returns an empty list while the message list or its adapter is not there yet. The polling in
     * enter and in the tests can then call it on any activity without a null check.
     */
    private static List<IMMessage> messages(Activity room) {
        RecyclerView list = room.findViewById(R.id.message_layout);
        return list == null || list.getAdapter() == null ? java.util.Collections.emptyList() : ((ClassroomAdapter) list.getAdapter()).getData();
    }

    private static List<String> contents(Activity room) {
        // String.valueOf turns a non-text content, such as a ChoiceContent, into its string form.
        // A null content becomes "null", so the comparison lists stay well-defined.
        return messages(room).stream().map(m -> String.valueOf(m.getContent())).collect(Collectors.toList());
    }

    /** The row of message {@code position}, scrolled into view and laid out. */
    private static View row(RunningApp app, Activity room, int position) {
        RecyclerView list = room.findViewById(R.id.message_layout);
        // Adapter positions count the adapter's header rows first. With one header, message 0 is
        // adapter position 1.
        int at = position + ((ClassroomAdapter) list.getAdapter()).getHeaderLayoutCount();
        // A RecyclerView only binds rows near the viewport. Scrolling first, then polling for the
        // holder, makes rows far down the list reachable.
        list.scrollToPosition(at);
        app.runUntil(() -> list.findViewHolderForAdapterPosition(at) != null, 2000);
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    /** Taps the entry of the menu popup shown last that reads {@code title}. */
    private static void chooseFromMenu(RunningApp app, String title) {
        // Whatever popup was shown last is used, so this must be called right after the tap that
        // opens the wanted menu.
        View content = shadowOf(app.app).getLatestPopupWindow().getContentView();
        // The menu's entries may be bound a frame after the popup appears, so the text is polled
        // for.
        app.runUntil(() -> withText(content, title) != null, 2000);
        View item = withText(content, title);
        // The match is the TextView inside an entry. Climbing to the view whose parent is the
        // RecyclerView gives the row that carries the click listener.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    private static View withText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text with spans
        // still matches a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first, children in order, returning the first match. If a title appears twice, the
        // one earlier in the tree wins, and null means no match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the item of the teacher's interact panel (check-in, red packet, ...) with this title. */
    private static void interact(RunningApp app, Activity room, int title) {
        // The interact panel is one panel of the teacher's input bar; items such as check-in and
        // red packet live there.
        panelItem(app, room, R.id.teacherInteract, title);
    }

    /** Opens a panel of the teacher's input bar and taps its item with this title. */
    private static void panelItem(RunningApp app, Activity room, int panel, int title) {
        room.findViewById(panel).performClick();
        // The panel's items appear in bottom_layout after the tap, so the localized title is
        // polled for before searching.
        app.runUntil(() -> withText(room.findViewById(R.id.bottom_layout), room.getString(title)) != null, 2000);
        View item = withText(room.findViewById(R.id.bottom_layout), room.getString(title));
        // Same climb as in chooseFromMenu: from the title text up to the row whose parent is the
        // RecyclerView.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
    }

    /** The dialog fragment of this type the screen shows, once it is there. */
    private static <T extends Fragment> T shown(RunningApp app, ClassroomActivity room, Class<T> type) {
        // Dialog fragments are added through a transaction that runs later, so the manager is
        // polled until one of the wanted type is there.
        app.runUntil(() -> room.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance), 5000);
        // Returns the first fragment of that type, or null if the wait ran out without one.
        return room.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Opens the Me tab of the main screen and returns its list once the account centre is in. */
    private static RecyclerView meTab(RunningApp app, Activity main) {
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        // A Supplier rather than a value, because currentFragment and its view only change after
        // the tab click has been processed. Each poll re-reads them, and the result is null until
        // the UserCenterFragment has a view.
        java.util.function.Supplier<RecyclerView> list = () -> ((MainActivity) main).currentFragment instanceof UserCenterFragment
                && ((MainActivity) main).currentFragment.getView() != null
                ? ((MainActivity) main).currentFragment.getView().findViewById(com.shifang.edu.R.id.recycler_view) : null;
        // Waits until the account centre's list has an adapter with rows, which happens once its
        // data arrives. Callers then look for buttons inside those rows.
        app.runUntil(() -> list.get() != null && list.get().getAdapter() != null && list.get().getAdapter().getItemCount() > 0, 5000);
        return list.get();
    }

    /** The query parameters of a recorded request. */
    private static java.util.Map<String, String> query(ApiServer.Recorded request) {
        // Later duplicates of a key overwrite earlier ones, so for "a=1&a=2" the map holds a =
        // "2".
        java.util.Map<String, String> params = new java.util.HashMap<>();
        // An empty query splits into one empty pair, which gives an empty key mapped to "".
        for (String pair : request.query.split("&")) {
            // The limit of 2 keeps any further '=' inside the value, so "x=a=b" gives x = "a=b".
            String[] kv = pair.split("=", 2);
            // Both sides are decoded as UTF-8, so Chinese values such as a red packet description
            // compare as typed. A key without "=" maps to "".
            params.put(java.net.URLDecoder.decode(kv[0], java.nio.charset.StandardCharsets.UTF_8),
                    kv.length > 1 ? java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static ApiServer.Recorded last(RunningApp app, String method, String path) {
        // Matches the method and the exact path. The query string is not part of path, so requests
        // to one path with different parameters all count.
        List<ApiServer.Recorded> found = app.server.requests().stream()
                .filter(r -> r.method.equals(method) && r.path.equals(path)).collect(Collectors.toList());
        // The most recent matching request, or null if none was made. Tests poll on "!= null" to
        // wait for a request.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    @Test
    public void aStudentEntersTheClassroomAndFollowsItsLiveMessages() throws Exception {
        RunningApp app = RunningApp.start();
        // Role "{}" makes the account a plain student, with two text messages ready.
        classroom(app, 41, "{}", text(1, 41, "你好"), text(2, 41, "开始上课"));
        Activity room = enter(app, "13500135004", 41);
        assertEquals(java.util.Arrays.asList("你好", "开始上课"), contents(room));
        assertEquals("第41课", room.getTitle().toString());
        // A class without voice messages gives the player nothing to play, and no error.
        assertEquals(null, RunningApp.lastToast());
        // The classroom has joined the lecture's chat room, and what the server pushes there is added live.
        assertTrue(app.chat.joined("room41"));
        // The push is wrapped in a "message" envelope for the chat room. Its id 3 follows the two
        // loaded messages.
        app.chat.push("room41", "{\"type\": \"message\", \"chatRoomId\": \"room41\", \"message\": " + text(3, 41, "请看黑板") + "}");
        // Live messages are appended asynchronously, so the size is polled before the contents are
        // checked.
        app.runUntil(() -> messages(room).size() == 3, 5000);
        assertEquals(java.util.Arrays.asList("你好", "开始上课", "请看黑板"), contents(room));
    }

    @Test
    public void aClassroomWithoutALectureIdClosesWithAWarning() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135005");
        ClassroomActivity.start(main, 0, null);
        // A condition that never holds makes runUntil wait out its full 500 ms. The activity on
        // top at that moment is returned.
        Activity room = app.runUntil(() -> false, 500);
        // Either the classroom for id 0 is finishing, or it is already gone and something else is
        // on top. Both count as closed.
        assertTrue(room.isFinishing() || !(room instanceof ClassroomActivity));
        assertEquals(app.app.getString(R.string.lecture_id_invalid, 0), RunningApp.lastToast());
    }

    @Test
    public void aClassroomTheAccountMayNotEnterOpensTheLecturePageAndADeletedOneCloses() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135003");
        // A 403 on the info request stands for an account that has not bought the lecture.
        app.server.refuse("/v1/classroom/42/info", 403, "请先购买");
        ClassroomActivity.start(main, 42, null);
        // A 403 leads to the lecture page, which gets the same id in its "lecture_id" extra.
        Activity reached = app.runUntil(() -> app.current() instanceof LectureDetailActivity, 5000);
        assertTrue(reached instanceof LectureDetailActivity);
        assertEquals(42, reached.getIntent().getIntExtra("lecture_id", 0));

        // A 404 means the lecture no longer exists. The classroom opens, then closes with the
        // toast checked below.
        app.server.refuse("/v1/classroom/43/info", 404, "不存在");
        ClassroomActivity.start(reached, 43, null);
        Activity gone = app.runUntil(() -> app.current() instanceof ClassroomActivity, 5000);
        // The classroom is found first and then polled, because it only starts finishing after the
        // refused request returns.
        app.runUntil(() -> gone.isFinishing(), 5000);
        assertTrue(gone.isFinishing());
        assertEquals("课程被删除了~", RunningApp.lastToast());
    }

    @Test
    public void theTeacherSendsATextMessageIntoTheClass() throws Exception {
        RunningApp app = RunningApp.start();
        // is_lecturer turns on the teacher's input bar, including the teacherText button.
        classroom(app, 46, "{\"is_lecturer\": true}", text(1, 46, "欢迎"), text(2, 46, "今天讲第一章"));
        ClassroomActivity room = enter(app, "13500135006", 46);
        room.findViewById(R.id.teacherText).performClick();
        // The send button exists only once the text input panel has been opened.
        app.runUntil(() -> room.findViewById(R.id.send) != null, 2000);
        EditText input = room.findViewById(R.id.input);
        // Whitespace only: rejected locally with a toast and no request.
        input.setText("   ");
        room.findViewById(R.id.send).performClick();
        assertEquals(room.getString(R.string.text_cannot_be_empty), RunningApp.lastToast());
        input.setText("第一章的要点");
        room.findViewById(R.id.send).performClick();
        // Shown at once while it is sent; once sent, the server's copy arrives through the chat room.
        assertEquals("第一章的要点", messages(room).get(2).getContent());
        // The size going back to 2 shows that the locally shown copy is taken out once the send
        // succeeds. The pushed server copy therefore does not appear twice.
        app.runUntil(() -> last(app, "POST", "/v1/classroom/46/message/send") != null && messages(room).size() == 2, 5000);
        ApiServer.Recorded sent = last(app, "POST", "/v1/classroom/46/message/send");
        assertEquals("第一章的要点", sent.fields.get("content").getAsString());
        // The push reuses the "ts" the app sent, tying the server's copy to the message the
        // teacher typed. Its id 3 is the server's id.
        app.chat.push("room46", "{\"type\": \"message\", \"chatRoomId\": \"room46\", \"message\": {\"id\": 3, \"type\": \"text\","
                + " \"content\": \"第一章的要点\", \"timestamp\": " + sent.fields.get("ts").getAsString() + ", \"account\": " + TEACHER + "}}");
        app.runUntil(() -> messages(room).size() == 3, 5000);
        assertEquals(java.util.Arrays.asList("欢迎", "今天讲第一章", "第一章的要点"), contents(room));
        assertEquals(3, messages(room).get(2).getId());
    }

    @Test
    public void theTeacherSendsAPictureFromThePhonesGallery() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 49, "{\"is_lecturer\": true}", text(1, 49, "看这张图"));
        ClassroomActivity room = enter(app, "13500135010", 49);
        // The classroom asks for storage as it opens; the teacher allows it.
        shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        interact(app, room, R.string.classroom_action_title_image);
        // The system picker opens for images; the teacher picks a photo.
        Intent pick = shadowOf(app.app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 64×48 PNG in the cache folder, so the picked file can be decoded and sent.
        java.io.File photo = new java.io.File(app.app.getCacheDir(), "photo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Feeds the picker's result back to the classroom as if the user chose the file.
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        // The picture is processed and uploaded before the message is sent, hence the longer 8 s
        // wait.
        app.runUntil(() -> last(app, "POST", "/v1/classroom/49/message/send") != null, 8000);
        ApiServer.Recorded sent = last(app, "POST", "/v1/classroom/49/message/send");
        assertEquals("image", sent.fields.get("type").getAsString());
        assertEquals("mobile", sent.fields.get("from").getAsString());
    }

    @Test
    public void theTeacherMarksAMessageAndRecallsAnotherAndTheClassFollows() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 47, "{\"is_lecturer\": true}", text(1, 47, "重点内容"), text(2, 47, "说错了"));
        ClassroomActivity room = enter(app, "13500135007", 47);
        // The menu button of message 0, the one with id 1, opens a popup of actions.
        row(app, room, 0).findViewById(R.id.msg_menu).performClick();
        chooseFromMenu(app, "划重点");
        // Mark requests carry the message id in the path: message 1 posts to "/message/1/mark".
        app.runUntil(() -> last(app, "POST", "/v1/classroom/47/message/1/mark") != null, 5000);
        assertEquals("mark", last(app, "POST", "/v1/classroom/47/message/1/mark").fields.get("action").getAsString());
        // The mark only shows once the server's system message comes back through the chat room.
        // Until then meta.is_mark is unset.
        app.chat.push("room47", "{\"type\": \"system_message\", \"action\": \"mark_message\", \"chatRoomId\": \"room47\", \"message\": {\"id\": 1}}");
        app.runUntil(() -> messages(room).get(0).getMeta() != null && messages(room).get(0).getMeta().is_mark == 1, 5000);
        assertEquals(View.VISIBLE, row(app, room, 0).findViewById(R.id.tv_mark).getVisibility());

        row(app, room, 1).findViewById(R.id.msg_menu).performClick();
        chooseFromMenu(app, "撤回");
        // Recalling asks for confirmation first. Without tapping the positive button no delete
        // request is made.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> last(app, "POST", "/v1/classroom/47/message/2/delete") != null, 5000);
        app.chat.push("room47", "{\"type\": \"system_message\", \"action\": \"delete_message\", \"chatRoomId\": \"room47\", \"message\": {\"id\": 2}}");
        // The message is removed on the chat room's delete_message, not on the request, so the
        // count is polled for.
        app.runUntil(() -> messages(room).size() == 1, 5000);
        assertEquals(java.util.Collections.singletonList("重点内容"), contents(room));
    }

    @Test
    public void aStudentLikesAMessageAndSeesTheCount() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 48, "{}", text(1, 48, "你好"), text(2, 48, "开始"));
        ClassroomActivity room = enter(app, "13500135008", 48);
        // Row 1 is message id 2, so the like posts to "/message/2/like".
        row(app, room, 1).findViewById(R.id.msg_like_root).performClick();
        app.runUntil(() -> last(app, "POST", "/v1/classroom/48/message/2/like") != null, 5000);
        assertEquals("like", last(app, "POST", "/v1/classroom/48/message/2/like").fields.get("action").getAsString());
        // Ids in this push are strings. account_id is the signed-in account, so the like is
        // counted as this user's and is_like becomes true.
        app.chat.push("room48", "{\"type\": \"system_message\", \"action\": \"like_msg\", \"chatRoomId\": \"room48\","
                + " \"like\": {\"lecture_id\": \"48\", \"account_id\": \"" + AppCache.getAccount().getId() + "\", \"message_id\": \"2\"}}");
        app.runUntil(() -> messages(room).get(1).like != null && messages(room).get(1).like.count == 1, 5000);
        assertTrue(messages(room).get(1).like.is_like);
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void aStudentPlaysAVoiceMessageAndTheNextOneFollows() throws Exception {
        RunningApp app = RunningApp.start();
        // Every source reports a 3000 ms duration with no preparation delay. Each voice message
        // therefore ends 3 s after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        try (VoiceHost cdn = new VoiceHost()) {
            // Messages 1 and 3 are voices with a text between them, so "next voice" means skipping
            // message 2.
            classroom(app, 45, "{}", voice(1, 45, cdn.url("/v/1.mp3"), 3), text(2, 45, "听完这两段"), voice(3, 45, cdn.url("/v/3.mp3"), 3));
            ClassroomActivity room = enter(app, "13500135009", 45);
            // A live classroom plays its last voice message as it opens.
            app.runUntil(() -> BgPlayerHelper.getInstance().getCurrentMessageId() == 3 && BgPlayerHelper.getInstance().isPlaying(), 5000);
            assertEquals(3, BgPlayerHelper.getInstance().getCurrentMessageId());
            // Tapping the first voice row switches playback from message 3 to message 1.
            row(app, room, 0).findViewById(R.id.msg_container).performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying() && BgPlayerHelper.getInstance().getCurrentMessageId() == 1, 5000);
            assertEquals(1, BgPlayerHelper.getInstance().getCurrentMessageId());
            // The fetched URL carries the listener's account id and the message id as query
            // parameters. This shows the audio came from the VoiceHost.
            assertTrue(cdn.requested.contains("/v/1.mp3?account_id=" + AppCache.getAccount().getId() + "&message_id=1"));
            // When it ends, the next voice message of the class follows.
            app.runUntil(() -> BgPlayerHelper.getInstance().getCurrentMessageId() == 3 && BgPlayerHelper.getInstance().isPlaying(), 10000);
            assertEquals(3, BgPlayerHelper.getInstance().getCurrentMessageId());
            assertTrue(cdn.requested.contains("/v/3.mp3?account_id=" + AppCache.getAccount().getId() + "&message_id=3"));
        }
    }

    @Test
    public void aStudentAnswersAChoiceQuestionOnce() throws Exception {
        RunningApp app = RunningApp.start();
        // Single-choice question with option "0" at 0 votes and option "1" at 1 vote; it becomes
        // row 1 after the text.
        classroom(app, 51, "{}", text(1, 51, "请选择"), "{\"id\": 2, \"type\": \"choice_question\", \"lecture_id\": 51, \"account\": " + TEACHER + ","
                + " \"meta\": {\"choice_model\": \"single\"}, \"content\": {\"question\": \"哪个对？\","
                + " \"options\": {\"0\": {\"text\": \"甲\", \"count\": 0}, \"1\": {\"text\": \"乙\", \"count\": 1}}}}");
        ClassroomActivity room = enter(app, "13500135011", 51);
        assertEquals("哪个对？", ((TextView) row(app, room, 1).findViewById(R.id.tv_question)).getText().toString());
        // The options are their own RecyclerView inside the question row.
        RecyclerView options = row(app, room, 1).findViewById(R.id.choice_question_view).findViewById(com.shifang.edu.R.id.recycler_view);
        app.runUntil(() -> options.findViewHolderForAdapterPosition(1) != null, 2000);
        options.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The answer path holds both the message id and the option key: message 2, option 1.
        app.runUntil(() -> last(app, "POST", "/v1/classroom/51/message/2/option/1/answer") != null, 5000);
        assertTrue(last(app, "POST", "/v1/classroom/51/message/2/option/1/answer") != null);
        // The server tells the class of the answer: the count goes up and the choice is this user's.
        app.chat.push("room51", "{\"type\": \"system_message\", \"action\": \"answer\", \"chatRoomId\": \"room51\", \"answer\":"
                + " {\"lecture_id\": \"51\", \"account_id\": \"" + AppCache.getAccount().getId() + "\", \"message_id\": \"2\", \"option_id\": \"1\"}}");
        app.runUntil(() -> ((ChoiceContent) messages(room).get(1).getContent()).getOptions().get("1").getCount() == 2, 5000);
        assertTrue(((ChoiceContent) messages(room).get(1).getContent()).getOptions().get("1").is_choice());
        // A second answer is refused on the spot.
        RecyclerView answered = row(app, room, 1).findViewById(R.id.choice_question_view).findViewById(com.shifang.edu.R.id.recycler_view);
        app.runUntil(() -> answered.findViewHolderForAdapterPosition(0) != null, 2000);
        answered.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("您已选择", RunningApp.lastToast());
        // Exactly one option request in total: the refused second tap made none.
        assertEquals(1, app.server.requests().stream().filter(r -> r.path.contains("/option/")).count());
    }

    @Test
    public void anOptionWithoutVotesKeepsItsOwnCountAndChoice() throws Exception {
        RunningApp app = RunningApp.start();
        // The server leaves out the count and the choice flag of an option nobody chose.
        classroom(app, 71, "{}", "{\"id\": 1, \"type\": \"choice_question\", \"lecture_id\": 71, \"account\": " + TEACHER + ","
                + " \"meta\": {\"choice_model\": \"single\"}, \"content\": {\"question\": \"哪个对？\","
                + " \"options\": {\"0\": {\"text\": \"甲\", \"count\": 3, \"is_choice\": true}, \"1\": {\"text\": \"乙\"}}}}");
        ClassroomActivity room = enter(app, "13500135031", 71);
        ChoiceContent question = (ChoiceContent) messages(room).get(0).getContent();
        assertEquals(3, question.getOptions().get("0").getCount());
        assertTrue(question.getOptions().get("0").is_choice());
        assertEquals("乙", question.getOptions().get("1").getText());
        assertEquals(0, question.getOptions().get("1").getCount());
        assertTrue(!question.getOptions().get("1").is_choice());
    }

    @Test
    public void theTeacherStartsACheckIn() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 52, "{\"is_lecturer\": true}", text(1, 52, "点名了"), text(2, 52, "请签到"));
        ClassroomActivity room = enter(app, "13500135012", 52);
        interact(app, room, R.string.classroom_action_title_check_in);
        // Starting a check-in asks for confirmation in a dialog; the positive button sends it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> last(app, "POST", "/v1/classroom/52/checkin/create") != null, 5000);
        // The request carries a positive timestamp in "ts".
        assertTrue(last(app, "POST", "/v1/classroom/52/checkin/create").fields.get("ts").getAsDouble() > 0);
    }

    @Test
    public void aStudentSignsInAndSeesTheRanking() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 53, "{}", text(1, 53, "请签到"));
        // rank and check_in_count come as strings. The rank text view shows "3" as given.
        app.server.put("/v1/classroom/53/checkin/5", "{\"rank\": \"3\", \"checkin\": {\"check_in_count\": \"3\"}}");
        app.server.put("/v1/classroom/53/checkin/5/record", "{\"has_more\": false, \"records\": ["
                + "{\"id\": 1, \"account\": {\"id\": 1, \"nickname\": \"小王\"}}, {\"id\": 2, \"account\": {\"id\": 2, \"nickname\": \"小李\"}}]}");
        ClassroomActivity room = enter(app, "13500135013", 53);
        // The teacher's check-in reaches the class as a card.
        app.chat.push("room53", "{\"type\": \"message\", \"chatRoomId\": \"room53\", \"message\": {\"id\": 2, \"type\": \"check_in\","
                + " \"lecture_id\": 53, \"meta\": {\"check_in_id\": 5}, \"account\": " + TEACHER + "}}");
        app.runUntil(() -> messages(room).size() == 2, 5000);
        assertEquals(room.getString(R.string.click_to_checkin), ((TextView) row(app, room, 1).findViewById(R.id.tv_checkin_state)).getText().toString());
        // Tapping the card signs in with a POST to "/checkin/5" and shows the ranking dialog.
        row(app, room, 1).findViewById(R.id.msg_checkin_layout).performClick();
        CheckInFragment ranking = shown(app, room, CheckInFragment.class);
        assertTrue(last(app, "POST", "/v1/classroom/53/checkin/5") != null);
        assertEquals("3", ((TextView) ranking.getView().findViewById(R.id.rank)).getText().toString());
        RecyclerView records = ranking.getView().findViewById(com.shifang.edu.R.id.recycler_view);
        // The record list loads after the dialog appears, so its size is polled.
        app.runUntil(() -> ((CheckinAdapter) records.getAdapter()).getData().size() == 2, 5000);
        assertEquals("小李", ((CheckinAdapter) records.getAdapter()).getData().get(1).getAccount().getNickname());
        // Waits out 300 ms so the card can be redrawn with its signed-in state before it is read
        // again.
        app.runUntil(() -> false, 300);
        assertEquals("已经签到", ((TextView) row(app, room, 1).findViewById(R.id.tv_checkin_state)).getText().toString());
    }

    /** A red packet message of the teacher, as the server pushes it to the class. */
    private static String redpacket(int lecture, int id, int redpack) {
        // The push envelope of a red packet message. id is the message's own id, while redpack is
        // the packet id used in the grab and record paths, e.g. 9 in "/redpack/9/grab".
        return "{\"type\": \"message\", \"chatRoomId\": \"room" + lecture + "\", \"message\": {\"id\": " + id + ", \"type\": \"redpack\","
                + " \"lecture_id\": " + lecture + ", \"meta\": {\"redpack_id\": " + redpack + "}, \"account\": " + TEACHER + "}}";
    }

    @Test
    public void aStudentGrabsARedPacketAndSeesWhoGotWhat() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 54, "{}", text(1, 54, "发红包了"));
        // fee is in cents: 1250 shows as "12.50". The packet has 10 shares, 3 still available, and
        // 5000 cents in total.
        app.server.put("/v1/classroom/54/redpack/9/grab", "{\"code\": 0, \"fee\": 1250, \"redpack\": {\"description\": \"答对有奖\","
                + " \"sender_nickname\": \"老师\", \"total_count\": 10, \"available_count\": 3, \"total_fee\": 5000}}");
        app.server.put("/v1/classroom/54/redpack/9/record", "{\"has_more\": false, \"records\": ["
                + "{\"fee\": 1250, \"account\": {\"id\": 1, \"nickname\": \"小王\"}}, {\"fee\": 300, \"account\": {\"id\": 2, \"nickname\": \"小李\"}}]}");
        ClassroomActivity room = enter(app, "13500135014", 54);
        app.chat.push("room54", redpacket(54, 2, 9));
        app.runUntil(() -> messages(room).size() == 2, 5000);
        row(app, room, 1).findViewById(R.id.msg_redpacket_layout).performClick();
        RedpacketFragment result = shown(app, room, RedpacketFragment.class);
        assertTrue(last(app, "POST", "/v1/classroom/54/redpack/9/grab") != null);
        // 1250 cents ÷ 100 is 12.50, shown with two decimals.
        assertEquals("12.50", ((TextView) result.getView().findViewById(R.id.detail_fee)).getText().toString());
        assertEquals("答对有奖", ((TextView) result.getView().findViewById(R.id.detail_title)).getText().toString());
        // detail_jump opens the list of who got what, filled from the record endpoint.
        result.getView().findViewById(R.id.detail_jump).performClick();
        RecyclerView records = result.getView().findViewById(com.shifang.edu.R.id.recycler_view);
        app.runUntil(() -> ((RedpacketListAdapter) records.getAdapter()).getData().size() == 2, 5000);
        // Taken shares are total_count - available_count = 10 - 3 = 7, and 5000 cents shows as
        // 50.00 yuan.
        assertEquals("已领取7/10个，共50.00元", ((TextView) result.getView().findViewById(R.id.header_count)).getText().toString());
        // Record fees stay in cents in the adapter data: 300, not 3.00.
        assertEquals(300, ((RedpacketListAdapter) records.getAdapter()).getData().get(1).getFee());
    }

    @Test
    public void aRedPacketThatIsGoneShowsTheServersWordAndNoAmount() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 55, "{}", text(1, 55, "发红包了"));
        app.server.put("/v1/classroom/55/redpack/9/grab", "{\"redpack\": {\"total_count\": 1}}");
        // The grab is refused with code 3 and that message. The asserts show the dialog prints the
        // server's text and hides the amount panel.
        app.server.refuse("/v1/classroom/55/redpack/9/grab", 3, "红包已被抢完");
        ClassroomActivity room = enter(app, "13500135015", 55);
        app.chat.push("room55", redpacket(55, 2, 9));
        app.runUntil(() -> messages(room).size() == 2, 5000);
        row(app, room, 1).findViewById(R.id.msg_redpacket_layout).performClick();
        RedpacketFragment result = shown(app, room, RedpacketFragment.class);
        assertEquals("红包已被抢完", ((TextView) result.getView().findViewById(R.id.detail_fail_msg)).getText().toString());
        assertEquals(View.GONE, result.getView().findViewById(R.id.detail_panel).getVisibility());
    }

    /** The page data of live lecture {@code id} of this type, in live room 7, with these access and role parts. */
    private static void lecture(RunningApp app, int id, String type, String access, String role) {
        // money is in cents: 1990 shows on the buy button as "¥19.9". popular 30 shows as "30人气".
        // access decides whether the account may enter, and role whether it manages the lecture.
        app.server.put("/v1/lecture/" + id + "/info", "{\"lecture\": {\"id\": " + id + ", \"name\": \"第" + id + "课\", \"lecture_type\": \"" + type + "\","
                + " \"lecture_mode\": \"default\", \"status\": \"approved\", \"money\": 1990, \"popular\": 30, \"start_time\": \"2026-12-20 20:00\"},"
                + " \"lecture_access\": " + access + ", \"role\": " + role + ", \"liveroom\": {\"id\": 7, \"name\": \"房间\"}, \"stats\": {\"popular\": 30}}");
    }

    private static String button(Activity page) {
        // The page's single bottom button. Its label tells which action the page offers: buy,
        // enter or enter the password.
        return ((TextView) page.findViewById(R.id.tv_top_single_button)).getText().toString();
    }

    @Test
    public void theLecturePageShowsTheLectureAndAPaidOneIsBoughtAtTheCashier() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135031");
        lecture(app, 61, "pay_lecture", "{\"granted\": false}", "{}");
        LectureDetailActivity.start(main, 61);
        // Waits for the lecture name, not just the page, because the name only appears once the
        // info request returns.
        Activity page = app.runUntil(() -> app.current() instanceof LectureDetailActivity
                && "第61课".contentEquals(((TextView) app.current().findViewById(R.id.tv_lecture_name)).getText()), 10000);
        assertEquals("30人气", ((TextView) page.findViewById(R.id.tv_popular)).getText().toString());
        assertEquals("房间", ((TextView) page.findViewById(R.id.tv_liveroom_name)).getText().toString());
        assertEquals("购买课程 ¥19.9", button(page));
        // Without access to a paid lecture, the button leads to the cashier.
        page.findViewById(R.id.ll_single_button).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof CashierActivity, 5000) instanceof CashierActivity);
    }

    @Test
    public void aLectureTheAccountHasIsEnteredFromItsPage() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135032");
        lecture(app, 62, "pay_lecture", "{\"granted\": true}", "{}");
        // The classroom for 62 is stubbed too, because entering from the page opens it with these
        // messages.
        classroom(app, 62, "{}", text(1, 62, "欢迎"), text(2, 62, "上课"));
        LectureDetailActivity.start(main, 62);
        // The label switching to "进入课堂" shows that granted access was read.
        Activity page = app.runUntil(() -> app.current() instanceof LectureDetailActivity && "进入课堂".equals(button(app.current())), 8000);
        page.findViewById(R.id.ll_single_button).performClick();
        Activity room = app.runUntil(() -> app.current() instanceof ClassroomActivity && messages(app.current()).size() == 2, 8000);
        assertEquals(java.util.Arrays.asList("欢迎", "上课"), contents(room));
    }

    @Test
    public void aPasswordLectureAsksForItsPasswordAndOpensOnlyWithTheRightOne() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135033");
        lecture(app, 63, "password_lecture", "{\"granted\": false}", "{}");
        LectureDetailActivity.start(main, 63);
        Activity page = app.runUntil(() -> app.current() instanceof LectureDetailActivity && "输入密码".equals(button(app.current())), 8000);
        page.findViewById(R.id.ll_single_button).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // With the input empty, the dialog shows a warning and stays open.
        dialog.findViewById(R.id.dialogPositive).performClick();
        assertEquals("密码不能为空", ((TextView) dialog.findViewById(R.id.dialogWarning)).getText().toString());

        // The password check is refused with code 4003 and the message shown as the dialog's
        // warning.
        app.server.refuse("/v1/lecture/63/check_password", 4003, "密码错误");
        ((EditText) dialog.findViewById(R.id.dialogInput)).setText("1234");
        dialog.findViewById(R.id.dialogPositive).performClick();
        // The warning is polled because it changes only after the refused request returns.
        app.runUntil(() -> "密码错误".contentEquals(((TextView) dialog.findViewById(R.id.dialogWarning)).getText()), 5000);
        assertEquals("1234", last(app, "POST", "/v1/lecture/63/check_password").fields.get("password").getAsString());
        assertTrue(dialog.isShowing());

        // reset clears the stubs, so the lecture page is put back with granted access. The page
        // reloads it after the next check.
        app.server.reset();
        lecture(app, 63, "password_lecture", "{\"granted\": true}", "{}");
        ((EditText) dialog.findViewById(R.id.dialogInput)).setText("5678");
        dialog.findViewById(R.id.dialogPositive).performClick();
        // The button turning to "进入课堂" shows the page reloaded with access, and the dialog is
        // dismissed.
        app.runUntil(() -> "进入课堂".equals(button(page)), 5000);
        assertEquals("进入课堂", button(page));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void theMedalOfANewLectureStopsSpinningOnceItsDialogIsClosed() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135034");
        // Frames come only as time passes, as on a device, so the endless spin is seen turning.
        ShadowChoreographer.setPaused(true);
        lecture(app, 64, "open_lecture", "{\"granted\": true}", "{\"is_manager\": true}");
        // The third argument asks the page to show the medal dialog; as a manager of lecture 64,
        // the account sees it.
        LectureDetailActivity.start(main, 64, true);
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.iv_medal_bg) != null, 8000);
        android.app.Dialog medal = ShadowDialog.getLatestDialog();
        View spin = medal.findViewById(R.id.iv_medal_bg);
        // The medal lands in 1.8 s; then its background spins.
        app.runUntil(() -> spin.getRotation() > 0, 4000);
        assertTrue(spin.getRotation() > 0);
        medal.findViewById(R.id.iv_close).performClick();
        // The angle at the moment of closing. With frames only coming as time passes, any spin
        // still running would change it during the next 500 ms.
        float closedAt = spin.getRotation();
        app.runUntil(() -> false, 500);
        // A delta of 0: the angle must not move at all after the close.
        assertEquals(closedAt, spin.getRotation(), 0f);
    }

    @Test
    public void aNewTeacherCreatesAPaidLiveLectureFromTheMeTab() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135021");
        // telephone_validate true lets the account create without being sent to bind a phone
        // first.
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 135021, \"nickname\": \"用户5021\", \"telephone_validate\": true}}");
        // The first-create reply names lecture 81, which the form opens afterwards. Its page data
        // is stubbed just below.
        app.server.put("/api/liverooms/lectures/first_create", "{\"lecture_id\": 81, \"liveroom_id\": 8, \"channel_id\": 0}");
        // The channel list is read for live room -1; an empty list means the account has no
        // channels yet.
        app.server.put("/api/liverooms/-1/channels/list", "{\"channels\": []}");
        lecture(app, 81, "pay_lecture", "{\"granted\": false}", "{\"is_manager\": true}");
        RecyclerView me = meTab(app, main);
        // The one-key create button is inside a row of the Me list, so it is found only after that
        // row is bound.
        app.runUntil(() -> me.findViewById(R.id.btn_create_lecture_by_one_key) != null, 3000);
        me.findViewById(R.id.btn_create_lecture_by_one_key).performClick();
        CreateLectureActivity create = (CreateLectureActivity) app.runUntil(() -> app.current() instanceof CreateLectureActivity, 5000);
        // The live tab is shown first.
        View form = create.getSupportFragmentManager().findFragmentByTag("createLiveLectureFragment").getView();
        assertTrue(form.isShown());
        EditText title = form.findViewById(R.id.lectureTitleEditText);
        // An empty title is refused with a tip and no request.
        title.setText("");
        form.findViewById(R.id.createLectureButton).performClick();
        assertEquals("标题不能为空", app.lastTip());
        title.setText("期末复习课");
        // The button takes one tap in 1.2 seconds.
        app.runUntil(() -> false, 1300);
        ((android.widget.RadioButton) form.findViewById(R.id.paymentLectureRadioButton)).setChecked(true);
        ((EditText) form.findViewById(R.id.paymentLecturePriceEditText)).setText("19.9");
        form.findViewById(R.id.createLectureButton).performClick();
        Activity page = app.runUntil(() -> app.current() instanceof LectureDetailActivity, 5000);
        ApiServer.Recorded sent = last(app, "POST", "/api/liverooms/lectures/first_create");
        assertEquals("期末复习课", sent.fields.get("title").getAsString());
        assertEquals("pay_lecture", sent.fields.get("lecture_type").getAsString());
        assertEquals("1990", sent.fields.get("price").getAsString());
        assertEquals(81, page.getIntent().getIntExtra("lecture_id", 0));
        // Creating finishes the form, so going back does not return to it.
        assertTrue(create.isFinishing());
    }

    @Test
    public void aNewTeacherCreatesARecordedLectureWithItsFirstChannel() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135026");
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 135026, \"nickname\": \"用户5026\", \"telephone_validate\": true}}");
        app.server.put("/api/liverooms/-1/channels/list", "{\"channels\": []}");
        app.server.put("/api/liverooms/lectures/first_create", "{\"lecture_id\": 83, \"liveroom_id\": 8, \"channel_id\": 5}");
        RecyclerView me = meTab(app, main);
        app.runUntil(() -> me.findViewById(R.id.btn_create_lecture_by_one_key) != null, 3000);
        me.findViewById(R.id.btn_create_lecture_by_one_key).performClick();
        CreateLectureActivity create = (CreateLectureActivity) app.runUntil(() -> app.current() instanceof CreateLectureActivity, 5000);
        // Switches to the recorded-lecture tab; the 300 ms wait lets its fragment become shown.
        create.findViewById(R.id.tabItemRecordLecture).performClick();
        app.runUntil(() -> false, 300);
        View form = create.getSupportFragmentManager().findFragmentByTag("createRecordLectureFragment").getView();
        assertTrue(form.isShown());
        ((EditText) form.findViewById(R.id.lectureTitleEditText)).setText("第一讲 导论");
        // The first channel is named after the teacher unless renamed; it cannot be left empty.
        EditText channel = form.findViewById(R.id.et_create_record_lecture);
        // The channel name is prefilled from the account centre's nickname "用户5026".
        assertEquals("用户5026 的第一个专栏", channel.getText().toString());
        channel.setText("");
        form.findViewById(R.id.createLectureButton).performClick();
        assertEquals("专栏名字不能为空", app.lastTip());
        channel.setText("期末专栏");
        // Waited out for the same one-tap-per-1.2 s rule of the create button.
        app.runUntil(() -> false, 1300);
        form.findViewById(R.id.createLectureButton).performClick();
        Activity reached = app.runUntil(() -> app.current() instanceof RecordLectureDetailActivity, 5000);
        ApiServer.Recorded sent = last(app, "POST", "/api/liverooms/lectures/first_create");
        assertEquals("第一讲 导论", sent.fields.get("title").getAsString());
        // A recorded lecture is created in audio mode.
        assertEquals("audio", sent.fields.get("lecture_mode").getAsString());
        // The new channel goes in a nested "channel" object with its title.
        assertEquals("期末专栏", sent.fields.getAsJsonObject("channel").get("title").getAsString());
        // channel_id 5 in the reply makes the form open the recorded lecture's page, with lecture
        // 83.
        assertEquals(83, reached.getIntent().getIntExtra("lecture_id", 0));
    }

    @Test
    public void theCreateButtonStartsALiveLectureInTheTeachersRoomAtOnce() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135022");
        // A passed live room 7 makes the create tab create in that room directly, through
        // "/liverooms/7/lectures/create".
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 135022, \"telephone_validate\": true}, \"my_liveroom\": {\"id\": 7, \"is_pass\": true}}");
        app.server.put("/api/liverooms/7/lectures/create", "{\"lecture\": {\"id\": 82}}");
        lecture(app, 82, "open_lecture", "{\"granted\": true}", "{\"is_lecturer\": true}");
        classroom(app, 82, "{\"is_lecturer\": true}", text(1, 82, "开课了"));
        main.findViewById(R.id.tv_bottom_tab_create).performClick();
        // Gives the create dialog fragment 300 ms to be added before it is looked up by tag.
        app.runUntil(() -> false, 300);
        OneKeyCreateLectureDialogFragment dialog = (OneKeyCreateLectureDialogFragment) ((MainActivity) main).getSupportFragmentManager()
                .findFragmentByTag("OneKeyCreateLectureDialogFragment");
        EditText title = dialog.getView().findViewById(R.id.et_title);
        // The title is prefilled and ends with "的直播课程".
        assertTrue(title.getText().toString().endsWith("的直播课程"));
        // A blank title is refused with a toast and no request.
        title.setText(" ");
        dialog.getView().findViewById(R.id.dialogPositive).performClick();
        assertEquals("标题不能为空", RunningApp.lastToast());
        title.setText("晚间答疑");
        dialog.getView().findViewById(R.id.dialogPositive).performClick();
        // The lecture page opens with the classroom on top of it.
        Activity room = app.runUntil(() -> app.current() instanceof ClassroomActivity && !messages(app.current()).isEmpty(), 8000);
        ApiServer.Recorded sent = last(app, "POST", "/api/liverooms/7/lectures/create");
        assertEquals("晚间答疑", sent.fields.get("title").getAsString());
        assertEquals("open_lecture", sent.fields.get("lecture_type").getAsString());
        // The created lecture 82 is opened straight into its classroom. The "isKeyCreate" extra
        // marks that it came from one-key create.
        assertEquals(82, room.getIntent().getIntExtra("lecture_id", 0));
        assertTrue(room.getIntent().getBooleanExtra("isKeyCreate", false));
    }

    @Test
    public void aTeacherWithoutABoundPhoneIsAskedToBindItFirst() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135023");
        // telephone_validate false: creating is blocked until a phone is bound.
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 135023, \"telephone_validate\": false}, \"my_liveroom\": {\"id\": 7, \"is_pass\": false}}");
        main.findViewById(R.id.tv_bottom_tab_create).performClick();
        app.runUntil(() -> false, 300);
        OneKeyCreateLectureDialogFragment dialog = (OneKeyCreateLectureDialogFragment) ((MainActivity) main).getSupportFragmentManager()
                .findFragmentByTag("OneKeyCreateLectureDialogFragment");
        dialog.getView().findViewById(R.id.dialogPositive).performClick();
        // The bind-phone dialog is added by tag; it is polled because it appears after the account
        // check.
        app.runUntil(() -> ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("BindPhoneDialogFragment") != null, 5000);
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("BindPhoneDialogFragment") instanceof BindPhoneDialogCanCelableFragment);
        // No create request of any kind: binding the phone comes first.
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.contains("/lectures/create")));
    }

    @Test
    public void theTeacherSendsARedPacketWhichGoesToWechatPayAndStaysUnpaid() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 56, "{\"is_lecturer\": true}", text(1, 56, "答对有红包"), text(2, 56, "开始"));
        // The pay endpoint returns signed order params. This test only checks the GET that asks
        // for them.
        app.server.put("/v1/pay/wxpay", "{\"params\": {\"appid\": \"wx1\", \"prepayid\": \"p1\", \"noncestr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}}");
        ClassroomActivity room = enter(app, "13500135016", 56);
        interact(app, room, R.string.classroom_action_title_red_packet);
        Activity send = app.runUntil(() -> app.current() instanceof RedpacketActivity, 5000);
        ((EditText) send.findViewById(R.id.num)).setText("5");
        send.findViewById(R.id.btn_submit).performClick();
        assertEquals(send.getString(R.string.redpacket_money_format_error), RunningApp.lastToast());
        ((EditText) send.findViewById(R.id.money)).setText("20");
        ((EditText) send.findViewById(R.id.message)).setText("答对有奖");
        send.findViewById(R.id.btn_submit).performClick();
        app.runUntil(() -> last(app, "GET", "/v1/pay/wxpay") != null, 5000);
        java.util.Map<String, String> order = query(last(app, "GET", "/v1/pay/wxpay"));
        assertEquals("redpack", order.get("product"));
        // 20 yuan is sent as 20 × 100 cents, formatted as a double: "2000.0".
        assertEquals("2000.0", order.get("fee"));
        assertEquals("5", order.get("count"));
        assertEquals("56", order.get("lecture_id"));
        assertEquals("答对有奖", order.get("description"));
        // No payment comes back (WeChat is not on the device): the packet is not sent and the screen stays.
        app.runUntil(() -> false, 500);
        assertTrue(!send.isFinishing());
    }

    @Test
    public void aStudentTipsTheTeacherWithOneOfTheClassAmounts() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 57, "{}", text(1, 57, "讲得好"), text(2, 57, "谢谢"));
        app.server.put("/v1/pay/wxpay", "{\"params\": {\"appid\": \"wx1\", \"prepayid\": \"p2\", \"noncestr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}}");
        ClassroomActivity room = enter(app, "13500135017", 57);
        // The tip button of message 0 opens the RewardFragment with the class's amounts.
        row(app, room, 0).findViewById(R.id.msg_reward).performClick();
        RewardFragment reward = shown(app, room, RewardFragment.class);
        RecyclerView amounts = reward.getView().findViewById(com.shifang.edu.R.id.recycler_view);
        app.runUntil(() -> amounts.findViewHolderForAdapterPosition(2) != null, 3000);
        // Entry 1 is 500 cents from the stubbed rewards, shown as 5.0 yuan.
        assertEquals("5.0", ((TextView) amounts.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.money)).getText().toString());
        amounts.findViewHolderForAdapterPosition(1).itemView.performClick();
        app.runUntil(() -> last(app, "GET", "/v1/pay/wxpay") != null, 5000);
        java.util.Map<String, String> order = query(last(app, "GET", "/v1/pay/wxpay"));
        assertEquals("reward", order.get("product"));
        // The order carries cents as an integer string: "500".
        assertEquals("500", order.get("fee"));
        // target is 9, the id of both the message's author and the lecture's account.
        assertEquals("9", order.get("target"));
        assertEquals("57", order.get("lecture_id"));
    }

    @Test
    public void aStudentCommentsAndTheCommentRunsInTheDanmakuBar() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 58, "{}", text(1, 58, "有问题请提问"));
        ClassroomActivity room = enter(app, "13500135018", 58);
        // The student's input bar has its own input and send button, separate from the teacher's.
        EditText input = room.findViewById(R.id.studentInput);
        input.setText("  ");
        room.findViewById(R.id.studentSend).performClick();
        assertEquals(room.getString(R.string.text_cannot_be_empty), RunningApp.lastToast());
        input.setText("第二题怎么做？");
        ((android.widget.CheckBox) room.findViewById(R.id.check_isAsk)).setChecked(true);
        room.findViewById(R.id.studentSend).performClick();
        // The input is cleared once the send goes through, which this wait relies on.
        app.runUntil(() -> input.getText().length() == 0, 5000);
        ApiServer.Recorded sent = last(app, "POST", "/v1/classroom/58/discuss/send");
        assertEquals("第二题怎么做？", sent.fields.get("content").getAsString());
        assertEquals("true", sent.fields.get("is_ask").getAsString());
        // The server relays the comment to the class; it runs in the danmaku bar.
        String me = "{\"id\": " + AppCache.getAccount().getId() + ", \"nickname\": \"" + AppCache.getAccount().getNickname() + "\"}";
        app.chat.push("room58", "{\"type\": \"discuss\", \"chatRoomId\": \"room58\", \"discuss\": {\"id\": 4, \"content\": \"第二题怎么做？\", \"account\": " + me + "}}");
        app.chat.push("room58", "{\"type\": \"discuss\", \"chatRoomId\": \"room58\", \"discuss\": {\"id\": 5, \"content\": \"同问\", \"account\": {\"id\": 3, \"nickname\": \"小李\"}}}");
        RecyclerView bar = room.findViewById(R.id.danmaku_layout).findViewById(com.shifang.edu.R.id.recyclerView);
        // Each pushed comment adds one item to the danmaku bar; two pushes give two.
        app.runUntil(() -> bar.getAdapter().getItemCount() == 2, 5000);
        assertEquals("同问", ((DanmakuAdapter) bar.getAdapter()).getData().get(1).getContent());
    }

    @Test
    public void theTeacherPutsACommentOnTheWallAndDeletesAnother() throws Exception {
        RunningApp app = RunningApp.start();
        RecyclerView list = teacherComments(app, "13500135019", 59, "广告");
        // A long press on comment 4 opens its action popup.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        app.runUntil(() -> shadowOf(app.app).getLatestPopupWindow() != null && shadowOf(app.app).getLatestPopupWindow().isShowing(), 2000);
        shadowOf(app.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_on_wall).performClick();
        app.runUntil(() -> last(app, "POST", "/v1/classroom/59/discuss/4/publish") != null, 5000);
        // The published mark shows once the publish request returns, so row 0 is polled.
        app.runUntil(() -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.published).getVisibility() == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.published).getVisibility());

        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // Gives the second popup 300 ms to appear before its content is read.
        app.runUntil(() -> false, 300);
        shadowOf(app.app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_del).performClick();
        // Deleting asks for confirmation; the positive button sends the delete for comment 5.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> ((DiscussAdapter) list.getAdapter()).getData().size() == 1, 5000);
        assertTrue(last(app, "POST", "/v1/classroom/59/discuss/5/delete") != null);
        // Only comment 4 ("好问题") remains.
        assertEquals("好问题", ((DiscussAdapter) list.getAdapter()).getData().get(0).getContent());
    }

    @Test
    public void theCommentMenuIsDrawnAsABoxWithItsPointer() throws Exception {
        RunningApp app = RunningApp.start();
        RecyclerView list = teacherComments(app, "13500135041", 74, "广告");
        // Pressed with a finger: the screen is in touch mode, so nothing in the menu takes focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        app.runUntil(() -> shadowOf(app.app).getLatestPopupWindow() != null && shadowOf(app.app).getLatestPopupWindow().isShowing(), 2000);
        View menu = shadowOf(app.app).getLatestPopupWindow().getContentView();
        // The menu has no background of its own: its box and pointer are what it draws itself.
        Canvas canvas = new Canvas();
        ((View) menu.getParent()).draw(canvas);
        // Exactly one rounded rectangle is drawn for the box, plus a path for the pointer.
        assertEquals(1, shadowOf(canvas).getRoundRectPaintHistoryCount());
        assertTrue(shadowOf(canvas).hasDrawnPath());
    }

    @Test
    public void theTeacherRepliesToACommentFromTheCommentList() throws Exception {
        RunningApp app = RunningApp.start();
        RecyclerView list = teacherComments(app, "13500135032", 72, "第二题呢");
        Activity comments = app.current();
        // The teacher of a lecture that is not relayed gets a reply button on every comment.
        View reply = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.reply);
        assertEquals(View.VISIBLE, reply.getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.reply).getVisibility());
        // Replying goes back to the classroom with that comment as the reply target.
        reply.performClick();
        // Replying closes the comment list and returns to the classroom.
        app.runUntil(() -> comments.isFinishing(), 2000);
        assertTrue(comments.isFinishing());
    }

    /**
     * Three slides with ids 31, 32 and 33. A flip posts the id of the slide it shows, e.g. 32 for
     * the second one.
     */
    private static final String SLIDES = "{\"ppts\": [{\"id\": 31, \"ppt_url\": \"p1.png\"}, {\"id\": 32, \"ppt_url\": \"p2.png\"}, {\"id\": 33, \"ppt_url\": \"p3.png\"}]}";

    @Test
    public void theTeacherFlipsTheSlidesAndEachPageIsSentToTheClass() throws Exception {
        RunningApp app = RunningApp.start();
        mediaClassroom(app, 60, "{\"is_lecturer\": true}", "ppt", text(1, 60, "看课件"));
        app.server.put("/v1/classroom/60/ppt/list", SLIDES);
        ClassroomActivity room = enter(app, "13500135020", 60);
        View slides = room.findViewById(R.id.media_layout);
        android.support.v4.view.ViewPager pager = slides.findViewById(R.id.viewPager);
        // The slides load after the classroom opens, so the pager's count is polled.
        app.runUntil(() -> pager.getAdapter().getCount() == 3, 5000);
        // Flipping right from slide 1 shows "2/3", posts "/ppt/32/select" and moves the pager to
        // item 1.
        slides.findViewById(R.id.ppt_right).performClick();
        app.runUntil(() -> "2/3".contentEquals(((TextView) slides.findViewById(R.id.ppt_count)).getText()), 5000);
        assertTrue(last(app, "POST", "/v1/classroom/60/ppt/32/select") != null);
        assertEquals(1, pager.getCurrentItem());
        slides.findViewById(R.id.ppt_right).performClick();
        app.runUntil(() -> "3/3".contentEquals(((TextView) slides.findViewById(R.id.ppt_count)).getText()), 5000);
        // A third flip from the last slide is refused with a toast and sends nothing.
        slides.findViewById(R.id.ppt_right).performClick();
        assertEquals(room.getString(R.string.reach_last_ppt), RunningApp.lastToast());
        // Two flips made two select requests, for slides 32 and 33.
        assertEquals(2, app.server.requests().stream().filter(r -> r.path.endsWith("/select")).count());
    }

    @Test
    public void aStudentsSlidesFollowThePageTheTeacherShows() throws Exception {
        RunningApp app = RunningApp.start();
        mediaClassroom(app, 64, "{}", "ppt", text(1, 64, "看课件"));
        app.server.put("/v1/classroom/64/ppt/list", SLIDES);
        ClassroomActivity room = enter(app, "13500135024", 64);
        android.support.v4.view.ViewPager pager = room.findViewById(R.id.media_layout).findViewById(R.id.viewPager);
        app.runUntil(() -> pager.getAdapter().getCount() == 3, 5000);
        // A student cannot flip, so the right arrow is hidden.
        assertEquals(View.GONE, room.findViewById(R.id.media_layout).findViewById(R.id.ppt_right).getVisibility());
        // The push carries the slide the teacher chose, id 33. The pager follows to item 2 and
        // shows "3/3".
        app.chat.push("room64", "{\"type\": \"system_message\", \"action\": \"select_ppt\", \"chatRoomId\": \"room64\", \"ppt\": {\"id\": 33, \"ppt_url\": \"p3.png\"}}");
        app.runUntil(() -> pager.getCurrentItem() == 2, 5000);
        assertEquals("3/3", ((TextView) room.findViewById(R.id.media_layout).findViewById(R.id.ppt_count)).getText().toString());
        // Following the teacher sends no select request.
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.endsWith("/select")));
    }

    @Test
    public void theTeacherSendsImagesFromTheMaterialLibrary() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 65, "{\"is_lecturer\": true}", text(1, 65, "看图"));
        // Two image materials with ids 91 and 92. Choosing position 1 selects 92.
        app.server.put("/v1/classroom/65/material/list", "{\"materials\": ["
                + "{\"id\": 91, \"type\": \"image\", \"status\": \"normal\", \"content\": {\"image_url\": \"a.png\"}},"
                + " {\"id\": 92, \"type\": \"image\", \"status\": \"normal\", \"content\": {\"image_url\": \"b.png\"}}]}");
        ClassroomActivity room = enter(app, "13500135025", 65);
        panelItem(app, room, R.id.teacherMaterial, R.string.classroom_action_title_material);
        Activity library = app.runUntil(() -> app.current() instanceof MaterialActivity
                && app.current().findViewById(com.shifang.edu.R.id.recyclerView) != null
                && ((RecyclerView) app.current().findViewById(com.shifang.edu.R.id.recyclerView)).getAdapter().getItemCount() == 2, 8000);
        // The library asks only for images, through the "type" query parameter.
        assertEquals("image", query(last(app, "GET", "/v1/classroom/65/material/list")).get("type"));
        library.findViewById(R.id.materialAllSend).performClick();
        // Sending with nothing chosen is refused locally with a toast.
        assertEquals("请先选择图片", RunningApp.lastToast());
        RecyclerView images = library.findViewById(com.shifang.edu.R.id.recyclerView);
        app.runUntil(() -> images.findViewHolderForAdapterPosition(1) != null, 2000);
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.materialChoose).performClick();
        library.findViewById(R.id.materialAllSend).performClick();
        // The library closes after sending; the assertions below check that only 92 was sent.
        app.runUntil(library::isFinishing, 5000);
        assertTrue(last(app, "POST", "/v1/classroom/65/material/92/send") != null);
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.equals("/v1/classroom/65/material/91/send")));
        assertTrue(library.isFinishing());
    }

    @Test
    public void aPictureTheCompressorLeavesAsItIsStaysOnThePhoneAfterItsUpload() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 67, "{\"is_lecturer\": true}", text(1, 67, "看图"));
        app.server.put("/v1/classroom/67/material/list", "{\"materials\": []}");
        // Adding a material returns the new material with id 93.
        app.server.put("/v1/classroom/67/material/add", "{\"material\": {\"id\": 93, \"type\": \"image\", \"status\": \"normal\", \"content\": {\"image_url\": \"c.png\"}}}");
        shadowOf(app.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ClassroomActivity room = enter(app, "13500135026", 67);
        panelItem(app, room, R.id.teacherMaterial, R.string.classroom_action_title_material);
        // Waits for the add button, which shows the library has laid out even with no materials.
        Activity library = app.runUntil(() -> app.current() instanceof MaterialActivity && app.current().findViewById(R.id.materialAllAdd) != null, 8000);
        // Picked without "original"; the compressor hands back a picture it can't shrink (a small one on a phone,
        // one it can't decode here) as it is, so the picked file itself is uploaded.
        File photo = File.createTempFile("photo", ".png");
        // Three bytes are not a valid image, so the picture cannot be decoded.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Turns off the shadow's acceptance of invalid data, so decoding these bytes really fails.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        library.findViewById(R.id.materialAllAdd).performClick();
        // Takes the picker intent the library started for a result and answers it with the temp
        // file.
        Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        app.runUntil(() -> last(app, "POST", "/v1/classroom/67/material/add") != null, 5000);
        // 500 more ms after the upload, time for any cleanup of the file after it.
        app.runUntil(() -> false, 500);
        assertTrue(last(app, "POST", "/v1/classroom/67/material/add") != null);
        assertTrue(photo.exists());
    }

    @Test
    public void aRedPacketWithCentsIsChargedToTheCent() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 66, "{\"is_lecturer\": true}", text(1, 66, "答对有红包"));
        ClassroomActivity room = enter(app, "13500135461", 66);
        interact(app, room, R.string.classroom_action_title_red_packet);
        Activity send = app.runUntil(() -> app.current() instanceof RedpacketActivity, 5000);
        ((EditText) send.findViewById(R.id.money)).setText("0.29");
        ((EditText) send.findViewById(R.id.num)).setText("1");
        send.findViewById(R.id.btn_submit).performClick();
        app.runUntil(() -> last(app, "GET", "/v1/pay/wxpay") != null, 5000);
        // 0.29 yuan is charged as 29 cents, sent as "29.0".
        assertEquals("29.0", query(last(app, "GET", "/v1/pay/wxpay")).get("fee"));
    }

    @Test
    public void aPickedVideoThatCannotBeCopiedIsReportedAsFailed() throws Exception {
        File video = File.createTempFile("picked", ".mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // A plain file stands where the copy's folder should be, so the copy cannot be created.
        File blocked = File.createTempFile("video", "");
        // copyFile reports the failure as -1.
        assertEquals(-1, FileHelper.copyFile(video.getPath(), new File(blocked, "copy.mp4").getPath()));
    }
}
