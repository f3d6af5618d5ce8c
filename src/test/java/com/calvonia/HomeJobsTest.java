package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.FindHeaderZoneActivity;
import com.calvonia.search.activity.SearchActivity;
import com.calvonia.webview.BaseX5WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs of the home, find and search screens and of the Learning and Me tabs (ids of notes/jobs.md). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeJobsTest {

    private static final String NO_FIND_PAGE = "{\"banner\": [], \"modules\": [], \"guess_lectures\": []}";

    /** A stand-in that answers as the real backend does by default: no categories, an empty feed. */
    private static RunningApp start() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/v1/index/get_first_categories", "{\"category\": []}");
        app.server.put("/v1/index/info", NO_FIND_PAGE);
        return app;
    }

    @Test
    public void b1_theHomeTabHasOneTabPerCategoryAndItsSearchBoxOpensSearch() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/index/get_first_categories", "{\"category\": [{\"id\": 3, \"name\": \"职场\"},"
                + " {\"id\": 0, \"name\": \"无效\"}, {\"id\": 5, \"name\": \"亲子\"}]}");
        Activity main = app.signIn("13100131001");
        ViewPager pager = main.findViewById(R.id.viewPager);
        app.runUntil(() -> pager.getAdapter().getCount() == 3, 5000);
        // "推荐" comes first; a category without an id gets no tab.
        assertEquals(Arrays.asList("推荐", "职场", "亲子"), titles(pager));
        main.findViewById(R.id.search).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof SearchActivity, 3000) instanceof SearchActivity);
    }

    @Test
    public void b2_theDiscoverFeedShowsModulesAndGuessesAndOpensTheTappedOnesPage() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/index/info", "{\"banner\": [{\"image\": \"https://img.example/b1.png\", \"url\": \"\"}],"
                + " \"modules\": [{\"module_style\": \"2\", \"name\": \"精选课程\", \"contents\": ["
                + "{\"style_name\": \"default\", \"name\": \"课一\", \"obj_url\": \"https://h5.example/lecture/11\", \"lecture_mode\": \"default\"},"
                + "{\"style_name\": \"default\", \"name\": \"课二\", \"obj_url\": \"https://h5.example/channel/12\"}]}],"
                + " \"guess_lectures\": [{\"name\": \"猜一\", \"url\": \"https://h5.example/lecture/13\", \"lecture_mode\": \"audio\"},"
                + " {\"name\": \"猜二\", \"url\": \"https://h5.example/lecture/14\", \"lecture_mode\": \"live_v\"}]}");
        Activity main = app.signIn("13100131002");
        app.runUntil(() -> find(main, "猜二") != null, 5000);
        for (String text : new String[] {"精选课程", "课一", "课二", "猜你喜欢", "猜一"}) {
            assertNotNull(text, find(main, text));
        }
        assertLaunches(app, main, "课一", LectureDetailActivity.class, "lecture_id", 11);
        assertLaunches(app, main, "课二", ChannelDetailActivity.class, "channel_id", 12);
        assertLaunches(app, main, "猜一", RecordLectureDetailActivity.class, "lecture_id", 13);
        // A banner without a link only warns.
        ViewGroup bannerPages = (ViewGroup) first(main.findViewById(R.id.banner), ViewPager.class);
        bannerPages.getChildAt(0).performClick();
        assertNull(nextStarted(app, 300));
        assertEquals("数据出错(url为空)", RunningApp.lastToast());
    }

    @Test
    public void b4_aQuickEntryOpensItsZoneListWhoseItemsOpenTheirPages() throws Exception {
        RunningApp app = start();
        app.server.put("/app/config.json", "{\"quick_entries\": [{\"name\": \"免费专区\", \"link\": \"calvonia://freezone\"},"
                + " {\"name\": \"未知专区\", \"link\": \"calvonia://nozone\"}]}");
        app.server.put("/v1/index/recommend", "{\"recommends\": [{\"id\": 31, \"name\": \"免费一\", \"type\": \"lecture\", \"lecture_mode\": \"audio\"},"
                + " {\"id\": 32, \"name\": \"免费二\", \"type\": \"channel\"}]}");
        Activity main = app.signIn("13100131004");
        app.runUntil(() -> find(main, "未知专区") != null, 5000);
        // A zone the app does not know opens nothing.
        tap(find(main, "未知专区"));
        assertNull(nextStarted(app, 300));
        tap(find(main, "免费专区"));
        Activity zone = app.runUntil(() -> app.current() instanceof FindHeaderZoneActivity && find(app.current(), "免费二") != null, 5000);
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/index/recommend") && r.query.contains("type=free_zone")));
        assertLaunches(app, zone, "免费一", RecordLectureDetailActivity.class, "lecture_id", 31);
        assertLaunches(app, zone, "免费二", ChannelDetailActivity.class, "channel_id", 32);
    }

    // ---- helpers: drive the screens as a user would ----

    /** The page titles of a pager. */
    private static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    /** The shown text view with exactly this text, or null. */
    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of a type in a view tree. */
    private static View first(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view as a finger would: the nearest view that takes clicks gets it. */
    private static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** The next activity the program asks for, within {@code millis}, without starting it. */
    private static Intent nextStarted(RunningApp app, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app.app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Taps the text and checks the screen the program asks for and the id it hands over. */
    private static void assertLaunches(RunningApp app, Activity on, String text, Class<? extends Activity> screen, String key, int id) {
        tap(find(on, text));
        Intent next = nextStarted(app, 3000);
        assertNotNull(text, next);
        assertEquals(text, screen.getName(), next.getComponent().getClassName());
        assertEquals(text, id, next.getIntExtra(key, -1));
    }
}
