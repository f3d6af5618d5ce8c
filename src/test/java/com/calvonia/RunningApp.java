package com.calvonia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvonia.account.activity.PhoneLoginActivity;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.base.util.AnchorHandler;
import com.calvonia.classroom.helper.TimeHelper;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.network.TokenManager;
import com.calvonia.network.ApiService;
import com.calvonia.network.audio.ApiService2;
import com.liulishuo.filedownloader.FileDownloadMessageStation;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.util.storage.CacheDirManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import apiserver.ApiServer;
import chatserver.ChatServer;

/**
 * Starts the program as the launcher does, against the backend stand-in: the app's own host settings
 * are pointed at the stand-in before the Application from the manifest is created (tests run with
 * {@code @LazyApplication(ON)}, as settings stored on a device are there before the app starts), then
 * activities are started from the intents the program itself sends, and the main looper is run forward.
 */
public final class RunningApp {

    /** One stand-in per sandbox: the app keeps its hosts in static state for the whole run. */
    private static ApiServer backend;
    /** The chat push stand-in, likewise one per sandbox. */
    private static ChatServer push;

    /**
     * FileDownloader's services, each made once per sandbox: their handler takes the downloader's
     * message flow when made, so a second one made in this JVM (where a device keeps the one of its
     * own process) would take the downloads' callbacks away from the app.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> downloaders = new HashMap<>();

    /** The run started last in this sandbox. */
    private static RunningApp last;

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Told of each screen the program reaches; the start command prints them. */
    public Consumer<Activity> onScreen = activity -> { };

    public final ApiServer server;
    public final ChatServer chat;
    public final Application app;

    private RunningApp(ApiServer server, ChatServer chat, Application app) {
        this.server = server;
        this.chat = chat;
        this.app = app;
    }

    /**
     * Resets the stand-in to its seed, stores the settings that point the app at it (the debug
     * environment, whose hosts come from the settings), creates the Application and clears what an
     * earlier run in this sandbox left in the app's memory, as a fresh install would have it.
     */
    public static RunningApp start() throws IOException {
        if (last != null) {
            last.end();
        }
        // Nor the once-a-minute online-time beacon of a lecture an earlier run played: its timer
        // would send that run's account and token into this run's request log.
        TimeHelper.getInstance().reset();
        if (backend == null) {
            backend = ApiServer.start(ApiService2.class, new File("stubs/api-server/seed.json"));
            StatHosts.routeTo(java.net.URI.create(backend.url()).getPort());
        }
        if (push == null) {
            push = ChatServer.start();
        }
        backend.reset();
        push.reset();
        String url = backend.url();
        Map<String, String> hosts = new LinkedHashMap<>();
        for (String key : new String[] {"key_host_api", "key_host_auth", "key_host_config", "key_host_push",
                "key_host_admin", "key_host_new_api", "key_host_gateway"}) {
            hosts.put(key, "<string name=\"" + key + "\">" + (key.equals("key_host_push") ? push.url() : url) + "</string>");
        }
        storeSettings("debug_Calvonia_Host", hosts.values());
        // A device with its shared storage mounted and a gigabyte free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 18, 1 << 18, 1 << 18);
        storeSettings("Calvonia_App", Collections.singleton("<int name=\"key_environment_type\" value=\"2\" />"));
        try {
            // A fresh process has not chosen its storage folder yet: this run's is its own.
            field(CacheDirManager.class, "baseDir").set(CacheDirManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application application = RuntimeEnvironment.getApplication();
        AppCache.clearAll();
        // Nor the server clock's offset that a classroom of an earlier run took from its info.
        ServerTime.serverTimeOffset = 0;
        // Nor the downloads an earlier run listed: the list is read again from this run's storage,
        // and the downloader's workers are not kept busy by that run's tasks.
        DownloadManager.getInstance().reset();
        FileDownloader.getImpl().pauseAll();
        // A fresh process has no hand-offs that screens of an earlier run registered, and no token
        // request of theirs in flight (one whose answer was still queued when that run ended).
        try {
            for (String field : new String[] {"handlers", "pending"}) {
                ((Map<?, ?>) field(AnchorHandler.class, field).get(null)).clear();
            }
            ((AtomicBoolean) field(TokenManager.class, "requesting").get(TokenManager.getInstance())).set(false);
            // Nor the file provider's roots, which name the data folders of an earlier run.
            ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
            // Nor download messages of an earlier run held in the downloader's message station: it hands
            // on no more until the main-looper message that disposes of them runs, and that message went
            // with the earlier run's looper queue.
            for (String field : new String[] {"disposingList", "waitingQueue"}) {
                ((Collection<?>) field(FileDownloadMessageStation.class, field).get(FileDownloadMessageStation.getImpl())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The API host is read once per run, when the API client is made: make it now, on these settings.
        ApiService.getInstance();
        // Robolectric hands a bound service no binder on its own: give the services the program
        // binds (FileDownloader's) the binder of a running instance, as the system would.
        for (Class<? extends Service> type : Arrays.asList(FileDownloadService.SeparateProcessService.class,
                FileDownloadService.SharedMainProcessService.class)) {
            Intent intent = new Intent(application, type);
            shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(),
                    downloaders.computeIfAbsent(type, t -> Robolectric.buildService(type, intent).create()).get().onBind(intent));
        }
        // In one process each service instance made above takes FileDownloader's message flow for
        // itself; hand it back to the app's side, as FileDownloader does only once, at its first download.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
        last = new RunningApp(backend, push, application);
        return last;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Stops the screens of this run, last first, as leaving the app would, and takes them off the
     * EventBus, where they would hear a later run in this JVM as if they were its own. They are
     * not destroyed (their windows are taken down): a screen's onDestroy lets go of the app's statics (the main screen unbinds the
     * downloader's service, made once per JVM), which the end of a process does not do. A screen
     * that fails while stopping is passed over.
     */
    private void end() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            try {
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop();
                    // Its window goes too, so an answer of this run that comes in late lays out nothing.
                    View decor = controller.get().getWindow().peekDecorView();
                    if (decor != null && decor.isAttachedToWindow()) {
                        controller.get().getWindowManager().removeViewImmediate(decor);
                    }
                }
            } catch (RuntimeException e) {
                // it goes with its process all the same
            }
            if (EventBus.getDefault().isRegistered(controller.get())) {
                EventBus.getDefault().unregister(controller.get());
            }
        }
        started.clear();
    }

    /** Writes a settings file into the app's data folder, as the app would have stored it. */
    private static void storeSettings(String name, Collection<String> entries) throws IOException {
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.calvonia-dataDir").resolve("shared_prefs");
        Files.createDirectories(dir);
        String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n" + String.join("\n", entries) + "\n</map>\n";
        Files.write(dir.resolve(name + ".xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The launcher's MAIN/LAUNCHER intent. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return start(app.getPackageManager().resolveActivity(intent, 0) == null ? null : intent
                .setComponent(new ComponentName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name)));
    }

    /**
     * Creates, starts and resumes the activity an intent names, as the system would; with
     * FLAG_ACTIVITY_NEW_TASK alone a running one of that class only brings its task forward; with
     * FLAG_ACTIVITY_CLEAR_TOP the activities above a running one of that class finish, and with
     * FLAG_ACTIVITY_SINGLE_TOP as well that one gets the intent through onNewIntent.
     */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)) == Intent.FLAG_ACTIVITY_NEW_TASK) {
                // A task that runs this activity already is brought to the front as it was left.
                for (ActivityController<? extends Activity> running : started) {
                    if (running.get().getClass() == type && !running.get().isFinishing() && !running.get().isDestroyed()) {
                        return current();
                    }
                }
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = started.size() - 1; i >= 0; i--) {
                    ActivityController<? extends Activity> running = started.get(i);
                    if (running.get().getClass() == type && !running.get().isFinishing()) {
                        for (int j = started.size() - 1; j > i; j--) {
                            started.get(j).get().finish();
                        }
                        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                            running.newIntent(intent).resume();
                            onScreen.accept(running.get());
                            return running.get();
                        }
                        running.get().finish();
                        break;
                    }
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            onScreen.accept(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the service an intent names (a downloader's service only once) and hands it the intent, as the system would. */
    @SuppressWarnings("unchecked")
    public Service startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> running = downloaders.get(type);
            return (running != null ? running.withIntent(intent) : Robolectric.buildService(type, intent).create()).startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper forward until {@code done} holds or {@code millis} pass, starting each
     * activity and service the program asks for on the way. Returns the last activity started.
     */
    public Activity runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands back the activity asked for last first: start them in the order asked.
            List<Intent> asked = new ArrayList<>();
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
                asked.add(0, next);
            }
            asked.removeIf(next -> next.getComponent() == null);
            if (!asked.isEmpty()) {
                asked.forEach(this::start);
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return current();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Ends a finished activity as the system then does: paused, stopped and destroyed. */
    public void destroy(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Sends a started activity to the background (home key) for {@code away} of the app's clock and
     * brings it back, as the user does.
     */
    public void leaveFor(Activity activity, Duration away) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop();
                shadowOf(Looper.getMainLooper()).idleFor(away);
                controller.restart().resume();
            }
        }
    }

    /** The activity started last that has not finished. */
    public Activity current() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    /**
     * Signs in on the phone login screen as a user would: number, "get code", the code the
     * stand-in sent by SMS, "log in". Returns the screen the program reaches.
     */
    public Activity signIn(String phone) {
        launch();
        Activity login = runUntil(() -> current() instanceof PhoneLoginActivity, 5000);
        ((EditText) login.findViewById(R.id.enter_phone_number)).setText(phone);
        login.findViewById(R.id.get_verify_code).performClick();
        runUntil(() -> server.smsCode(phone) != null, 5000);
        ((EditText) login.findViewById(R.id.enter_verify_code)).setText(server.smsCode(phone));
        login.findViewById(R.id.login).performClick();
        return runUntil(() -> current() instanceof MainActivity, 8000);
    }

    /** The text of the last toast shown (the app's toasts carry their text in toast_text). */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_text);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** The requests the program sent to this path of the backend stand-in, oldest first. */
    public List<ApiServer.Recorded> sent(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /** The text of the tip popup shown last (a warning under the toolbar). */
    public String lastTip() {
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        return popup == null || !(popup.getContentView() instanceof TextView) ? null : ((TextView) popup.getContentView()).getText().toString();
    }

    /** The visible view of a view tree whose text passes the test. */
    static View find(View root, Predicate<String> text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.test(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity's class and the texts that are visible on it. */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getName() + " " + texts;
    }

    /** Adds the texts of the visible text views of a view tree. */
    static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
