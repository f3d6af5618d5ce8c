package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.classroom.adapter.ClassroomAdapter;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.main.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.stream.Collectors;

import apiserver.ApiServer;

/** Jobs of lectures and the classroom (ids F1-F15 of notes/jobs.md), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LectureJobsTest {

    private static final String TEACHER = "{\"id\": 9, \"nickname\": \"老师\"}";

    /** A live classroom of lecture {@code id} in live room 7, seen in {@code role}, with these messages. */
    private static void classroom(RunningApp app, int id, String role, String... messages) {
        long now = System.currentTimeMillis() / 1000;
        app.server.put("/v1/classroom/" + id + "/info", "{\"lecture\": {\"id\": " + id + ", \"name\": \"第" + id + "课\","
                + " \"status\": \"approved\", \"start_timestamp\": " + (now - 60) + ", \"lecture_mode\": \"default\", \"account_id\": 9,"
                + " \"chatroom\": \"room" + id + "\"},"
                + " \"liveroom\": {\"id\": 7, \"name\": \"房间\"}, \"role\": " + role + ","
                + " \"options\": {\"can_discuss\": true, \"can_reward\": true}, \"stats\": {\"popular\": 12}, \"ts\": " + now + "}");
        app.server.put("/v1/classroom/" + id + "/message/list", "{\"messages\": [" + String.join(",", messages) + "]}");
    }

    private static String text(int id, int lecture, String content) {
        return "{\"id\": " + id + ", \"type\": \"text\", \"content\": \"" + content + "\", \"lecture_id\": " + lecture
                + ", \"timestamp\": " + (System.currentTimeMillis() / 1000 - 30 + id) + ", \"account\": " + TEACHER + "}";
    }

    /**
     * Signs in and waits for the access token, so that later requests do not wait on its fetch
     * (a request that waits for it may answer off the main thread: see the report).
     */
    private static Activity signIn(RunningApp app, String phone) {
        Activity main = app.signIn(phone);
        app.runUntil(() -> !PreferenceHelper.getString("save_key_token", "").isEmpty(), 5000);
        return main;
    }

    /**
     * Signs in and opens the classroom from the main screen as the learning lists do; returns it once
     * its messages are in and it has joined the lecture's chat room.
     */
    private static ClassroomActivity enter(RunningApp app, String phone, int id) {
        Activity main = signIn(app, phone);
        ClassroomActivity.start(main, id, null);
        return (ClassroomActivity) app.runUntil(() -> app.current() instanceof ClassroomActivity && !messages(app.current()).isEmpty()
                && app.chat.joined("room" + id), 10000);
    }

    private static List<IMMessage> messages(Activity room) {
        RecyclerView list = room.findViewById(R.id.message_layout);
        return list == null || list.getAdapter() == null ? java.util.Collections.emptyList() : ((ClassroomAdapter) list.getAdapter()).getData();
    }

    private static List<String> contents(Activity room) {
        return messages(room).stream().map(m -> String.valueOf(m.getContent())).collect(Collectors.toList());
    }

    private static ApiServer.Recorded last(RunningApp app, String method, String path) {
        List<ApiServer.Recorded> found = app.server.requests().stream()
                .filter(r -> r.method.equals(method) && r.path.equals(path)).collect(Collectors.toList());
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static class Spy {
        @org.greenrobot.eventbus.Subscribe
        public void on(com.calvonia.base.event.TaggedValueBox b) { System.out.println("EVENT " + b.getIndex() + " " + b.getValue()); }
    }

    @Test
    public void f4_aClassroomLinkOpensTheClassroomWithItsMessages() throws Exception {
        RunningApp app = RunningApp.start();
        signIn(app, "13500135004");
        classroom(app, 41, "{}", text(1, 41, "你好"), text(2, 41, "开始上课"));
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("calvonia://classroom?lecture_id=41")).setClass(app.app, SplashActivity.class));
        Activity room = app.runUntil(() -> app.current() instanceof ClassroomActivity && messages(app.current()).size() == 2, 10000);
        assertEquals(java.util.Arrays.asList("你好", "开始上课"), contents(room));
        assertEquals("第41课", room.getTitle().toString());
        // The classroom joins the lecture's chat room, and what the server pushes there is added live.
        app.runUntil(() -> app.chat.joined("room41"), 5000);
        assertTrue(app.chat.joined("room41"));
        app.chat.push("room41", "{\"type\": \"message\", \"chatRoomId\": \"room41\", \"message\": " + text(3, 41, "请看黑板") + "}");
        app.runUntil(() -> messages(room).size() == 3, 5000);
        assertEquals(java.util.Arrays.asList("你好", "开始上课", "请看黑板"), contents(room));
    }

    @Test
    public void f4_aClassroomWithoutALectureIdClosesWithAWarning() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = signIn(app, "13500135005");
        ClassroomActivity.start(main, 0, null);
        Activity room = app.runUntil(() -> false, 500);
        assertTrue(room.isFinishing() || !(room instanceof ClassroomActivity));
        assertEquals(app.app.getString(R.string.lecture_id_invalid, 0), RunningApp.lastToast());
    }

    @Test
    public void f6_theTeacherSendsATextMessageIntoTheClass() throws Exception {
        RunningApp app = RunningApp.start();
        classroom(app, 46, "{\"is_lecturer\": true}", text(1, 46, "欢迎"), text(2, 46, "今天讲第一章"));
        ClassroomActivity room = enter(app, "13500135006", 46);
        room.findViewById(R.id.teacherText).performClick();
        app.runUntil(() -> room.findViewById(R.id.send) != null, 2000);
        EditText input = room.findViewById(R.id.input);
        input.setText("   ");
        room.findViewById(R.id.send).performClick();
        assertEquals(room.getString(R.string.text_cannot_be_empty), RunningApp.lastToast());
        input.setText("第一章的要点");
        room.findViewById(R.id.send).performClick();
        // Shown at once while it is sent; once sent, the server's copy arrives through the chat room.
        assertEquals("第一章的要点", messages(room).get(2).getContent());
        app.runUntil(() -> last(app, "POST", "/v1/classroom/46/message/send") != null && messages(room).size() == 2, 5000);
        ApiServer.Recorded sent = last(app, "POST", "/v1/classroom/46/message/send");
        assertEquals("第一章的要点", sent.fields.get("content").getAsString());
        app.chat.push("room46", "{\"type\": \"message\", \"chatRoomId\": \"room46\", \"message\": {\"id\": 3, \"type\": \"text\","
                + " \"content\": \"第一章的要点\", \"timestamp\": " + sent.fields.get("ts").getAsString() + ", \"account\": " + TEACHER + "}}");
        app.runUntil(() -> messages(room).size() == 3, 5000);
        assertEquals(java.util.Arrays.asList("欢迎", "今天讲第一章", "第一章的要点"), contents(room));
        assertEquals(3, messages(room).get(2).getId());
    }
}
