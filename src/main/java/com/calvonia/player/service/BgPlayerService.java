/*
 * Keeps a foreground service alive for background lecture playback and joins one Socket.IO chat
 * room for the current lecture. Start intents built by newIntent set the lectureId/chatRoomId
 * fields and, if asked, open the socket. On connect the service emits a join for that room. Chat
 * events addressed to the room are parsed and reposted on EventBus as TaggedValueBox events, each
 * tagged with a numeric index and carrying a Bundle. Its own EventBus subscribers do the reverse:
 * they emit outgoing chat messages, connect or disconnect the socket, feed voice and recall events
 * into BgPlayerHelper, and track the playing lecture through a Handler.
 */
package com.calvonia.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calvonia.AppCache;
import com.calvonia.base.event.TaggedValueBox;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.classroom.helper.TimeHelper;
import com.calvonia.classroom.model.DiscussMsg;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.classroom.model.LikeMsg;
import com.calvonia.classroom.model.MessageAnswer;
import com.calvonia.classroom.model.MessageMsg;
import com.calvonia.classroom.model.MsgPromotionModel;
import com.calvonia.classroom.model.Option;
import com.calvonia.classroom.model.PPT;
import com.calvonia.lecture.model.CloseLiveModel;
import com.calvonia.lecture.model.LectureAudioModel;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.notification.MediaNotificationHelper;
import com.calvonia.player.model.BgPlayerAudio;
import com.util.log.LogUtil;
import com.util.string.GsonKit;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Started-only service; all state below lives as long as the service instance and is reached from
 * the main thread and from socket listeners.
 */
public class BgPlayerService extends Service {

    private static final String TAG = BgPlayerService.class.getSimpleName();
    /**
     * Room this service has joined or will join; read when the join payload is built and compared
     * against every incoming chat event.
     */
    private String chatRoomId;
    /**
     * Current lecture id from the last start intent; stamped as "lecture_id" on most reposted
     * events.
     */
    private int lectureId;
    /**
     * True while a connect is pending. It is set by connectSocket and cleared by connect,
     * connect_error, connect_timeout and onDestroy. It makes repeated connect requests no-ops and
     * tells the disconnect listener whether to build a fresh socket.
     */
    private boolean socketRequested = false;
    private Socket socket;
    /**
     * Lecture the 1024 message marked as playing, or -1 once a 1025 message has cleared it.
     */
    private int playingLectureId;
    /**
     * Bound to the looper of the thread that constructs the service. Messages 1024 and 1025 come
     * from onEvent(TaggedValueSlot).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Records the newly playing lecture. The sender already flagged it as playing in
                // TimeHelper before queuing this message.
                case 1024: {
                    playingLectureId = msg.arg1;
                    notifyLectureChanged();
                    break;
                }
                // The lecture to mark as stopped comes from playingLectureId, not from msg.arg1.
                // Clearing all pending messages also drops a queued 1024, so a start that was
                // still waiting is lost.
                case 1025: {
                    TimeHelper.getInstance().setPlaying(playingLectureId, false);
                    playingLectureId = -1;
                    handler.removeCallbacksAndMessages(null);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered. Callers start the service with an intent from newIntent instead.
        return null;
    }

    /**
     * Packs the three extras that onStartCommand reads back. connectSocket=false only updates the
     * ids without touching the socket.
     */
    public static Intent newIntent(Context context, int lectureId, String chatroomId, boolean connectSocket) {
        Intent intent = new Intent(context, BgPlayerService.class);
        intent.putExtra("lectureId", lectureId);
        intent.putExtra("chatroomId", chatroomId);
        intent.putExtra("connectSocket", connectSocket);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.debug(TAG, "onCreate");
        // Registers before the socket exists, so an EventBus event that arrives early may reach
        // send methods while socket is still null; those methods then do nothing.
        EventBus.getDefault().register(this);
        // Builds the socket without connecting; connectSocket or a start intent decides when to
        // connect. A null result leaves connectSocket to retry creation.
        socket = createSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including the early return below, so the foreground
        // notification is refreshed each time.
        showForegroundNotification();
        int newLectureId = intent.getIntExtra("lectureId", 0);
        String newChatroomId = intent.getStringExtra("chatroomId");
        boolean connectSocket = intent.getBooleanExtra("connectSocket", false);
        if (connectSocket) {
            // Already connected to the same lecture and non-empty room: nothing to rejoin, so the
            // socket is left as is and the log line below is skipped.
            if (socket != null && socket.connected() && lectureId == newLectureId && !TextUtils.isEmpty(chatRoomId) && chatRoomId.equals(newChatroomId)) {
                return START_REDELIVER_INTENT;
            }
            // The ids must be stored before connectSocket, because the join payload reads these
            // fields when the connection is made.
            lectureId = newLectureId;
            chatRoomId = newChatroomId;
            connectSocket();
        } else {
            lectureId = newLectureId;
            chatRoomId = newChatroomId;
        }
        LogUtil.debug(TAG, "onStartCommand lectureId = " + newLectureId + " ," +
                "chatroomId = " + newChatroomId + " ," +
                "connectSocket = " + connectSocket);
        // If the process is killed, the system redelivers the last intent, so the same lecture and
        // room are restored.
        return START_REDELIVER_INTENT;
    }

    private void showForegroundNotification() {
        // The notification id is the hash of a fixed string, so every call reuses and replaces the
        // same foreground notification.
        startForeground("后台播放器".hashCode(), MediaNotificationHelper.INSTANCE.createMediaNotification(this));
        Flowable.timer(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).doOnNext(tick -> {
            // 延迟 100ms 后在主线程显示媒体通知
            MediaNotificationHelper.INSTANCE.showMediaNotification(this);
        }).subscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.debug(TAG, "onDestroy");
        // Unregistering first stops new events from emitting on a socket that is being torn down.
        EventBus.getDefault().unregister(this);
        // Cleared before disconnect so the disconnect listener does not build and connect a
        // replacement socket.
        socketRequested = false;
        if (socket != null) {
            socket.disconnect();
            // Removes every listener from this socket so no later callback touches the destroyed
            // service.
            socket.off();
        }
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueBox box) {
        switch (box.getIndex()) {
            // The room id is emitted as a live-ban system message, prefixed in sendLiveBanMessage.
            case 51: {
                LogUtil.info("robin", "BgPlayerService : BAN_LIVE_BY_TRTC");
                String roomId = (String) box.getValue();
                sendLiveBanMessage(roomId);
                break;
            }
            case 49: {
                LogUtil.info("robin", "BgPlayerService : CLOSE_LIVE_BY_SELF");
                String roomId = (String) box.getValue();
                sendCloseClassMessage(roomId);
                break;
            }
            // The promotion model is serialized to JSON and emitted on the chat channel as is.
            case 512: {
                MsgPromotionModel model = (MsgPromotionModel) box.getValue();
                sendPromotionMessage(model);
                break;
            }
            // Both 34 and 22 carry a Bundle holding a serialized IMMessage. Index 22 is also what
            // notifyIMMessage posts, so messages received over this socket come back here and may
            // be queued as background audio.
            case 34: {
                LogUtil.info("robin", "BgPlayerService : SEND_VOICE_SUCCESS");
                Bundle bundle = (Bundle) box.getValue();
                handleVoiceMessage(bundle);
                break;
            }
            case 22: {
                Bundle bundle = (Bundle) box.getValue();
                handleVoiceMessage(bundle);
                break;
            }
            // Index 23 is also posted by notifyMessageDeleted, so a server-side delete_message
            // reaches handleRecallMessage through this case.
            case 23: {
                LogUtil.info("robin", "BgPlayerService : RECALL_IM_MESSAGE");
                Bundle bundle = (Bundle) box.getValue();
                handleRecallMessage(bundle);
                break;
            }
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueSlot slot) {
        switch (slot.getIndex()) {
            // Goes through the socketRequested guard, so a connect already pending makes this a
            // no-op.
            case 310: {
                connectSocket();
                break;
            }
            case 311: {
                disconnectSocket();
                break;
            }
            // Only one 1024 message may be queued. If one is pending, this lecture id is dropped,
            // TimeHelper is not updated, and the obtained Message is never sent.
            case 1024: {
                Message msg = handler.obtainMessage();
                msg.what = 1024;
                msg.arg1 = (Integer) slot.getValue();
                // TimeHelper is marked right away, while playingLectureId changes only when the
                // handler runs. Example: slot value 12 with no pending 1024 →
                // TimeHelper.setPlaying(12, true) now and playingLectureId = 12 on the next loop.
                if (!handler.hasMessages(1024)) {
                    handler.sendMessage(msg);
                    TimeHelper.getInstance().setPlaying(msg.arg1, true);
                }
                break;
            }
            // Always queued, even when another 1025 is pending. The handler ignores arg1 and stops
            // playingLectureId.
            case 1025: {
                Message msg = handler.obtainMessage();
                msg.what = 1025;
                msg.arg1 = (Integer) slot.getValue();
                handler.sendMessage(msg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns a socket with all listeners attached but not connected, or null when the push host
     * URI cannot be parsed.
     */
    private Socket createSocket() {
        // 数组持有 socket，供匿名监听器内引用
        Socket[] result = new Socket[1];
        try {
            IO.Options opts = new IO.Options();
            // Socket.IO reconnects on its own after drops, and only the websocket transport is
            // tried.
            opts.reconnection = true;
            opts.transports = new String[]{"websocket"};

            result[0] = IO.socket(AppCache.getPushHost(), opts);

            result[0].on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                // Fires after each successful connection, including automatic reconnects, so the
                // room is re-joined every time with the field values current at that moment.
                @Override
                public void call(Object... args) {
                    // The pending request is fulfilled, so a later disconnect no longer triggers a
                    // manual rebuild.
                    socketRequested = false;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("chatRoomId", chatRoomId);
                        json.put("lectureId", lectureId);
                        // Sends 0 as accountId when no account is cached.
                        json.put("accountId", AppCache.getAccount() == null ? 0 : AppCache.getAccount().getId());
                        json.put("systemType", "android");
                        json.put("clientType", "app");

                        json.put("clientVersion", "1.0.0.0");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Emits on the socket this listener belongs to; the socket field may later
                    // point at a different one.
                    result[0].emit("join", json);

                    LogUtil.verbose(TAG, "Connect Status:connect SocketIO, json:" + json.toString());
                }
            }).on(Socket.EVENT_CONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtil.verbose(TAG, "Connect Status:connecting SocketIO");
                }
            }).on("chat", new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    // A chat event without arguments, or with a first argument that is not a
                    // JSONObject, is ignored.
                    if (args.length < 1) {
                        return;
                    }
                    try {
                        if (args[0] instanceof JSONObject) {
                            JSONObject content = (JSONObject) args[0];
                            LogUtil.verbose(TAG, "content:" + content.toString());
                            String target = content.optString("target");
                            String chatRoomId = content.optString("chatRoomId");
                            // Accepts an event if either its target or its chatRoomId equals the
                            // joined room. Missing keys read as empty strings and match only an
                            // empty room id. Any exception from parsing or dispatch is caught
                            // below, so one bad message does not affect the next.
                            if (BgPlayerService.this.chatRoomId.equals(target) || (BgPlayerService.this.chatRoomId.equals(chatRoomId))) {
                                String type = content.optString("type");
                                dispatchChatMessage(type, content);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                // Rebuilds only while a connect is still pending. Example: connectSocket on a
                // connected socket disconnects it with socketRequested still true; this listener
                // then creates and connects a new socket, whose connect listener joins the updated
                // room.
                @Override
                public void call(Object... args) {
                    LogUtil.verbose(TAG, "Connect Status:disconnect SocketIO");
                    if (socketRequested) {
                        socket = createSocket();
                        if (socket != null) {
                            socket.connect();
                        }
                    }
                }
            }).on(Socket.EVENT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtil.verbose(TAG, "Connect Status:error SocketIO");
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // A failed or timed-out attempt clears the pending flag so the next
                    // connectSocket call tries again. Automatic reconnection may still succeed
                    // later.
                    socketRequested = false;
                    LogUtil.verbose(TAG, "Connect Status:connect_error SocketIO");
                }
            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    socketRequested = false;
                    LogUtil.verbose(TAG, "Connect Status:connect_timeout SocketIO");
                }
            }).on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    LogUtil.verbose(TAG, "Connect Status:reconnecting SocketIO");
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
            // A null socket makes connectSocket reset socketRequested and lets later calls retry
            // creation.
            result[0] = null;
        }
        return result[0];
    }

    /**
     * Covers three cases. With no socket it creates and connects one. With a connected socket it
     * disconnects so the disconnect listener reconnects into the current room. With an idle socket
     * it just connects.
     */
    private void connectSocket() {
        // Collapses overlapping requests until connect, error or timeout clears the flag.
        if (socketRequested) {
            return;
        }
        socketRequested = true;
        if (socket == null) {
            socket = createSocket();
            if (socket != null) {
                socket.connect();
            } else {
                socketRequested = false;
            }
        } else {
            if (socket.connected()) {
                // socketRequested stays true here on purpose of the flow: it is what makes the
                // disconnect listener rebuild and rejoin.
                disconnectSocket();
            } else {
                socket.connect();
            }
        }
    }


    /**
     * Does nothing when there is no socket or it is not connected. socketRequested is left
     * unchanged.
     */
    private void disconnectSocket() {
        if (socket != null && socket.connected()) {
            socket.disconnect();
        }
    }

    /**
     * type comes from optString and is never null, so the string switch cannot throw. Unknown or
     * empty types fall to default and are dropped.
     */
    private void dispatchChatMessage(String type, JSONObject content) {
        // message and discuss pass only their nested object; missing nesting gives null and the
        // resulting exception is caught by the chat listener.
        switch (type) {
            case "system_message": {
                dispatchSystemAction(content.optString("action"), content);
                break;
            }
            case "PROMOTION_NOTICE_MESSAGE": {
                dispatchPromotionAction(content.optString("action"), content);
                break;
            }
            case "message":
                notifyIMMessage(content.optJSONObject("message"));
                break;
            case "discuss":
                notifyDiscuss(content.optJSONObject("discuss"));
                break;
            default:
                break;
        }
    }

    /**
     * Each promotion action is converted to a MsgPromotionModel and reposted with its own index;
     * unknown actions are ignored.
     */
    private void dispatchPromotionAction(String action, JSONObject content) {
        switch (action) {
            case "visitor":
                notifyVisitor(content);
                break;
            case "subscribe":
                notifySubscribe(content);
                break;
            case "click_coupon":
                notifyClickCoupon(content);
                break;
            case "like":
                notifyPromotionLike(content);
                break;
            case "purchase":
                notifyPurchase(content);
                break;
            case "open_promotion_list":
                notifyOpenPromotionList(content);
                break;
            case "share":
                notifyShare(content);
                break;
            case "check_in":
                notifyCheckIn(content);
                break;
            default:
                break;
        }
    }

    /**
     * Routes server system actions by name. Each handler reads the nested object it needs from
     * content.
     */
    private void dispatchSystemAction(String action, JSONObject content) {
        switch (action) {
            case "inputing":
                notifyInputing(content);
                break;
            case "add_ppt":
                notifyAddPpt(content);
                break;
            case "select_ppt":
                notifySelectPpt(content);
                break;
            case "set_option":
                notifySetOption(content);
                break;
            case "update_popular":
                notifyPopularUpdate(content);
                break;
            case "delete_discuss":
                notifyDiscussDeleted(content);
                break;
            case "delete_ppt":
                notifyPptDeleted(content);
                break;
            // Membership changes are received but produce no event.
            case "member_change":
                break;
            case "delete_message":
                notifyMessageDeleted(content);
                break;
            case "like_msg":
                notifyMessageLike(true, content);
                break;
            case "unlike_msg":
                notifyMessageLike(false, content);
                break;
            case "mark_message": {
                notifyMessageMark(true, content);
                break;
            }
            case "unmark_message": {
                notifyMessageMark(false, content);
                break;
            }
            case "answer": {
                notifyAnswer(content);
                break;
            }

            case "closeClass": {
                notifyCloseLive(content);
                break;
            }
            case "live-ban": {
                notifyLiveBan(content);
                break;
            }
            default:
                break;

        }
    }

    /**
     * Only the service's lectureId is reposted under index 48. The parsed model is not put into
     * the bundle.
     */
    private void notifyCloseLive(JSONObject content) {
        CloseLiveModel model = GsonKit.jsonToBean(content.toString(), CloseLiveModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        EventBus.getDefault().post(new TaggedValueBox(48, bundle));
    }

    private void notifyLiveBan(JSONObject content) {
        CloseLiveModel model = GsonKit.jsonToBean(content.toString(), CloseLiveModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        EventBus.getDefault().post(new TaggedValueBox(52, bundle));
    }

    private void notifyAnswer(JSONObject content) {
        // Unlike the other handlers, the lecture id here comes from the answer payload and is sent
        // as a long. The numeric fields arrive as strings and must parse, or NumberFormatException
        // ends this event.
        MessageAnswer msg = new Gson().fromJson(content.optJSONObject("answer").toString(), MessageAnswer.class);
        // Example: answer {lecture_id:"12", account_id:"7", message_id:"300", option_id:"2"} gives
        // longs 12, 7 and 300 and int option 2 under index 40.
        long lectureId = Long.parseLong(msg.getLecture_id());// 课程id
        long accountId = Long.parseLong(msg.getAccount_id());
        long messageId = Long.parseLong(msg.getMessage_id());// 提问的IM消息id
        int optionId = Integer.parseInt(msg.getOption_id());// 选择的选项id


        Bundle bundle = new Bundle();
        bundle.putLong("lecture_id", lectureId);
        bundle.putLong("msg_account_id", accountId);
        bundle.putLong("message_id", messageId);
        bundle.putInt("msg_choice_option_id", optionId);
        EventBus.getDefault().post(new TaggedValueBox(40, bundle));
    }

    private void notifyMessageMark(boolean mark, JSONObject content) {
        // mark_message and unmark_message share this path; the boolean flag is the only difference
        // in the posted bundle.
        long id = new Gson().fromJson(content.optJSONObject("message").toString(), MessageMsg.class).getId();

        // An id of -1 posts nothing.
        if (id == -1) return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("msg_mark", mark);
        bundle.putLong("message_id", id);
        EventBus.getDefault().post(new TaggedValueBox(39, bundle));
    }

    private void notifyMessageLike(boolean like, JSONObject content) {
        // like_msg and unlike_msg share this path. The payload's string ids are parsed to longs,
        // so a missing or non-numeric id throws and no event is posted.
        LikeMsg msg = new Gson().fromJson(content.optJSONObject("like").toString(), LikeMsg.class);
        String lectureId = msg.lecture_id;// 课程id
        String accountId = msg.account_id;
        String messageId = msg.message_id;// 提问的IM消息id

        Bundle bundle = new Bundle();
        bundle.putLong("lecture_id", Long.parseLong(lectureId));
        bundle.putLong("msg_account_id", Long.parseLong(accountId));
        bundle.putLong("message_id", Long.parseLong(messageId));
        bundle.putBoolean("msg_like", like);
        EventBus.getDefault().post(new TaggedValueBox(38, bundle));
    }

    private void notifyPptDeleted(JSONObject content) {
        // The PPT is parsed from the nested ppt object and wrapped with Parcels so it can travel
        // in a Bundle. Index 274 marks deletion, while select and add use 18 and 19.
        PPT ppt = new Gson().fromJson(content.optJSONObject("ppt").toString(), PPT.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("ppt", Parcels.wrap(ppt));
        EventBus.getDefault().post(new TaggedValueBox(274, bundle));
    }

    private void notifyDiscuss(JSONObject content) {
        // Round-trips through the DiscussMsg model so subscribers receive the JSON shape that
        // GsonKit writes, not the raw server object.
        DiscussMsg msg = new Gson().fromJson(content.toString(), DiscussMsg.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("danmaku", GsonKit.objectToJson(msg));
        EventBus.getDefault().post(new TaggedValueBox(7, bundle));
    }

    private void notifyDiscussDeleted(JSONObject content) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("danmaku_id", content.optJSONObject("discuss").optInt("id"));
        EventBus.getDefault().post(new TaggedValueBox(8, bundle));
    }

    private void notifyIMMessage(JSONObject content) {
        IMMessage msg = new Gson().fromJson(content.toString(), IMMessage.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        // The key "meassge" must match the key handleVoiceMessage reads, because this index-22
        // event is consumed there as well.
        bundle.putString("meassge", GsonKit.objectToJson(msg));
        EventBus.getDefault().post(new TaggedValueBox(22, bundle));
    }

    private void handleVoiceMessage(Bundle bundle) {
        // A null bundle gives a null message and lecture id -1, so nothing is queued.
        IMMessage msg = bundle == null ? null : GsonKit.jsonToBean(bundle.getString("meassge"), IMMessage.class);
        int lectureId = bundle == null ? -1 : bundle.getInt("lecture_id", -1);
        int currentLectureId = BgPlayerHelper.getInstance().getCurrentLectureId();
        // Only voice messages become player audio; text and other types stop here.
        if (msg != null && "voice".equals(msg.getType())) {
            // Messages for any lecture other than the one loaded in BgPlayerHelper are dropped,
            // including when lecture_id was absent (-1).
            if (lectureId != currentLectureId) {
                return;
            }
            // Duration comes from meta length truncated to int, or 0 when meta is absent; the
            // message content string is passed along with the id.
            BgPlayerAudio audio = new BgPlayerAudio(msg.getId(), msg.getContent().toString(),
                    msg.getMeta() == null ? 0 : (int) msg.getMeta().getLength());
            BgPlayerHelper.getInstance().onAudioMessage(audio);
        }
    }

    private void handleRecallMessage(Bundle bundle) {
        // Reads int keys, matching the int values notifyMessageDeleted puts; a missing key yields
        // -1 and the event is ignored.
        int lectureId = bundle == null ? -1 : bundle.getInt("lecture_id", -1);
        int messageId = bundle == null ? -1 : bundle.getInt("message_id", -1);

        LectureAudioModel currentLecture = BgPlayerHelper.getInstance().getCurrentLecture();
        // Returns on non-positive ids or when no lecture is loaded.
        if (lectureId <= 0 || messageId <= 0 || currentLecture == null) {
            return;
        }
        if (lectureId != currentLecture.getLecture().getId()) {
            return;
        }
        // When the recalled message is the one in the player, it is stopped first: paused if
        // playing, otherwise fakePauseCurrentMessage if canFakePause allows it.
        if (messageId == BgPlayerHelper.getInstance().getCurrentMessageId()) {
            if (BgPlayerHelper.getInstance().isPlaying()) {
                BgPlayerHelper.getInstance().pausePlayback();
            } else {
                // When not playing, the fake pause is applied only if hasDownloadTask reports a
                // task for this message id.
                if (BgPlayerHelper.getInstance().hasDownloadTask(messageId)) {
                    BgPlayerHelper.getInstance().fakePauseCurrentMessage();
                }
            }
        }
        // Runs for every recalled message of the current lecture, whether or not it was the one
        // being played.
        BgPlayerHelper.getInstance().removeAudioMessage(messageId);
    }

    /**
     * Emits only when a socket exists. The room id gets the "v1_" prefix, so "88" is sent as
     * chatRoomId "v1_88". Building the JSON may fail, in which case the error is printed and
     * nothing is sent.
     */
    private void sendLiveBanMessage(String roomId) {
        if (socket != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("chatRoomId", "v1_" + roomId);
                message.put("type", "system_message");
                message.put("action", "live-ban");
                socket.emit("chat", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape as sendLiveBanMessage with action closeClass; incoming closeClass events are
     * handled by notifyCloseLive.
     */
    private void sendCloseClassMessage(String roomId) {
        if (socket != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("chatRoomId", "v1_" + roomId);
                message.put("type", "system_message");
                message.put("action", "closeClass");
                socket.emit("chat", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The model is serialized by GsonKit and re-parsed into a JSONObject for emit. JSON or
     * null-pointer failures are printed and nothing is emitted.
     */
    private void sendPromotionMessage(MsgPromotionModel model) {
        if (socket != null) {
            JSONObject json = null;
            try {
                String snsJson = GsonKit.objectToJson(model);
                json = new JSONObject(snsJson);
                socket.emit("chat", json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the typing indicator's content text; a missing key posts an empty string.
     */
    private void notifyInputing(JSONObject content) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putString("inputing", content.optString("content"));
        EventBus.getDefault().post(new TaggedValueBox(5, bundle));
    }

    private void notifySetOption(JSONObject content) {
        // The option object is read from the "options" key and wrapped with Parcels for the
        // Bundle.
        Option option = new Gson().fromJson(content.optJSONObject("options").toString(), Option.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("set_option", Parcels.wrap(option));
        EventBus.getDefault().post(new TaggedValueBox(16, bundle));
    }

    private void notifySelectPpt(JSONObject content) {
        PPT ppt = new Gson().fromJson(content.optJSONObject("ppt").toString(), PPT.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("ppt", Parcels.wrap(ppt));
        EventBus.getDefault().post(new TaggedValueBox(18, bundle));
    }

    private void notifyAddPpt(JSONObject content) {
        PPT ppt = new Gson().fromJson(content.optJSONObject("ppt").toString(), PPT.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("ppt", Parcels.wrap(ppt));
        EventBus.getDefault().post(new TaggedValueBox(19, bundle));
    }

    private void notifyMessageDeleted(JSONObject content) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("message_id", content.optJSONObject("message").optInt("id"));
        EventBus.getDefault().post(new TaggedValueBox(23, bundle));
    }

    /**
     * Missing popular value posts 0.
     */
    private void notifyPopularUpdate(JSONObject content) {
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putInt("popular", content.optInt("popular"));
        EventBus.getDefault().post(new TaggedValueBox(9, bundle));
    }

    private void notifyLectureChanged() {

    }

    /**
     * The model is put into the bundle directly as a Parcelable, without Parcels.wrap.
     */
    private void notifyPurchase(JSONObject content) {
        MsgPromotionModel msgPromotionModel = GsonKit.jsonToBean(content.toString(), MsgPromotionModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("msg_purchase", msgPromotionModel);
        EventBus.getDefault().post(new TaggedValueBox(43, bundle));
    }

    private void notifySubscribe(JSONObject content) {
        MsgPromotionModel msgPromotionModel = GsonKit.jsonToBean(content.toString(), MsgPromotionModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("msg_subscribe", msgPromotionModel);
        EventBus.getDefault().post(new TaggedValueBox(45, bundle));
    }

    private void notifyClickCoupon(JSONObject content) {
        MsgPromotionModel msgPromotionModel = GsonKit.jsonToBean(content.toString(), MsgPromotionModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("msg_promotion_click_coupon", msgPromotionModel);
        EventBus.getDefault().post(new TaggedValueBox(47, bundle));
    }

    private void notifyPromotionLike(JSONObject content) {
        MsgPromotionModel msgPromotionModel = GsonKit.jsonToBean(content.toString(), MsgPromotionModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("msg_promotion_like", msgPromotionModel);
        EventBus.getDefault().post(new TaggedValueBox(46, bundle));
    }

    private void notifyOpenPromotionList(JSONObject content) {
        MsgPromotionModel model = GsonKit.jsonToBean(content.toString(), MsgPromotionModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("msg_open_promotion_list", model);
        EventBus.getDefault().post(new TaggedValueBox(44, bundle));
    }

    /**
     * Index 41 opens the 41–47 range used by the promotion actions handled here; each action keeps
     * its own index and bundle key.
     */
    private void notifyVisitor(JSONObject content) {
        MsgPromotionModel model = GsonKit.jsonToBean(content.toString(), MsgPromotionModel.class);
        Bundle bundle = new Bundle();
        bundle.putInt("lecture_id", lectureId);
        bundle.putParcelable("msg_visitor", model);
        EventBus.getDefault().post(new TaggedValueBox(41, bundle));
    }

    /**
     * share and check_in are accepted by dispatchPromotionAction but post no event.
     */
    private void notifyShare(JSONObject content) {

    }

    private void notifyCheckIn(JSONObject content) {

    }
}
