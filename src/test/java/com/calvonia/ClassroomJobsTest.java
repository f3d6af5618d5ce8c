/*
 * Robolectric tests of the classroom, lecture pages and live video lectures, driven the way a user
 * would: through taps on views, rows of lists and dialog buttons. Each test starts its own
 * RunningApp and registers JSON answers on its local server by path, with helpers such as
 * classroom, lecture and liveVideo. It then opens a screen with openClassroom, openLink or
 * enterLive. row lays a list out at phone size so a row exists to click, list and dialogTexts find
 * lists and texts in the latest dialog, and app.sent returns the recorded requests of a path so
 * their fields can be checked. Shared singletons such as LivePushManager.INSTANCE are restored at
 * the end of a test.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.classroom.activity.CardActivity;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.classroom.activity.FilePreviewActivity;
import com.calvonia.classroom.activity.NoteListActivity;
import com.calvonia.classroom.activity.PlayInX5WebActivity;
import com.calvonia.classroom.activity.PackAudioActivity;
import com.calvonia.base.adapter.DetailPanelAdapter;
import com.calvonia.classroom.adapter.BaseActionAdapter;
import com.calvonia.classroom.adapter.ClassroomAdapter;
import com.calvonia.classroom.adapter.LectureCardAdapter;
import com.calvonia.classroom.adapter.LiveChannelCardAdapter;
import com.calvonia.classroom.model.Channel;
import com.calvonia.classroom.adapter.NoteListAdapter;
import com.calvonia.lecture.adapter.LectureListAdapter;
import com.calvonia.lecture.adapter.LiveDanmukuAdapter;
import com.calvonia.lecture.adapter.LiveActionAdapter;
import com.calvonia.lecture.fragment.CouponRvFragment;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.LiveLectureActivity;
import com.calvonia.lecture.activity.LiveLectureStudentActivity;
import com.calvonia.main.activity.SplashActivity;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.player.activity.VideoPlayerActivity;
import com.calvonia.utils.livepush.LivePushManager;
import com.calvonia.webview.BaseX5WebActivity;
import com.sun.net.httpserver.HttpServer;
import com.widget.dialog.CustomDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/** Jobs of the classroom and the lecture pages, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ClassroomJobsTest {

    /** The classroom of a lecture as the server describes it; status "approved" with start 1 is live, "closed" has ended. */
    private static String classroom(int id, String status, String role, String extra) {
        // The JSON is built by joining strings: role and extra go in raw, so role must be a JSON
        // object and extra must be empty or begin with a comma. ts is the current time in seconds,
        // milliseconds divided by 1000.
        return "{\"lecture\": {\"id\": " + id + ", \"name\": \"课程" + id + "\", \"status\": \"" + status + "\", \"start_timestamp\": 1},"
                + " \"role\": " + role + ", \"liveroom\": {\"id\": 77, \"name\": \"直播间\"}, \"stats\": {\"popular\": 3},"
                + " \"options\": {\"can_discuss\": true, \"can_reward\": true}, \"lecture_access\": {\"granted\": true, \"subscribed\": true},"
                + " \"ts\": " + System.currentTimeMillis() / 1000 + extra + "}";
    }

    /** Signs in and opens a classroom the way a list or a deep link does: ClassroomActivity with the lecture id. */
    private static ClassroomActivity openClassroom(RunningApp app, String phone, int id, String info) {
        // Signing in comes first, so the classroom opens with a stored account.
        app.signIn(phone);
        // The info is registered before the activity starts, so the answer is in place whenever
        // the activity asks for it.
        app.server.put("/v1/classroom/" + id + "/info", info);
        // An unread count of 0 is registered, so the unread-count request for this lecture gets an
        // answer with no unread notes.
        app.server.put("/v1/liveclass/note/lecture/" + id + "/unread/count", "{\"lecturer_unread_note_count\": 0}");
        Activity activity = app.start(new Intent(app.app, ClassroomActivity.class).putExtra("lecture_id", id));
        // The message list request is taken as the sign that the classroom has loaded; the extra
        // 300 ms let its answer be drawn.
        app.runUntil(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/classroom/" + id + "/message/list")), 5000);
        app.runUntil(() -> false, 300);
        return (ClassroomActivity) activity;
    }

    /** The view {@code id} (0: the row itself) of the row at {@code position} of a list, laid out as on a phone screen. */
    static View row(RecyclerView list, int position, int id) {
        // Scrolling has no effect until the next layout, so the list is measured at exactly
        // 480×800 and laid out by hand. After that the holder at the position exists; a position
        // past the adapter's end gives no holder, and reading its itemView throws.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        // An id of 0 asks for the whole row, which is what is clicked when the row itself has the
        // listener.
        return id == 0 ? item : item.findViewById(id);
    }

    /** The shown list whose adapter is of the given type. */
    static RecyclerView list(View root, Class<?> adapter) {
        // Only the view's own visibility is checked, so a GONE subtree is skipped without being
        // searched.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // adapter.isInstance also matches subclasses of the adapter type.
        if (root instanceof RecyclerView && adapter.isInstance(((RecyclerView) root).getAdapter())) {
            return (RecyclerView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            // The search is depth-first in child order, so with two matches the earlier one in the
            // tree is returned.
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = list(((android.view.ViewGroup) root).getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the program until one of its own dialogs (not a loading one) is showing. */
    static Dialog awaitDialog(RunningApp app) {
        // CustomDialog leaves out loading dialogs. After the 5 s limit the latest dialog is
        // returned whether or not the condition held.
        app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** The texts shown in the dialog opened last. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // collect walks the dialog's whole decor view, so the texts come in view-tree order.
        RunningApp.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    @Test
    public void teacherTurnsCommentsOffInTheClassroomSettings() throws Exception {
        RunningApp app = RunningApp.start();
        // This role makes the user the lecturer, which gives the classroom its teacher controls.
        ClassroomActivity room = openClassroom(app, "13511160000", 1601, classroom(1601, "approved", "{\"is_lecturer\": true}", ""));
        // The advanced tab opens the settings with the classroom's flags.
        room.findViewById(R.id.teacherAdvanced).performClick();
        app.runUntil(() -> false, 300);
        Dialog settings = ShadowDialog.getLatestDialog();
        // The expected order is title, the two switch labels and then the confirm button.
        assertEquals(List.of("课堂设置", "允许评论", "允许打赏", "确定"), dialogTexts());
        RecyclerView switches = settings.findViewById(R.id.recyclerView);
        ((CompoundButton) row(switches, 0, R.id.settingSwitch)).setChecked(false);
        settings.findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> !app.sent("/v1/classroom/1601/set_option").isEmpty(), 5000);
        assertEquals("{\"can_discuss\":false,\"can_reward\":true}",
                app.sent("/v1/classroom/1601/set_option").get(0).fields.get("options").toString());

        // Closing the dialog folds the panel; opening it again shows the flags the server answered.
        app.runUntil(() -> false, 300);
        // The panel is opened a second time to read the switches again.
        room.findViewById(R.id.teacherAdvanced).performClick();
        app.runUntil(() -> false, 300);
        switches = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // The first switch stays off and the second stays on, matching what was sent.
        assertFalse(((CompoundButton) row(switches, 0, R.id.settingSwitch)).isChecked());
        assertTrue(((CompoundButton) row(switches, 1, R.id.settingSwitch)).isChecked());
    }

    @Test
    public void teacherPushesALectureCardIntoTheClass() throws Exception {
        RunningApp app = RunningApp.start();
        ClassroomActivity room = openClassroom(app, "13511170000", 1701, classroom(1701, "approved", "{\"is_lecturer\": true}", ""));
        // Two channels and two lectures are answered; the empty liverooms list leaves that tab
        // without cards.
        app.server.put("/v1/classroom/1701/card/list", "{\"channels\": [{\"id\": 31, \"name\": \"系列甲\"}, {\"id\": 32, \"name\": \"系列乙\"}],"
                + " \"lectures\": [{\"id\": 41, \"name\": \"课程甲\"}, {\"id\": 42, \"name\": \"课程乙\"}], \"liverooms\": []}");
        // 互动 → 名片 opens the card management with one tab per card type.
        room.findViewById(R.id.teacherInteract).performClick();
        app.runUntil(() -> false, 300);
        // Row 3 of the interact panel opens the card screen.
        row(list(room.getWindow().getDecorView(), BaseActionAdapter.class), 3, 0).performClick();
        Activity cards = app.runUntil(() -> app.current() instanceof CardActivity, 5000);
        app.runUntil(() -> false, 500);
        String screen = RunningApp.screen(cards);
        // Each channel card shows its name, its price label and a push button before the next
        // channel's name.
        assertTrue(screen, screen.contains("系列甲, 免费, 推送, 系列乙"));
        // Each lecture card shows its name, its start time formatted from start_timestamp, and a
        // push button.
        assertTrue(screen, screen.contains("课程甲, 1970-01-01 00:00, 推送, 课程乙"));

        RecyclerView lectures = list(cards.getWindow().getDecorView(), LectureCardAdapter.class);
        // Row 1 is lecture 42, so its push sends type lecture with lecture_id 42, and the card
        // screen then finishes.
        row(lectures, 1, R.id.action).performClick();
        app.runUntil(() -> cards.isFinishing(), 5000);
        ApiServer.Recorded push = app.sent("/v1/classroom/1701/card/send").get(0);
        assertEquals("lecture", push.fields.get("type").getAsString());
        assertEquals("42", push.fields.get("lecture_id").getAsString());
        assertTrue(cards.isFinishing());
    }

    @Test
    public void theRoomManagerPushesAFinishedLectureToFollowers() throws Exception {
        RunningApp app = RunningApp.start();
        ClassroomActivity room = openClassroom(app, "13511200000", 2001, classroom(2001, "closed", "{\"is_manager\": true}", ""));
        // push_time 2 is the count the title shows as remaining.
        app.server.put("/v1/lecture/2001/check_push", "{\"can_push\": true, \"msg\": \"将通知所有粉丝\", \"push_time\": 2}");
        room.findViewById(R.id.tv_push_lecture).performClick();
        awaitDialog(app);
        // The dialog shows the title with the count, the server's message, a cancel button and a
        // push button.
        assertEquals(List.of("推送通知（剩余2次）", "将通知所有粉丝", "取消", "推送"), dialogTexts());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> "推送成功".equals(RunningApp.lastToast()), 5000);
        // Exactly one push request is sent after confirming.
        assertEquals(1, app.sent("/v1/lecture/2001/push").size());
    }

    @Test
    public void whenTheServerRefusesThePushOnlyItsReasonIsShown() throws Exception {
        RunningApp app = RunningApp.start();
        ClassroomActivity room = openClassroom(app, "13511200001", 2002, classroom(2002, "closed", "{\"is_manager\": true}", ""));
        // With can_push false, only the server's msg and a close button are shown.
        app.server.put("/v1/lecture/2002/check_push", "{\"can_push\": false, \"msg\": \"今日推送次数已用完\"}");
        room.findViewById(R.id.tv_push_lecture).performClick();
        awaitDialog(app);
        assertEquals(List.of("今日推送次数已用完", "关闭"), dialogTexts());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> false, 500);
        // Closing the refusal dialog sends no push request.
        assertTrue(app.sent("/v1/lecture/2002/push").isEmpty());
    }

    @Test
    public void theManagerPacksTheVoicesOfAFinishedLectureIntoOneAudio() throws Exception {
        RunningApp app = RunningApp.start();
        // The share info is passed through extra, so packing has a title and link to share.
        ClassroomActivity room = openClassroom(app, "13511210000", 2101, classroom(2101, "closed", "{\"is_manager\": true}",
                ", \"share_info\": {\"share_title\": \"分享标题\", \"share_url\": \"https://share.example/2101\"}"));
        room.findViewById(R.id.tv_compound).performClick();
        Activity pack = app.runUntil(() -> app.current() instanceof PackAudioActivity, 5000);
        // The pack screen shows the lecture name and the live room name.
        assertTrue(RunningApp.screen(pack), RunningApp.screen(pack).contains("课程2101, 直播间"));
        // Still packing: the share stays off.
        pack.findViewById(R.id.tv_pack).performClick();
        app.runUntil(() -> !app.sent("/v1/lecture/api_pack_audio_async").isEmpty(), 5000);
        app.runUntil(() -> false, 300);
        // The regex replaces the whole query with the digits after lecture_id=, which gives the
        // lecture id that was sent.
        assertEquals("2101", app.sent("/v1/lecture/api_pack_audio_async").get(0).query.replaceAll(".*lecture_id=(\\d+).*", "$1"));
        assertEquals(pack.getString(R.string.classroom_pack_audio_running), ((TextView) pack.findViewById(R.id.tv_pack_status)).getText().toString());
        assertFalse(pack.findViewById(R.id.tv_share).isEnabled());
        // Packed: the file's address comes back and the lecture can be shared with it.
        app.server.put("/v1/lecture/api_pack_audio_async", "{\"audio_url\": \"https://cdn.example/2101.mp3\"}");
        pack.findViewById(R.id.tv_pack).performClick();
        app.runUntil(() -> pack.findViewById(R.id.tv_share).isEnabled(), 5000);
        // Sharing turns on together with the done status.
        assertEquals(pack.getString(R.string.classroom_pack_audio_done), ((TextView) pack.findViewById(R.id.tv_pack_status)).getText().toString());
    }

    @Test
    public void aStudentJumpsToAnotherLectureOfTheSameChannel() throws Exception {
        RunningApp app = RunningApp.start();
        // The third lecture has no lecture_mode, which makes it the case that cannot be opened.
        app.server.put("/v1/channel/9/lecture_list", "{\"lectures\": [{\"id\": 2301, \"name\": \"第一讲\", \"lecture_mode\": \"default\"},"
                + " {\"id\": 2302, \"name\": \"第二讲\", \"lecture_mode\": \"audio\"}, {\"id\": 2303, \"name\": \"第三讲\"}]}");
        // Without a channel in the classroom info, the lecture list button has no channel to list.
        ClassroomActivity room = openClassroom(app, "13511230000", 2301, classroom(2301, "approved", "{}", ", \"channel\": {\"id\": 9, \"name\": \"系列\"}"));
        room.findViewById(R.id.studentLectureList).performClick();
        app.runUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog, 5000);
        app.runUntil(() -> false, 300);
        // The header counts the 3 lectures from the channel list, followed by their names and a
        // close button.
        assertEquals(List.of("共3节课", "第一讲", "第二讲", "第三讲", "关闭"), dialogTexts());
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView lectures = list(sheet.getWindow().getDecorView(), LectureListAdapter.class);
        // A lecture without a mode can't be opened: a warning, and the list stays.
        row(lectures, 2, 0).performClick();
        assertEquals("数据出错(lecture_mode为空)", RunningApp.lastToast());
        assertTrue(sheet.isShowing());
        // A recorded lecture opens on its own page.
        row(lectures, 1, 0).performClick();
        Activity record = app.runUntil(() -> app.current() instanceof RecordLectureDetailActivity, 5000);
        assertEquals(2302, record.getIntent().getIntExtra("lecture_id", 0));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void anEmptyChannelListOnlyWarns() throws Exception {
        RunningApp app = RunningApp.start();
        ClassroomActivity room = openClassroom(app, "13511230001", 2311, classroom(2311, "approved", "{}", ", \"channel\": {\"id\": 10, \"name\": \"系列\"}"));
        room.findViewById(R.id.studentLectureList).performClick();
        // Lecture 2311 belongs to channel 10, which has no registered lecture list, so only the
        // warning toast appears.
        app.runUntil(() -> "课程列表为空".equals(RunningApp.lastToast()), 5000);
        assertEquals("课程列表为空", RunningApp.lastToast());
        // Either no sheet was opened at all, or the latest dialog is some other kind.
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
    }

    @Test
    public void aStudentReadsTheLecturesNotesAndWritesOne() throws Exception {
        RunningApp app = RunningApp.start();
        // Two notes by other students; has_more 0 means the list ends there.
        app.server.put("/v1/liveclass/note/lecture/1901/note_list", "{\"has_more\": 0, \"total\": 2, \"note_list\": ["
                + "{\"note_id\": 1, \"note_content\": \"第一条笔记\", \"msg_type\": \"\", \"account\": {\"id\": 8, \"nickname\": \"同学甲\"}},"
                + " {\"note_id\": 2, \"note_content\": \"第二条笔记\", \"msg_type\": \"\", \"account\": {\"id\": 9, \"nickname\": \"同学乙\"}}]}");
        ClassroomActivity room = openClassroom(app, "13511190000", 1901, classroom(1901, "approved", "{}", ""));
        room.findViewById(R.id.iv_student_note).performClick();
        Activity notes = app.runUntil(() -> app.current() instanceof NoteListActivity, 5000);
        app.runUntil(() -> false, 500);
        String screen = RunningApp.screen(notes);
        // The note screen shows the total count, its two tabs, and each note's author, text and
        // actions.
        assertTrue(screen, screen.contains("2 篇笔记, 本课笔记, 我的笔记, 同学甲, 第一条笔记, 分享, 摘抄, 同学乙, 第二条笔记"));
        // Excerpting another student's note.
        row(list(notes.getWindow().getDecorView(), NoteListAdapter.class), 1, R.id.tv_send_or_excerpt).performClick();
        app.runUntil(() -> "笔记摘抄成功".equals(RunningApp.lastToast()), 5000);
        assertEquals(1, app.sent("/v1/liveclass/note/2/excerpt").size());

        // The input hint opens the editor with its text field and save button.
        notes.findViewById(R.id.tv_input_tips).performClick();
        app.runUntil(() -> false, 500);
        EditText input = notes.findViewById(R.id.et_note_content);
        View save = notes.findViewById(R.id.save);
        // A note of blanks can't be saved.
        input.setText("   ");
        assertFalse(save.isEnabled());
        input.setText("三个重点");
        save.performClick();
        app.runUntil(() -> !app.sent("/v1/liveclass/notes").isEmpty(), 5000);
        ApiServer.Recorded note = app.sent("/v1/liveclass/notes").get(0);
        assertEquals("三个重点", note.fields.get("note_content").getAsString());
        // The note is sent with its text and the classroom's lecture id.
        assertEquals(1901, note.fields.get("lecture_id").getAsInt());
    }

    /** A file host (the CDN the class's attachments live on) serving one text file. */
    private static HttpServer fileHost(String text) throws Exception {
        // Port 0 on loopback picks a free port, so several tests can each start a host without
        // clashing.
        HttpServer cdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cdn.createContext("/", exchange -> {
            // The length sent is in UTF-8 bytes, not characters: "第一章 讲义" is five CJK characters
            // of 3 bytes each plus a space, 16 bytes.
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // The exchange is closed after writing, which ends the response.
            exchange.close();
        });
        cdn.start();
        return cdn;
    }

    @Test
    public void aStudentOpensTheImageFileVideoAndWebVideoOfAClass() throws Exception {
        RunningApp app = RunningApp.start();
        HttpServer cdn = fileHost("第一章 讲义");
        String cdnUrl = "http://127.0.0.1:" + cdn.getAddress().getPort();
        // Storage permissions are granted, so the document can be written to the download folder.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        String teacher = ", \"account\": {\"id\": 5, \"nickname\": \"老师\"}";
        // Message n sits at row n: the tests below use rows 1 to 5 for the messages with ids 1 to
        // 5.
        app.server.put("/v1/classroom/2201/message/list", "{\"messages\": ["
                + "{\"id\": 1, \"type\": \"image\", \"content\": \"https://cdn.example/a.png-picmsg420\"" + teacher + "},"
                + " {\"id\": 2, \"type\": \"doc\", \"meta\": {\"doc_url\": \"" + cdnUrl + "/1.txt\", \"doc_name\": \"讲义2201.txt\", \"doc_ext\": \"txt\"}" + teacher + "},"
                + " {\"id\": 3, \"type\": \"video\", \"meta\": {\"video_url\": \"https://cdn.example/v.mp4\", \"thumb_url\": \"https://cdn.example/v.png\"}" + teacher + "},"
                + " {\"id\": 4, \"type\": \"iframe\", \"meta\": {\"src\": \"https://video.example/play/4\"}" + teacher + "},"
                + " {\"id\": 5, \"type\": \"iframe\", \"meta\": {\"src\": \"\"}" + teacher + "}]}");
        ClassroomActivity room = openClassroom(app, "13511220000", 2201, classroom(2201, "approved", "{}", ""));
        RecyclerView messages = room.findViewById(R.id.message_layout);

        // An image opens the picture viewer on the full-size picture.
        row(messages, 1, R.id.msg_image_image).performClick();
        Intent viewer = shadowOf(app.app).getNextStartedActivity();
        // The viewer gets the image URL without the -picmsg420 suffix the message carries.
        assertEquals("https://cdn.example/a.png", viewer.getDataString());

        // A text document is fetched from its host, kept in the download folder and shown in place.
        row(messages, 2, R.id.msg_file_layout).performClick();
        Activity file = app.runUntil(() -> app.current() instanceof FilePreviewActivity, 5000);
        // Waits up to 10 s until the preview either finishes or shows the file's text.
        app.runUntil(() -> file.isFinishing() || "第一章 讲义".contentEquals(((TextView) file.findViewById(R.id.tv_content)).getText()), 10000);
        // The file is kept under the download folder, in a folder named after the package, under
        // the message's doc_name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/com.calvonia/讲义2201.txt");
        assertEquals("第一章 讲义", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The preview activity must still be open, which rules out the finished case of the wait
        // above.
        assertFalse(file.isFinishing());
        assertEquals("第一章 讲义", ((TextView) file.findViewById(R.id.tv_content)).getText().toString());
        file.finish();
        // The host is stopped here; the later rows do not download from it.
        cdn.stop(0);

        row(messages, 3, R.id.msg_video_cover).performClick();
        Activity video = app.runUntil(() -> app.current() instanceof VideoPlayerActivity, 5000);
        // The video message opens the player with its video_url.
        assertEquals("https://cdn.example/v.mp4", video.getIntent().getStringExtra("url"));
        video.finish();

        row(messages, 4, R.id.msg_iframe_background).performClick();
        Activity web = app.runUntil(() -> app.current() instanceof PlayInX5WebActivity, 5000);
        // The first web message opens the web player at its src.
        assertEquals("https://video.example/play/4", web.getIntent().getStringExtra(BaseX5WebActivity.EXTRA_URL));
        web.finish();

        // A web video without an address only warns.
        row(messages, 5, R.id.msg_iframe_background).performClick();
        assertEquals("视频链接为空", RunningApp.lastToast());
        assertTrue(app.runUntil(() -> false, 300) instanceof ClassroomActivity);
    }

    @Test
    public void aStudentLeavesAClassroomWhoseLectureHasNoImageMode() throws Exception {
        RunningApp app = RunningApp.start();
        ClassroomActivity room = openClassroom(app, "13511230000", 2301, classroom(2301, "approved", "{}", ""));
        // Back is pressed straight on the classroom, which must finish it.
        room.onBackPressed();
        assertTrue(room.isFinishing());
        // Destroying it must succeed as well, with no error in the classroom's teardown.
        app.destroy(room);
        assertTrue(room.isDestroyed());
    }

    /** A lecture's page data as the server sends it for /v1/lecture/{id}/info. */
    private static String lecture(int id, String mode, String type, String role, String extra) {
        // money 990 is shown as ¥9.9, a hundredth of the value. status closed marks a lecture that
        // has ended.
        return "{\"lecture\": {\"id\": " + id + ", \"name\": \"课程" + id + "\", \"status\": \"closed\", \"start_timestamp\": 1,"
                + " \"lecture_mode\": \"" + mode + "\", \"lecture_type\": \"" + type + "\", \"money\": 990}, \"role\": " + role + ","
                + " \"liveroom\": {\"id\": 77, \"name\": \"直播间\"}, \"stats\": {}, \"share_info\": {\"share_url\": \"https://share.example/" + id + "\"}" + extra + "}";
    }

    /** Opens a link of the app's own scheme as the browser or another app hands it to the program. */
    private static Activity openLink(RunningApp app, String link) {
        // The link goes to SplashActivity as an ACTION_VIEW intent, the way an outside app would
        // send it.
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app.app, SplashActivity.class));
        // Waits up to 8 s for either kind of lecture page, since the page opened depends on the
        // lecture's mode.
        return app.runUntil(() -> app.current() instanceof RecordLectureDetailActivity || app.current() instanceof LectureDetailActivity, 8000);
    }

    @Test
    public void aBuyerOpensARecordedAudioLectureFromALinkAndTheBackgroundPlayerGetsItsAudio() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511280000");
        String info = lecture(2801, "audio", "pay_lecture", "{}", ", \"channel\": {\"id\": 28, \"name\": \"系列\"},"
                + " \"lecture_access\": {\"granted\": true}, \"channel_access\": {\"granted\": true},"
                + " \"audio_info\": {\"audio_url\": \"https://cdn.example/2801.mp3\", \"audio_status\": \"normal\", \"audio_length\": 95}");
        app.server.put("/v1/lecture/2801/info", info);
        // The same JSON answers both the lecture info and the classroom info.
        app.server.put("/v1/classroom/2801/info", info);
        app.server.put("/v1/channel/28/lecture_list", "{\"lectures\": [{\"id\": 2801, \"name\": \"第一讲\", \"lecture_mode\": \"audio\"},"
                + " {\"id\": 2802, \"name\": \"第二讲\", \"lecture_mode\": \"audio\"}]}");
        Activity page = openLink(app, "calvonia://record?lecture_id=2801");
        app.runUntil(() -> false, 500);
        // The recorded-lecture page shows its tools, down to the play list and the speed control.
        assertTrue(RunningApp.screen(page).contains("简介, 收藏, 下载, 心得, 笔记, 播放列表, 倍速"));
        assertEquals(2801, BgPlayerHelper.getInstance().getCurrentLectureId());
        // The background player takes this lecture's audio URL as soon as the page opens.
        assertEquals("https://cdn.example/2801.mp3", BgPlayerHelper.getInstance().getCurrentModel().getAudio().getUrl());
        // The play list holds the channel's lectures.
        page.findViewById(R.id.tv_lectures_list).performClick();
        app.runUntil(() -> false, 500);
        // The play list counts the channel's two lectures and lists them by name.
        assertEquals(List.of("播放列表（2）", "第一讲", "第二讲", "关闭"), dialogTexts());
    }

    @Test
    public void aPaidLectureNotBoughtOffersThePurchaseAndGivesThePlayerNothing() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511280001");
        // lecture_access granted false makes the lecture unbought.
        String info = lecture(2811, "audio", "pay_lecture", "{}", ", \"lecture_access\": {\"granted\": false}");
        app.server.put("/v1/lecture/2811/info", info);
        app.server.put("/v1/classroom/2811/info", info);
        Activity page = openLink(app, "calvonia://record?lecture_id=2811");
        app.runUntil(() -> false, 500);
        // The page ends in the buy button with the price, 990 shown as ¥9.9.
        assertTrue(RunningApp.screen(page), RunningApp.screen(page).endsWith("购买课程  ¥9.9]"));
        // The background player must not hold the unbought lecture.
        assertFalse(2811 == BgPlayerHelper.getInstance().getCurrentLectureId());
    }

    @Test
    public void aListenerReadsTheDiscussionsOfARecordedLectureAndPostsOne() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511290000");
        String info = lecture(2901, "audio", "open_lecture", "{}", ", \"lecture_access\": {\"granted\": true},"
                + " \"audio_info\": {\"audio_url\": \"https://cdn.example/2901.mp3\", \"audio_status\": \"normal\", \"audio_length\": 60}");
        app.server.put("/v1/lecture/2901/info", info);
        app.server.put("/v1/classroom/2901/info", info);
        // Two discussions, none of them the user's own; has_more false means no second page is
        // loaded.
        app.server.put("/v1/lecture/2901/filtered_discuss/list", "{\"total_count\": 2, \"has_more\": false, \"my_discusses\": [], \"discusses\": ["
                + "{\"id\": 1, \"content\": \"讲得清楚\", \"account\": {\"id\": 8, \"nickname\": \"同学甲\"}},"
                + " {\"id\": 2, \"content\": \"受益匪浅\", \"account\": {\"id\": 9, \"nickname\": \"同学乙\"}}]}");
        Activity page = openLink(app, "calvonia://record?lecture_id=2901");
        app.runUntil(() -> false, 500);
        page.findViewById(R.id.tv_lecture_note).performClick();
        app.runUntil(() -> !app.sent("/v1/lecture/2901/filtered_discuss/list").isEmpty(), 5000);
        app.runUntil(() -> false, 500);
        // Each discussion contributes author, time, text, a count of 0 and a share button; the
        // header and count come before them.
        assertEquals(List.of("精选心得", "(2)", "关闭", "精选心得", "(2)", "同学甲", "01-01 00:00", "讲得清楚", "0", "分享",
                "同学乙", "01-01 00:00", "受益匪浅", "0", "分享", "心得"), dialogTexts());

        // Writing one: blanks can't be saved; a text is sent to the lecture's discussion.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_add_discuss).performClick();
        app.runUntil(() -> false, 500);
        // The input and save button are looked up on the page, not in the dialog.
        EditText input = page.findViewById(R.id.et_note_content);
        View save = page.findViewById(R.id.save);
        // Blanks only leave save disabled.
        input.setText("  ");
        assertFalse(save.isEnabled());
        input.setText("第三讲的例子很好");
        save.performClick();
        app.runUntil(() -> "心得保存成功".equals(RunningApp.lastToast()), 5000);
        assertEquals("第三讲的例子很好", app.sent("/v1/classroom/2901/discuss/send").get(0).fields.get("content").getAsString());
        // The list is asked for again, with the new discussion in it.
        app.runUntil(() -> app.sent("/v1/lecture/2901/filtered_discuss/list").size() >= 2, 5000);
        assertEquals(2, app.sent("/v1/lecture/2901/filtered_discuss/list").size());
    }

    @Test
    public void theManagerTopsOneDiscussionAndHidesAnother() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511290001");
        // is_manager true gives the user the manage actions on discussions.
        app.server.put("/v1/lecture/2911/info", lecture(2911, "default", "open_lecture", "{\"is_manager\": true}", ""));
        app.server.put("/v1/lecture/2911/filtered_discuss/list", "{\"total_count\": 2, \"has_more\": false, \"my_discusses\": [], \"discusses\": ["
                + "{\"id\": 7, \"content\": \"讲得清楚\", \"account\": {\"id\": 8, \"nickname\": \"同学甲\"}},"
                + " {\"id\": 8, \"content\": \"广告\", \"account\": {\"id\": 9, \"nickname\": \"同学乙\"}}]}");
        Activity page = openLink(app, "calvonia://lecture?lecture_id=2911");
        app.runUntil(() -> false, 500);
        page.findViewById(R.id.tv_lecture_note).performClick();
        app.runUntil(() -> false, 500);
        Dialog discussions = ShadowDialog.getLatestDialog();
        // Each action goes to that discussion of this lecture.
        row(list(discussions.getWindow().getDecorView(), com.calvonia.lecture.adapter.DiscussAdapter.class), 0, 0).performClick();
        app.runUntil(() -> false, 300);
        Dialog actions = ShadowDialog.getLatestDialog();
        actions.findViewById(R.id.tv_top).performClick();
        app.runUntil(() -> !app.sent("/v1/lecture/2911/discuss/7/manage").isEmpty(), 5000);
        // Topping sends action top to that discussion's manage path.
        assertEquals("top", app.sent("/v1/lecture/2911/discuss/7/manage").get(0).fields.get("action").getAsString());
        // Row 1 is discussion 8; the same sheet is expected to serve its actions as well.
        row(list(discussions.getWindow().getDecorView(), com.calvonia.lecture.adapter.DiscussAdapter.class), 1, 0).performClick();
        app.runUntil(() -> false, 300);
        actions.findViewById(R.id.tv_cancel_filter).performClick();
        app.runUntil(() -> !app.sent("/v1/lecture/2911/discuss/8/manage").isEmpty(), 5000);
        // Hiding sends action cancel_filtered for discussion 8.
        assertEquals("cancel_filtered", app.sent("/v1/lecture/2911/discuss/8/manage").get(0).fields.get("action").getAsString());
        app.runUntil(() -> false, 300);
        // The hidden discussion leaves the list, so one row is left.
        assertEquals(1, list(discussions.getWindow().getDecorView(), com.calvonia.lecture.adapter.DiscussAdapter.class).getAdapter().getItemCount());
    }

    @Test
    public void theManagerFavouritesALectureAndOpensItsEditorFromTheManagementMenu() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511300000");
        app.server.put("/v1/lecture/3001/info", lecture(3001, "default", "open_lecture", "{\"is_manager\": true}", ""));
        Activity page = openLink(app, "calvonia://lecture?lecture_id=3001");
        app.runUntil(() -> false, 500);
        page.findViewById(R.id.tv_lecture_collect).performClick();
        app.runUntil(() -> "收藏成功".equals(RunningApp.lastToast()), 5000);
        // The favourite request names the kind of item and the lecture's id.
        ApiServer.Recorded favourite = app.sent("/v1/favourite/add").get(0);
        assertEquals("lecture", favourite.fields.get("type").getAsString());
        assertEquals("3001", favourite.fields.get("lecture_id").getAsString());

        page.findViewById(R.id.fab_menu).performClick();
        app.runUntil(() -> false, 500);
        // The management menu lists its items in this order, starting with the close button.
        assertEquals(List.of("关闭", "课程管理", "编辑课程", "嘉宾管理", "专注沉浸式学习", "切换管理模式", "返回", "数据分析", "推送课程", "邀请卡"), dialogTexts());
        // Row 0 of the panel opens the lecture editor, a web page whose URL ends in this lecture's
        // edit path.
        row(list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DetailPanelAdapter.class), 0, 0).performClick();
        Activity editor = app.runUntil(() -> app.current() instanceof BaseX5WebActivity, 5000);
        assertTrue(editor.getIntent().getStringExtra(BaseX5WebActivity.EXTRA_URL).endsWith("/lecture/3001/edit"));
    }

    @Test
    public void aListenerGetsNoManagementMenu() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511300001");
        app.server.put("/v1/lecture/3011/info", lecture(3011, "default", "open_lecture", "{}", ""));
        Activity page = openLink(app, "calvonia://lecture?lecture_id=3011");
        app.runUntil(() -> false, 500);
        assertTrue(RunningApp.screen(page).contains("课程3011"));
        // A plain listener gets no management menu button at all.
        assertEquals(View.GONE, page.findViewById(R.id.fab_menu).getVisibility());
    }

    @Test
    public void aLectureFavouritedAfterAnotherWasOpenedFlipsItsButtonBothWays() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511300003");
        app.server.put("/v1/lecture/3031/info", lecture(3031, "default", "open_lecture", "{}", ""));
        app.server.put("/v1/lecture/3032/info", lecture(3032, "default", "open_lecture", "{}", ""));
        Activity page = openLink(app, "calvonia://lecture?lecture_id=3031");
        app.runUntil(() -> false, 500);
        // Another lecture is looked at and left, so it is that one the background player holds.
        LectureDetailActivity.start(page, 3032);
        Activity other = app.runUntil(() -> app.current() instanceof LectureDetailActivity && app.current() != page, 5000);
        app.runUntil(() -> false, 500);
        other.finish();
        app.runUntil(() -> app.current() == page, 5000);
        TextView collect = page.findViewById(R.id.tv_lecture_collect);
        // The button starts as not favourited.
        assertEquals("收藏", collect.getText().toString());
        collect.performClick();
        app.runUntil(() -> "已收藏".contentEquals(collect.getText()), 5000);
        assertEquals("已收藏", collect.getText().toString());
        // The favourite goes to the lecture on the page, 3031, not to the one the player holds.
        assertEquals("3031", app.sent("/v1/favourite/add").get(0).fields.get("lecture_id").getAsString());
        collect.performClick();
        app.runUntil(() -> "收藏".contentEquals(collect.getText()), 5000);
        assertEquals("收藏", collect.getText().toString());
        // A second tap deletes the favourite, again for 3031.
        assertEquals("3031", app.sent("/v1/favourite/delete").get(0).fields.get("lecture_id").getAsString());
    }

    @Test
    public void theManagerOpensTheMenuOfALectureThatHasNoLiveRoom() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511300004");
        // This info has no liveroom key; the menu must still open.
        app.server.put("/v1/lecture/3041/info", "{\"lecture\": {\"id\": 3041, \"name\": \"课程3041\", \"status\": \"closed\", \"start_timestamp\": 1,"
                + " \"lecture_mode\": \"default\", \"lecture_type\": \"open_lecture\", \"money\": 990}, \"role\": {\"is_manager\": true},"
                + " \"stats\": {}, \"share_info\": {\"share_url\": \"https://share.example/3041\"}}");
        Activity page = openLink(app, "calvonia://lecture?lecture_id=3041");
        // The page is ready once its name shows.
        app.runUntil(() -> RunningApp.screen(page).contains("课程3041"), 5000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab_menu).getVisibility());
        page.findViewById(R.id.fab_menu).performClick();
        app.runUntil(() -> false, 500);
        assertEquals(List.of("关闭", "课程管理", "编辑课程", "嘉宾管理", "专注沉浸式学习", "切换管理模式", "返回", "数据分析", "推送课程", "邀请卡"), dialogTexts());
    }

    @Test
    public void aListenerAsksAQuestionFromTheLecturesShareMenu() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511300002");
        String info = lecture(3021, "audio", "open_lecture", "{}", ", \"lecture_access\": {\"granted\": true}");
        app.server.put("/v1/lecture/3021/info", info);
        app.server.put("/v1/classroom/3021/info", info);
        Activity page = openLink(app, "calvonia://record?lecture_id=3021");
        app.runUntil(() -> false, 500);
        // Share is chosen from the options menu, which opens the share sheet.
        shadowOf(page).clickMenuItem(R.id.share);
        app.runUntil(() -> false, 300);
        // The search finds the "咨询" label. The loop climbs to the row that is a direct child of
        // the RecyclerView, because the row is what gets clicked.
        View item = RunningApp.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "咨询"::equals);
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        Dialog consult = awaitDialog(app);
        // An empty question is refused in the dialog; a typed one is sent about the lecture.
        consult.findViewById(R.id.dialogPositive).performClick();
        assertEquals(app.app.getString(R.string.text_cannot_be_empty), ((TextView) consult.findViewById(R.id.dialogWarning)).getText().toString());
        ((EditText) consult.findViewById(R.id.dialogInput)).setText("有讲义吗");
        consult.findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> !consult.isShowing(), 5000);
        // The question goes to the consult path with the lecture id, typed as lecture.
        ApiServer.Recorded question = app.sent("/v1/messages/consult/3021").get(0);
        assertEquals("有讲义吗", question.fields.get("content").getAsString());
        assertEquals("lecture", question.fields.get("type").getAsString());
        assertEquals(app.app.getString(R.string.submit_success), RunningApp.lastToast());
    }

    /**
     * A live video lecture that started a minute ago, for the lecture page and the classroom; the
     * live room is on the server's list of rooms that may go live at any hour.
     */
    private static void liveVideo(RunningApp app, int id, String role, String messages) {
        // start_timestamp is in seconds and class_close_timestamp in milliseconds: the lecture
        // started 60 s ago and closes an hour ahead, (now + 3600) × 1000.
        long now = System.currentTimeMillis() / 1000;
        String lecture = "{\"id\": " + id + ", \"name\": \"直播课" + id + "\", \"status\": \"approved\", \"start_timestamp\": " + (now - 60) + ","
                + " \"lecture_mode\": \"live_v\", \"lecture_type\": \"open_lecture\","
                + " \"remark\": {\"stream_id\": \"stream" + id + "\", \"class_close_timestamp\": " + (now + 3600) * 1000 + "}}";
        String common = "\"lecture\": " + lecture + ", \"role\": " + role + ", \"liveroom\": {\"id\": 77, \"name\": \"直播间\"},"
                + " \"lecture_access\": {\"granted\": true, \"subscribed\": true}";
        // The lecture info and the classroom info share the lecture, role, live room and access
        // parts.
        app.server.put("/v1/lecture/" + id + "/info", "{" + common + "}");
        app.server.put("/v1/classroom/" + id + "/info", "{" + common + ", \"options\": {\"can_discuss\": true, \"can_reward\": true},"
                + " \"stats\": {\"popular\": 12}, \"ts\": " + now + ", \"share_info\": {\"share_url\": \"https://share.example/" + id + "\"}}");
        app.server.put("/v1/classroom/" + id + "/message_and_discuss/list", "{\"messages\": [" + messages + "]}");
        app.server.put("/v1/classroom/" + id + "/recommend_content/list", "{\"recommend_objs\": [], \"total\": 0}");
        // A user sign is answered for the lecture.
        app.server.put("/tic/auth/get_user_sign", "{\"sign\": \"sig" + id + "\"}");
        // Room 77 is on the white list, so starting a live is not limited by the hours.
        app.server.put("/v1/query_settings", "{\"white_liveroom_ids\": [77]}");
    }

    /** A lecturer's text message; one sent over 300 s after the one before shows its time, so three such rows outgrow the message sheet. */
    private static String teacherMessage(int id, int timestamp, String text) {
        // The timestamp is in seconds; with 1000, 1060 and 1500, only the gap of 440 s is over
        // 300, so only the third message shows its time. The first one in the sheet also shows its
        // time.
        return "{\"id\": " + id + ", \"timestamp\": " + timestamp + ", \"type\": \"text\", \"from\": \"message\", \"content\": \"" + text + "\","
                + " \"account\": {\"id\": 5, \"nickname\": \"老师\"}}";
    }

    /** The open teacher message sheet. */
    private static RecyclerView teacherSheet() {
        // The teacher message sheet is the list in the latest dialog with a ClassroomAdapter.
        return list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ClassroomAdapter.class);
    }

    /** The first row a list shows whole. */
    private static View topRow(RecyclerView list) {
        // The first fully shown row is asked for; with none, the position is -1 and
        // findViewByPosition gives null.
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        return rows.findViewByPosition(rows.findFirstCompletelyVisibleItemPosition());
    }

    /** The texts a view shows. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        RunningApp.collect(view, texts);
        return texts;
    }

    /** Opens the lecture's page from its link and enters it with the page's own button. */
    private static Activity enterLive(RunningApp app, int id, Class<? extends Activity> screen) {
        // The permissions a live needs are granted up front, so no permission prompt stops the way
        // in.
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity page = openLink(app, "calvonia://lecture?lecture_id=" + id);
        // Waits until the page shows its enter button, whose text is checked here.
        app.runUntil(() -> RunningApp.screen(page).contains("进入课堂"), 5000);
        page.findViewById(R.id.ll_single_button).performClick();
        Activity live = app.runUntil(() -> screen.isInstance(app.current()), 5000);
        // The message and discussion list request shows the live screen has loaded; 500 ms more
        // let its rows be drawn.
        app.runUntil(() -> !app.sent("/v1/classroom/" + id + "/message_and_discuss/list").isEmpty(), 5000);
        app.runUntil(() -> false, 500);
        return live;
    }

    @Test
    public void theLecturerStartsTheLiveFromTheLecturePageAndTheAppTriesTheTrtcRoomOfTheLecturesStream() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511240000");
        liveVideo(app, 2401, "{\"is_lecturer\": true}", "");
        app.server.put("/tic/live/get_stream_state", "{\"stream_state\": \"inactive\"}");
        Activity live = enterLive(app, 2401, LiveLectureActivity.class);
        // Before the start, the lecturer sees the prompt that the live time has come.
        assertTrue(RunningApp.screen(live), RunningApp.screen(live).contains("直播时间到了, 马上直播"));
        live.findViewById(R.id.bt_start).performClick();
        // A three second countdown, then the stream's state is checked and the room entered.
        app.runUntil(() -> !app.sent("/tic/live/get_stream_state").isEmpty(), 8000);
        // The check names the lecture's stream, stream2401.
        assertTrue(app.sent("/tic/live/get_stream_state").get(0).query.contains("stream_id=stream2401"));
        app.runUntil(() -> false, 500);
        // No TRTC server here: entering the room fails, so the live never counts as started.
        assertFalse(LivePushManager.INSTANCE.isInRoom());
    }

    @Test
    public void outsideTheHoursTheServerAllowsTheLiveDoesNotStart() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511240001");
        liveVideo(app, 2411, "{\"is_lecturer\": true}", "");
        // Both workday and weekend allow the hours from 0 to 0, so no time is allowed, and room 77
        // is not on the white list in this answer.
        app.server.put("/v1/query_settings", "{\"workday\": {\"start_time\": 0, \"end_time\": 0, \"toast\": \"现在不能开播\"},"
                + " \"weekend\": {\"start_time\": 0, \"end_time\": 0, \"toast\": \"现在不能开播\"}}");
        Activity live = enterLive(app, 2411, LiveLectureActivity.class);
        live.findViewById(R.id.bt_start).performClick();
        app.runUntil(() -> "现在不能开播".equals(RunningApp.lastToast()), 5000);
        // The refusal shows both as a toast and in the tip view.
        assertEquals("现在不能开播", ((TextView) live.findViewById(R.id.tv_tip)).getText().toString());
        // 4 s are longer than the three-second countdown, so the stream would have been checked by
        // now if the live had started.
        app.runUntil(() -> false, 4000);
        assertTrue(app.sent("/tic/live/get_stream_state").isEmpty());
    }

    @Test
    public void aStudentWatchesALiveVideoLecture() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511250000");
        String teacher = ", \"account\": {\"id\": 5, \"nickname\": \"老师\"}";
        liveVideo(app, 2501, "{}", "{\"id\": 1, \"type\": \"text\", \"content\": \"大家好\"" + teacher + "},"
                + " {\"id\": 2, \"type\": \"text\", \"content\": \"今天讲第二章\"" + teacher + "}");
        // The play address is answered for the stream.
        app.server.put("/config/get_play_info", "{\"play_url\": \"https://live.example/stream2501.flv\"}");
        Activity live = enterLive(app, 2501, LiveLectureStudentActivity.class);
        // The student's screen shows the room name, the popularity count, a follow button, the two
        // teacher messages and the comment hint.
        assertTrue(RunningApp.screen(live), RunningApp.screen(live).contains("直播间, 0人气, 关注, 老师：大家好, 老师：今天讲第二章, 发表评论或提问"));
        // The stream of the lecture is asked for its play address.
        assertTrue(app.sent("/config/get_play_info").get(0).query.contains("lecture_id=2501&stream_id=stream2501"));
    }

    @Test
    public void aStudentCommentsDuringALiveVideoLecture() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511260000");
        liveVideo(app, 2601, "{}", "");
        Activity live = enterLive(app, 2601, LiveLectureStudentActivity.class);
        live.findViewById(R.id.tv_input).performClick();
        // Typed at once: with no keyboard here the popup takes itself for one whose keyboard was closed.
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edit_content);
        View send = ShadowDialog.getLatestDialog().findViewById(R.id.tv_send);
        // Nothing to send while the field is empty.
        assertFalse(send.isEnabled());
        input.setText("老师讲得好");
        send.performClick();
        // Sent: the field is emptied for the next comment.
        app.runUntil(() -> input.getText().length() == 0, 5000);
        assertEquals("老师讲得好", app.sent("/v1/classroom/2601/discuss/send").get(0).fields.get("content").getAsString());
        assertEquals("", input.getText().toString());
    }

    @Test
    public void theLecturerPostsIntoTheLiveVideosMessages() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511260001");
        // The list holds teacher messages at 1000, 1060 and 1500 seconds and a student's comment
        // after the first one.
        liveVideo(app, 2611, "{\"is_lecturer\": true}", teacherMessage(7001, 1000, "欢迎") + ", {\"id\": 2, \"type\": \"text\", \"from\": \"discuss\", \"content\": \"你好\","
                + " \"account\": {\"id\": 66, \"nickname\": \"同学\"}}, " + teacherMessage(7002, 1060, "第一题") + ", " + teacherMessage(7003, 1500, "第二题"));
        Activity live = enterLive(app, 2611, LiveLectureActivity.class);
        // The discussion list ends with the four rows in the order they came.
        assertTrue(RunningApp.screen(live), RunningApp.screen(live).endsWith("发表评论, 老师：欢迎, 同学：你好, 老师：第一题, 老师：第二题]"));
        // A tap on a comment opens its sheet (delete, block); the deletion reaches the backend.
        RecyclerView messages = live.findViewById(R.id.recycler_discuss);
        // Row 1 is the student's comment, the one with id 2.
        row(messages, 1, 0).performClick();
        app.runUntil(() -> false, 300);
        assertEquals(List.of("你好", "删除", "拉黑", "关闭"), dialogTexts());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        // The delete sheet asks for confirmation before deleting.
        awaitDialog(app).findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> !app.sent("/v1/classroom/2611/discuss/2/delete").isEmpty(), 5000);
        assertEquals(1, app.sent("/v1/classroom/2611/discuss/2/delete").size());
        // The teacher message sheet holds the teacher messages loaded on entry: its icon opens it at the latest,
        live.findViewById(R.id.iv_teacher_message).performClick();
        // Only teacher messages go into the sheet. It opens at the latest one, so the first
        // message has scrolled out of view, and the 440 s gap puts a time above the last one.
        app.runUntil(() -> dialogTexts().equals(List.of("老师", "第一题", "1970-01-01T00:25:00.000Z", "老师", "第二题")), 5000);
        assertEquals(List.of("老师", "第一题", "1970-01-01T00:25:00.000Z", "老师", "第二题"), dialogTexts());
        // The first fully shown row is the last message, with its time.
        assertEquals(List.of("1970-01-01T00:25:00.000Z", "老师", "第二题"), texts(topRow(teacherSheet())));
        // Row 0 is the first teacher message, which also shows its time.
        assertEquals(List.of("1970-01-01T00:16:40.000Z", "老师", "欢迎"), texts(row(teacherSheet(), 0, 0)));
        ShadowDialog.getLatestDialog().cancel();
        app.runUntil(() -> false, 500);
        // a tap on a teacher's message in the live list at that message.
        row(messages, 2, 0).performClick();
        app.runUntil(() -> false, 500);
        // Tapping a teacher message opens the sheet with that message as the top row.
        assertEquals(List.of("老师", "第一题"), texts(topRow(teacherSheet())));
        live.findViewById(R.id.tv_input).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edit_content);
        View send = ShadowDialog.getLatestDialog().findViewById(R.id.tv_send);
        assertFalse(send.isEnabled());
        input.setText("开始上课");
        send.performClick();
        app.runUntil(() -> input.getText().length() == 0, 5000);
        // The lecturer's text goes to the message path, not the discussion path.
        ApiServer.Recorded message = app.sent("/v1/classroom/2611/message/send").get(0);
        assertEquals("text", message.fields.get("type").getAsString());
        assertEquals("开始上课", message.fields.get("content").getAsString());
        // The message is sent with type text, its content and status send.
        assertEquals("send", message.fields.get("status").getAsString());
    }

    @Test
    public void theLecturerStartsACheckInAndTurnsCommentsOffFromTheLivePanels() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511270000");
        liveVideo(app, 2701, "{\"is_lecturer\": true}", "");
        // The answer to set_option reports both options as on.
        app.server.put("/v1/classroom/2701/set_option", "{\"options\": {\"can_discuss\": true, \"can_reward\": true}}");
        Activity live = enterLive(app, 2701, LiveLectureActivity.class);
        live.findViewById(R.id.iv_interact).performClick();
        app.runUntil(() -> false, 300);
        // The interact panel lists these six actions: row 0 coupons, row 1 check-in, row 4
        // promotion.
        assertEquals(List.of("优惠券", "签到", "红包", "图片", "推广", "材料库"), dialogTexts());
        // 签到, confirmed: the check-in is created at the server's time.
        row(list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LiveActionAdapter.class), 1, 0).performClick();
        awaitDialog(app).findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> !app.sent("/v1/classroom/2701/checkin/create").isEmpty(), 5000);
        // The check-in request carries a ts field.
        assertTrue(app.sent("/v1/classroom/2701/checkin/create").get(0).fields.has("ts"));

        // The settings panel sends only the switch that changed; the other keeps its saved state.
        live.findViewById(R.id.iv_more).performClick();
        app.runUntil(() -> false, 300);
        // The settings panel has two switches, discussion and reward.
        assertEquals(List.of("讨论", "打赏"), dialogTexts());
        ((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.settingSwitch_discuss)).setChecked(false);
        app.runUntil(() -> !app.sent("/v1/classroom/2701/set_option").isEmpty(), 5000);
        // Only can_discuss is sent; the reward switch is left out.
        assertEquals("{\"can_discuss\":false}", app.sent("/v1/classroom/2701/set_option").get(0).fields.get("options").toString());
        app.runUntil(() -> false, 300);
        // The reward switch stays on after the answer comes back.
        assertTrue(((CompoundButton) ShadowDialog.getLatestDialog().findViewById(R.id.settingSwitch_reward)).isChecked());
    }

    @Test
    public void theLiveVideosCardSheetAsksForTheNextPageAtTheServersOffset() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511170001");
        liveVideo(app, 1711, "{\"is_lecturer\": true}", "");
        // The first page says there is more, with the next offset at 2.
        app.server.put("/v1/classroom/1711/card/list", "{\"has_more\": true, \"next_offset\": 2,"
                + " \"channels\": [{\"id\": 31, \"name\": \"系列甲\", \"money\": 0}, {\"id\": 32, \"name\": \"系列乙\", \"money\": 0}]}");
        // The next page is registered under the path with its offset query, so only a request at
        // offset 2 gets channel 33.
        app.server.put("/v1/classroom/1711/card/list?offset=2", "{\"has_more\": false, \"next_offset\": 3, \"channels\": [{\"id\": 33, \"name\": \"系列丙\", \"money\": 0}]}");
        Activity live = enterLive(app, 1711, LiveLectureActivity.class);
        live.findViewById(R.id.iv_interact).performClick();
        app.runUntil(() -> false, 300);
        // 推广 opens the card sheet; its channel page loads the next page once its end is shown.
        row(list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LiveActionAdapter.class), 4, 0).performClick();
        app.runUntil(() -> list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LiveChannelCardAdapter.class) != null, 5000);
        RecyclerView cards = list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LiveChannelCardAdapter.class);
        LiveChannelCardAdapter adapter = (LiveChannelCardAdapter) cards.getAdapter();
        app.runUntil(() -> adapter.getData().size() > 0, 5000);
        // Laying out the last row shows the end of the list, which triggers loading the next page.
        row(cards, adapter.getData().size() - 1, 0);
        app.runUntil(() -> adapter.getData().size() > 2, 5000);
        app.runUntil(() -> false, 500);
        List<Integer> ids = new ArrayList<>();
        for (Channel channel : adapter.getData()) {
            ids.add(channel.getId());
        }
        // The ids are collected in adapter order, so the second page must be appended after the
        // first.
        assertEquals(List.of(31, 32, 33), ids);
    }

    @Test
    public void aViewersLikeShowsInTheLecturersDanmakuWhateverTheLengthOfTheirName() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511240002");
        liveVideo(app, 2421, "{\"is_lecturer\": true}", "");
        long now = System.currentTimeMillis() / 1000;
        // This classroom info adds the chatroom, so the live joins room2421.
        app.server.put("/v1/classroom/2421/info", "{\"lecture\": {\"id\": 2421, \"name\": \"直播课2421\", \"status\": \"approved\","
                + " \"start_timestamp\": " + (now - 60) + ", \"lecture_mode\": \"live_v\", \"lecture_type\": \"open_lecture\", \"chatroom\": \"room2421\","
                + " \"remark\": {\"stream_id\": \"stream2421\", \"class_close_timestamp\": " + (now + 3600) * 1000 + "}},"
                + " \"role\": {\"is_lecturer\": true}, \"liveroom\": {\"id\": 77, \"name\": \"直播间\"},"
                + " \"lecture_access\": {\"granted\": true, \"subscribed\": true}, \"options\": {\"can_discuss\": true, \"can_reward\": true},"
                + " \"stats\": {\"popular\": 12}, \"ts\": " + now + "}");
        Activity live = enterLive(app, 2421, LiveLectureActivity.class);
        // Waits up to 10 s for the program to join the chat room, so the pushed message has a
        // receiver.
        app.runUntil(() -> app.chat.joined("room2421"), 10000);
        // A like from a viewer whose nickname is eight characters long.
        app.chat.push("room2421", "{\"type\": \"PROMOTION_NOTICE_MESSAGE\", \"action\": \"like\", \"chatRoomId\": \"room2421\","
                + " \"body\": {\"content\": \"赞\", \"count\": 2}, \"user\": {\"id\": 88, \"nickname\": \"一二三四五六七八\"}}");
        RecyclerView danmaku = live.findViewById(R.id.recycler_danmu);
        // One danmaku item is let out every 3.5 s.
        app.runUntil(() -> danmaku.getAdapter().getItemCount() > 0, 8000);
        // The eight-character name is cut to its first three characters and "...", followed by the
        // content: "一二三" plus "..." plus "赞".
        assertEquals("一二三...赞", ((TextView) row(danmaku, 0, R.id.tv_content)).getText().toString());
    }

    @Test
    public void theLecturerSendsOneOfTheLiveRoomsCouponsIntoTheLiveVideo() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511180000");
        liveVideo(app, 1801, "{\"is_lecturer\": true}", "");
        // Prices 500 and 1000 show as ¥5 and ¥10, a hundredth.
        app.server.put("/v1/liveroom/77/coupon/list", "{\"has_more\": false, \"next_offset\": 2, \"coupons\": ["
                + "{\"id\": 81, \"coupon_name\": \"新人券\", \"price\": 500, \"scope\": \"liveroom\", \"object_name\": \"本直播间\"},"
                + " {\"id\": 82, \"coupon_name\": \"满减券\", \"price\": 1000, \"scope\": \"liveroom\", \"object_name\": \"本直播间\"}]}");
        Activity live = enterLive(app, 1801, LiveLectureActivity.class);
        live.findViewById(R.id.iv_interact).performClick();
        app.runUntil(() -> false, 300);
        // Row 0 of the interact panel is the coupons entry.
        row(list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LiveActionAdapter.class), 0, 0).performClick();
        app.runUntil(() -> false, 800);
        List<String> sheet = dialogTexts();
        // The first 16 texts are the sheet's tabs, its close button and the two coupon cards.
        assertEquals(List.of("专栏", "课程", "直播间", "关闭", "¥5", "新人券", "直播间：本直播间", "数量：不限", "截止：不限", "发送",
                "¥10", "满减券", "直播间：本直播间", "数量：不限", "截止：不限", "发送"), sheet.subList(0, 16));
        RecyclerView coupons = list(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CouponRvFragment.SimpleCouponAdapter.class);
        // Row 1 is the second coupon, so the card sent has coupon_id 82.
        row(coupons, 1, R.id.tv_send).performClick();
        app.runUntil(() -> "发送成功！".equals(RunningApp.lastToast()), 5000);
        ApiServer.Recorded coupon = app.sent("/v1/classroom/1801/card/send").get(0);
        assertEquals("coupon", coupon.fields.get("type").getAsString());
        assertEquals("82", coupon.fields.get("coupon_id").getAsString());
    }

    @Test
    public void aCouponThatCouldNotBeTakenLeavesTheCouponIconToTryAgain() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511180001");
        liveVideo(app, 1811, "{}", "");
        // Taking a coupon is answered 500 with this message.
        app.server.refuse("/v1/coupon/app_accept_coupon", 500, "服务器繁忙");
        Activity live = enterLive(app, 1811, LiveLectureStudentActivity.class);
        View icon = live.findViewById(R.id.iv_coupon);
        icon.performClick();
        app.runUntil(() -> false, 300);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_open_coupon).performClick();
        app.runUntil(() -> !app.sent("/v1/coupon/app_accept_coupon").isEmpty(), 5000);
        // 1 s more lets the failed answer be handled before the icon is checked.
        app.runUntil(() -> false, 1000);
        // After the failure the coupon icon stays visible, so it can be tapped again.
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void theLecturersLiveGoesOnWhenTheNetworkDropsAndComesBack() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13511240004");
        liveVideo(app, 2441, "{\"is_lecturer\": true}", "");
        app.server.put("/tic/live/get_stream_state", "{\"stream_state\": \"inactive\"}");
        Activity live = enterLive(app, 2441, LiveLectureActivity.class);
        live.findViewById(R.id.bt_start).performClick();
        app.runUntil(() -> !app.sent("/tic/live/get_stream_state").isEmpty(), 8000);
        app.runUntil(() -> false, 500);
        // The stand-in sends no frame: here the SDK reports the first one, so the live is on.
        LivePushManager.INSTANCE.onSendFirstLocalVideoFrame(0);
        ConnectivityManager network = (ConnectivityManager) app.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        try {
            assertTrue(LivePushManager.INSTANCE.isInRoom());
            // The network is reported as gone, and the connectivity broadcast makes the program
            // see the change.
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            app.runUntil(() -> false, 300);
            // The SDK's lost and recovered callbacks are called by hand, after each network
            // change.
            LivePushManager.INSTANCE.onConnectionLost();
            shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            app.runUntil(() -> false, 300);
            LivePushManager.INSTANCE.onConnectionRecovery();
            app.runUntil(() -> false, 300);
            // After the drop and the recovery the live must still count as in the room.
            assertTrue(LivePushManager.INSTANCE.isInRoom());
        } finally {
            // LivePushManager.INSTANCE is shared, so leaving the room in finally keeps its in-room
            // state from reaching other tests.
            LivePushManager.INSTANCE.onExitRoom(0);
        }
    }
}
