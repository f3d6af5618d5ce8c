/*
 * Drives the home, discover, search, Learning and Me screens end to end under Robolectric. Each
 * test builds a fresh RunningApp, puts canned JSON answers on its server by path, signs in with a
 * phone number, then taps views and checks three things: what appears, which requests were
 * recorded, and which activity the program asked to start. start() seeds answers for the category
 * list, the discover feed and recommended channels, so a test puts only the paths it cares about,
 * after calling it. Answers arrive asynchronously, so every check sits behind runUntil or
 * nextStarted, which run the main looper and wait in real time. Requested activities are taken as
 * intents and not launched unless a test hands one to app.start.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.cache.activity.MyDownloadActivity;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.CreateLectureActivity;
import com.calvonia.lecture.activity.IntroLectureActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.FindHeaderZoneActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.activity.SecondFindActivity;
import com.calvonia.main.activity.TeacherCenterActivity;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.search.activity.SearchActivity;
import com.calvonia.search.activity.SearchMoreResultActivity;
import com.calvonia.search.fragment.ResultSearchFragment;
import com.calvonia.settings.activity.GeneralSettingActivity;
import com.calvonia.share.activity.ShareCapturePicActivity;
import com.calvonia.webview.BaseX5WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

/** Jobs of the home, find and search screens and of the Learning and Me tabs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
// A tall screen: the lower rows of a feed are laid out without scrolling.
@Config(qualifiers = "w360dp-h1600dp")
public class HomeJobsTest {

    /** A new user's two gift bags. */
    private static final String BAGS = "{\"is_new_people\": true, \"new_people_level\": 2, \"can_receive\": ["
            + "{\"sign_text\": \"s1\", \"receive_type\": \"bonus\", \"money\": \"99\", \"lecture\": {\"id\": 71, \"channel_id\": 7, \"lecture_mode\": \"audio\","
            + " \"channel\": {\"name\": \"专栏一\", \"subtitle\": \"副标题一\", \"popular\": 120}}},"
            + " {\"sign_text\": \"s2\", \"receive_type\": \"bonus\", \"money\": \"59\", \"lecture\": {\"id\": 72, \"channel_id\": 8, \"lecture_mode\": \"default\","
            + " \"channel\": {\"name\": \"专栏二\", \"subtitle\": \"副标题二\", \"popular\": 23456}}}]}";

    /**
     * Used by start() as the default discover answer: no banner, no modules and no guesses, so the
     * feed binds with nothing in it unless a test puts its own.
     */
    private static final String NO_FIND_PAGE = "{\"banner\": [], \"modules\": [], \"guess_lectures\": []}";

    /** A stand-in that answers as the real backend does by default: no categories, an empty feed. */
    private static RunningApp start() throws Exception {
        // Each call builds a separate app and server, so tests share nothing through them. A test
        // that needs another answer puts the same path again afterwards and relies on that later
        // answer being the one served.
        RunningApp app = RunningApp.start();
        app.server.put("/v1/index/get_first_categories", "{\"category\": []}");
        app.server.put("/v1/index/info", NO_FIND_PAGE);
        app.server.put("/v1/recommend/channels", "{\"channels\": [], \"has_more\": false}");
        return app;
    }

    @Test
    public void theHomeTabHasOneTabPerCategoryAndItsSearchBoxOpensSearch() throws Exception {
        RunningApp app = start();
        // Three categories come in and the one with id 0 is dropped while 推荐 leads, so the pager
        // must reach 3 pages, not 4.
        app.server.put("/v1/index/get_first_categories", "{\"category\": [{\"id\": 3, \"name\": \"职场\"},"
                + " {\"id\": 0, \"name\": \"无效\"}, {\"id\": 5, \"name\": \"亲子\"}]}");
        Activity main = app.signIn("13100131001");
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The categories arrive asynchronously; the titles are read only after the count has
        // reached 3 or 5000 ms have passed.
        app.runUntil(() -> pager.getAdapter().getCount() == 3, 5000);
        // "推荐" comes first; a category without an id gets no tab.
        assertEquals(Arrays.asList("推荐", "职场", "亲子"), titles(pager));
        // Scrolled up, the header folds away the search box and shows the search icon beside the tabs.
        View icon = main.findViewById(R.id.searchImage);
        ((AppBarLayout) main.findViewById(R.id.app_bar)).setExpanded(false, false);
        // Collapsing without animation (second argument false) still needs a layout pass before
        // the icon counts as shown, hence the wait.
        app.runUntil(icon::isShown, 2000);
        assertTrue(icon.isShown());
        icon.performClick();
        // The activity runUntil hands back is asserted again below, because the wait can also end
        // on its timeout.
        Activity search = app.runUntil(() -> app.current() instanceof SearchActivity, 3000);
        assertTrue(search instanceof SearchActivity);
        // Finishing the first search screen lets the next wait tell a new instance apart by
        // identity: the search box must open a fresh screen, not bring back the old one.
        search.finish();
        main.findViewById(R.id.search).performClick();
        Activity again = app.runUntil(() -> app.current() instanceof SearchActivity && app.current() != search, 3000);
        assertTrue(again instanceof SearchActivity && again != search);
    }

    @Test
    public void theDiscoverFeedShowsModulesAndGuessesAndOpensTheTappedOnesPage() throws Exception {
        RunningApp app = start();
        // The module's two contents differ only in their link: a lecture link must open the
        // lecture page with the number from its path, a channel link the channel page. Of the two
        // guesses, only the audio one is tapped.
        app.server.put("/v1/index/info", "{\"banner\": [{\"image\": \"https://img.example/b1.png\", \"url\": \"\"}],"
                + " \"modules\": [{\"module_style\": \"2\", \"name\": \"精选课程\", \"contents\": ["
                + "{\"style_name\": \"default\", \"name\": \"课一\", \"obj_url\": \"https://h5.example/lecture/11\", \"lecture_mode\": \"default\"},"
                + "{\"style_name\": \"default\", \"name\": \"课二\", \"obj_url\": \"https://h5.example/channel/12\"}]}],"
                + " \"guess_lectures\": [{\"name\": \"猜一\", \"url\": \"https://h5.example/lecture/13\", \"lecture_mode\": \"audio\"},"
                + " {\"name\": \"猜二\", \"url\": \"https://h5.example/lecture/14\", \"lecture_mode\": \"live_v\"}]}");
        Activity main = app.signIn("13100131002");
        // Waiting for the last guess means the whole feed has been bound before the earlier texts
        // are checked.
        app.runUntil(() -> find(main, "猜二") != null, 5000);
        for (String text : new String[] {"精选课程", "课一", "课二", "猜你喜欢", "猜一"}) {
            assertNotNull(text, find(main, text));
        }
        // Lecture 11 has mode default and opens LectureDetailActivity. Guess 13 has mode audio and
        // opens RecordLectureDetailActivity. In each case the extra carries the number from the
        // end of the link.
        assertLaunches(app, main, "课一", LectureDetailActivity.class, "lecture_id", 11);
        assertLaunches(app, main, "课二", ChannelDetailActivity.class, "channel_id", 12);
        assertLaunches(app, main, "猜一", RecordLectureDetailActivity.class, "lecture_id", 13);
        // A banner without a link only warns.
        ViewGroup bannerPages = (ViewGroup) first(main.findViewById(R.id.banner), ViewPager.class);
        // The banner's first page is child 0 of the first ViewPager found inside the banner view.
        // Its url is empty.
        bannerPages.getChildAt(0).performClick();
        // No intent within 300 ms counts as nothing started. The toast then shows the reason.
        assertNull(nextStarted(app, 300));
        assertEquals("数据出错(url为空)", RunningApp.lastToast());
    }

    @Test
    public void aCategoryTabShowsItsSubCategoriesWithLiveAndRecommendedLectures() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/index/get_first_categories", "{\"category\": [{\"id\": 3, \"name\": \"职场\"}]}");
        // With one category the pager has two pages, 推荐 and 职场, and page 1 is that category's own
        // feed.
        app.server.put("/v1/category/get_feed", "{\"category\": {\"name\": \"职场\", \"sub_categories\":"
                + " [{\"id\": 31, \"name\": \"管理\"}, {\"id\": 32, \"name\": \"沟通\"}]}, \"modules\": []}");
        app.server.put("/v1/account/api_category_lecture_info", "{\"banner\": [],"
                + " \"starting\": {\"has_more\": false, \"ret\": [{\"id\": 41, \"name\": \"直播一\", \"lecture_mode\": \"default\", \"lecture_type\": \"open_lecture\"}]},"
                + " \"recommend\": {\"has_more\": false, \"ret\": [{\"id\": 42, \"name\": \"推荐一\", \"type\": \"channel\"},"
                + " {\"id\": 43, \"name\": \"推荐二\", \"type\": \"lecture\", \"lecture_mode\": \"video\", \"lecture_type\": \"open_lecture\"}]}}");
        Activity main = app.signIn("13100131003");
        ViewPager pager = main.findViewById(R.id.viewPager);
        app.runUntil(() -> pager.getAdapter().getCount() == 2, 5000);
        pager.setCurrentItem(1);
        app.runUntil(() -> find(main, "推荐二") != null, 5000);
        // The feed is asked for with the category id as pid. The lecture info is asked for with
        // the first sub-category's id, 31, and not with 32.
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/category/get_feed") && r.query.contains("pid=3")));
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/account/api_category_lecture_info") && r.query.contains("category=31")));
        for (String text : new String[] {"管理", "沟通", "正在直播", "更多推荐"}) {
            assertNotNull(text, find(main, text));
        }
        // These tests expect modes default and live_v to open LectureDetailActivity and modes
        // audio and video to open RecordLectureDetailActivity. A recommendation of type channel
        // opens the channel page under channel_id.
        assertLaunches(app, main, "直播一", LectureDetailActivity.class, "lecture_id", 41);
        assertLaunches(app, main, "推荐一", ChannelDetailActivity.class, "channel_id", 42);
        assertLaunches(app, main, "推荐二", RecordLectureDetailActivity.class, "lecture_id", 43);
    }

    @Test
    public void aQuickEntryOpensItsZoneListWhoseItemsOpenTheirPages() throws Exception {
        RunningApp app = start();
        // Quick entries come from the app config. The second link names a zone that the test
        // expects to open nothing.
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
        // The zone screen counts as ready only once it is current and its last item is shown.
        Activity zone = app.runUntil(() -> app.current() instanceof FindHeaderZoneActivity && find(app.current(), "免费二") != null, 5000);
        // The free zone link must turn into a recommend request with type=free_zone.
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/index/recommend") && r.query.contains("type=free_zone")));
        assertLaunches(app, zone, "免费一", RecordLectureDetailActivity.class, "lecture_id", 31);
        assertLaunches(app, zone, "免费二", ChannelDetailActivity.class, "channel_id", 32);
    }

    @Test
    public void searchShowsHotWordsThenTheResultsOfATypedKeywordByKind() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/board/search/recommends", "{\"recommends\": [{\"word\": \"理财\"}, {\"word\": \"育儿\"}]}");
        app.server.put("/v1/recommend/channels", "{\"channels\": [{\"id\": 51, \"name\": \"热门专栏\"}]}");
        // Answers are put per kind through the query: lecture and channel get records here, and
        // the test expects no section for any other kind.
        app.server.put("/v1/board/search?type=lecture", "{\"has_more\": true, \"records\": ["
                + "{\"id\": 61, \"name\": \"理财入门\", \"lecture_mode\": \"audio\", \"lecture_type\": \"pay_lecture\", \"money\": 1990},"
                + " {\"id\": 62, \"name\": \"理财直播\", \"lecture_mode\": \"default\", \"image_mode\": \"picture\", \"lecture_type\": \"open_lecture\"}]}");
        app.server.put("/v1/board/search?type=channel", "{\"has_more\": false, \"records\": [{\"id\": 63, \"name\": \"理财专栏\", \"lecture_count\": 12}]}");
        Activity main = app.signIn("13100131005");
        main.findViewById(R.id.search).performClick();
        Activity search = app.runUntil(() -> app.current() instanceof SearchActivity
                && find(app.current(), "热门专栏") != null && find(app.current(), "育儿") != null, 5000);
        assertNotNull(find(search, "理财"));
        assertNotNull(find(search, "育儿"));
        // Blank input searches nothing.
        EditText bar = search.findViewById(R.id.searchBar);
        // Two spaces count as blank, so the tap must record no search request.
        bar.setText("  ");
        search.findViewById(com.shifang.edu.R.id.search).performClick();
        // A condition that is never true just runs the app for 800 ms, long enough for a request
        // to be recorded if one had been sent.
        app.runUntil(() -> false, 800);
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.equals("/v1/board/search")));

        bar.setText("理财");
        search.findViewById(com.shifang.edu.R.id.search).performClick();
        // The wait ends on the channel row plus at least three keyword requests. The assertion
        // below then pins the count at exactly three.
        app.runUntil(() -> find(search, "理财专栏") != null && app.server.requests().stream()
                .filter(r -> r.path.equals("/v1/board/search") && r.query.contains("q=%E7%90%86%E8%B4%A2")).count() >= 3, 5000);
        assertEquals(3, app.server.requests().stream().filter(r -> r.path.equals("/v1/board/search") && r.query.contains("q=%E7%90%86%E8%B4%A2")).count());
        // Channels come before lectures; only kinds with records get a section.
        assertNotNull(find(search, "专栏"));
        // lecture_count 12 renders as 共12节课. money 1990 renders as ¥19.9, so prices arrive in
        // hundredths: 1990 / 100 = 19.9.
        assertNotNull(find(search, "共12节课"));
        assertNotNull(find(search, "¥19.9"));
        // No kind with records maps to 直播间, so that heading must stay out.
        assertNull(find(search, "直播间"));
        assertLaunches(app, search, "理财入门", RecordLectureDetailActivity.class, "lecture_id", 61);
        assertLaunches(app, search, "理财直播", LectureDetailActivity.class, "lecture_id", 62);
        assertLaunches(app, search, "理财专栏", ChannelDetailActivity.class, "channel_id", 63);
    }

    @Test
    public void aLectureOpensOnThePageItsModeAsksForOrPlaysInTheBackground() throws Exception {
        RunningApp app = start();
        // The banner links lecture 21, whose page is decided only by its info answer. Style 10
        // rows carry listen_lecture ids and modes. Lecture 24 has an empty audio url and the
        // status transcoding.
        app.server.put("/v1/index/info", "{\"banner\": [{\"image\": \"b.png\", \"url\": \"https://h5.example/lecture/21\"}], \"guess_lectures\": [],"
                + " \"modules\": [{\"module_style\": \"10\", \"contents\": ["
                + "{\"title\": \"视频课\", \"content_id\": 1, \"listen_lecture_id\": 22, \"listen_lecture_mode\": \"video\"},"
                + " {\"title\": \"音频课\", \"content_id\": 2, \"listen_lecture_id\": 23, \"listen_lecture_mode\": \"audio\"},"
                + " {\"title\": \"坏音频\", \"content_id\": 3, \"listen_lecture_id\": 24, \"listen_lecture_mode\": \"audio\"}]}]}");
        app.server.put("/v1/operating/api/lecture/21/info", "{\"lecture_info\": {\"id\": 21, \"lecture_mode\": \"live_v\"}}");
        app.server.put("/v1/lecture/22/info", "{\"lecture\": {\"id\": 22, \"lecture_mode\": \"video\"},"
                + " \"video_info\": {\"qcloud_video_file_id\": \"v22\", \"status\": \"normal\"}}");
        app.server.put("/v1/lecture/23/info", "{\"lecture\": {\"id\": 23, \"name\": \"音频课\", \"lecture_mode\": \"audio\"},"
                + " \"audio_info\": {\"audio_url\": \"http://127.0.0.1:1/a23.mp3\", \"audio_status\": \"normal\", \"audio_length\": 60}}");
        app.server.put("/v1/lecture/23/audio/info", "{\"role\": {}, \"lecture\": {\"id\": 23, \"lecture_mode\": \"audio\", \"lecture_type\": \"open_lecture\"},"
                + " \"audios\": [{\"msgId\": 23, \"url\": \"http://127.0.0.1:1/a23.mp3\", \"length\": 60}]}");
        app.server.put("/v1/lecture/24/info", "{\"lecture\": {\"id\": 24, \"lecture_mode\": \"audio\"},"
                + " \"audio_info\": {\"audio_url\": \"\", \"audio_status\": \"transcoding\"}}");
        Activity main = app.signIn("13100131006");
        app.runUntil(() -> find(main, "坏音频") != null, 5000);
        // A banner's lecture asks the server which page its mode needs.
        ((ViewGroup) first(main.findViewById(R.id.banner), ViewPager.class)).getChildAt(0).performClick();
        // The answer for 21 gives mode live_v, which leads to LectureDetailActivity.
        Intent page = nextStarted(app, 3000);
        assertEquals(LectureDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(21, page.getIntExtra("lecture_id", -1));
        // A video opens its page; an audio plays in the background; one without playable media says so.
        row(find(main, "视频课")).findViewById(R.id.iv_btn_play_status_fro).performClick();
        page = nextStarted(app, 3000);
        assertEquals(RecordLectureDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(22, page.getIntExtra("lecture_id", -1));
        row(find(main, "音频课")).findViewById(R.id.iv_btn_play_status_fro).performClick();
        // The audio lecture's audio info must be fetched before playback is handed over. The 300
        // ms run afterwards lets that hand-off finish before BgPlayerHelper's current lecture is
        // read.
        app.runUntil(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/lecture/23/audio/info")), 3000);
        app.runUntil(() -> false, 300);
        assertEquals(23, BgPlayerHelper.getInstance().getCurrentLectureId());
        assertEquals("audio", BgPlayerHelper.getInstance().getCurrentLecture().getLecture().getLecture_mode());
        // Lecture 24's empty url and transcoding status must end in this toast instead of a page
        // or playback.
        row(find(main, "坏音频")).findViewById(R.id.iv_btn_play_status_fro).performClick();
        app.runUntil(() -> "该课程暂时无法播放~".equals(RunningApp.lastToast()), 3000);
        assertEquals("该课程暂时无法播放~", RunningApp.lastToast());
    }

    @Test
    public void aNewUserAtLevelTwoGetsTheGiftBagsPageOnTheLearningTab() throws Exception {
        RunningApp app = start();
        // The path carries the last six digits of the phone number used to sign in: 13100131009
        // gives 131009. An answer on any other id would never be fetched.
        app.server.put("/v1/personal_center/my_weike/131009/new_people_identity", BAGS);
        Activity main = app.signIn("13100131009");
        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        app.runUntil(() -> find(main, "副标题一") != null, 5000);
        assertNotNull(find(main, "专栏一"));
        // popular 120 shows as it is. popular 23456 shows as 2.3万人气: 23456 / 10000 = 2.3456, kept
        // to one decimal.
        assertNotNull(find(main, "120人气"));
        // That line belongs to the plain learning page, so its absence shows the bags page took
        // its place.
        assertNull(find(main, "今天的努力，是为了明天的成长！"));
        // The pages wrap around: next, next is the first again.
        main.findViewById(R.id.next_bags).performClick();
        assertNotNull(find(main, "专栏二"));
        assertNotNull(find(main, "2.3万人气"));
        main.findViewById(R.id.next_bags).performClick();
        assertNotNull(find(main, "专栏一"));
    }

    @Test
    public void claimingAGiftBagOpensItsLectureAndTurnsTheTabToLearning() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/personal_center/my_weike/131010/new_people_identity", BAGS);
        app.server.put("/v1/personal_center/my_weike/131010/receive_exclusive_lecture", "{\"lecture_id\": 72, \"inviter_id\": 9}");
        Activity main = app.signIn("13100131010");
        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        app.runUntil(() -> find(main, "副标题一") != null, 5000);
        // Paging once first makes the claim act on the second bag, lecture 72 with sign s2, rather
        // than the first.
        main.findViewById(R.id.next_bags).performClick();
        main.findViewById(R.id.iv_get_bags).performClick();
        // The page's lecture id comes from the receive answer. Inviter 9 rides along in a HashMap
        // extra named map.
        Intent page = nextStarted(app, 5000);
        assertEquals(LectureDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(72, page.getIntExtra("lecture_id", -1));
        assertEquals(9, ((java.util.HashMap<?, ?>) page.getSerializableExtra("map")).get("inviter_id"));
        // The choice request's form fields must name the claimed bag. findFirst().get() throws if
        // no such request was recorded, which fails the test.
        ApiServer.Recorded choice = app.server.requests().stream()
                .filter(r -> r.path.equals("/v1/personal_center/my_weike/131010/new_people_choice")).findFirst().get();
        assertEquals(72, choice.fields.get("lecture_id").getAsInt());
        assertEquals("s2", choice.fields.get("sign_text").getAsString());
        // Once a bag is claimed, the tab must switch from the bags to the learning page.
        app.runUntil(() -> find(main, "今天的努力，是为了明天的成长！") != null, 3000);
        assertNotNull(find(main, "今天的努力，是为了明天的成长！"));
    }

    @Test
    public void theLearningDashboardShowsTheStatsAndTheLevelDialogSharesTheAchievement() throws Exception {
        RunningApp app = start();
        // The counts are expected as 35分钟, 4天 and 20天. level_prompt 1 asks for the level dialog.
        app.server.put("/v1/personal_center/my_weike/131011/learn_stat", "{\"today_learn_time\": 35, \"consecutive_days\": 4,"
                + " \"total_learn_days\": 20, \"level\": 3, \"level_prompt\": 1}");
        app.server.put("/v1/personal_center/my_weike/131011/learn_stat_share", "{\"share_url\": \"https://img.example/share-131011.png\"}");
        Activity main = app.signIn("13100131011");
        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        app.runUntil(() -> find(main, "35分钟") != null, 5000);
        assertNotNull(find(main, "4天"));
        assertNotNull(find(main, "20天"));
        // With no nickname from the server, the name shown is 用户 plus the phone's last four
        // digits: 13100131011 gives 1011.
        assertNotNull(find(main, "用户1011"));
        // Level prompt 1 shows the level dialog; its picture shares the achievement.
        app.runUntil(() -> dialog(main, "level_dialog_tag") != null, 3000);
        dialog(main, "level_dialog_tag").getView().findViewById(R.id.iv_main).performClick();
        Intent share = nextStarted(app, 3000);
        assertEquals(ShareCapturePicActivity.class.getName(), share.getComponent().getClassName());
        // share_url from learn_stat_share must reach the share screen unchanged as picPath.
        assertEquals("https://img.example/share-131011.png", share.getStringExtra("picPath"));
    }

    @Test
    public void theLearningListsShowRecentMineAndComingAndARecordCanBeRemoved() throws Exception {
        RunningApp app = start();
        String me = "/v1/personal_center/my_weike/131012/";
        app.server.put(me + "history_lectures", "{\"has_more\": false, \"next_offset\": 2, \"lectures\": ["
                + "{\"id\": 81, \"name\": \"历史一\", \"lecture_mode\": \"audio\", \"rate\": 66.7},"
                + " {\"id\": 82, \"name\": \"历史二\", \"lecture_mode\": \"default\", \"rate\": 10}]}");
        app.server.put(me + "my_lectures", "{\"has_more\": false, \"lectures\": [{\"id\": 83, \"name\": \"我的一\", \"type\": \"lecture\","
                + " \"lecture_mode\": \"live_v\", \"granted_time\": 1700000000}, {\"id\": 84, \"name\": \"我的二\", \"type\": \"channel\", \"granted_time\": 1700000000}],"
                + " \"starting_data\": {\"ing_lectures\": [{\"id\": 85, \"name\": \"直播中课\", \"start_time\": 1700000000}], \"coming_lectures\": []}}");
        // An empty buy_record list must leave that list without a tab, so only three titles
        // remain.
        app.server.put(me + "pay_invoice_record", "{\"has_more\": false, \"buy_record\": []}");
        app.server.put("/v1/lecture/81/info", "{\"lecture\": {\"id\": 81, \"lecture_mode\": \"audio\", \"lecture_type\": \"open_lecture\"}, \"role\": {}}");
        Activity main = app.signIn("13100131012");
        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        app.runUntil(() -> find(main, "历史二") != null, 5000);
        // tabLayout only serves to reach the window's root. The lists pager is the first
        // BaseViewPager there, searched depth first.
        ViewPager lists = (ViewPager) first(main.findViewById(R.id.tabLayout).getRootView(), com.calvonia.widget.view.BaseViewPager.class);
        app.runUntil(() -> lists.getAdapter().getCount() == 3, 3000);
        // A list with nothing in it gets no tab.
        assertEquals(Arrays.asList("最近学习", "全部课程", "即将开始"), titles(lists));
        // rate 66.7 shows as 66%: the fraction is cut, not rounded up to 67.
        assertNotNull(find(main, "66%"));
        assertLaunches(app, main, "历史一", RecordLectureDetailActivity.class, "lecture_id", 81);

        // Removing a record deletes it on the server and refills the list with the next one there.
        app.server.put(me + "history_lectures", "{\"has_more\": false, \"lectures\": [{\"id\": 86, \"name\": \"历史三\"}]}");
        row(find(main, "历史二")).findViewById(R.id.iv_delete).performClick();
        // The confirmation is the latest dialog shown, and its positive button sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> find(main, "历史三") != null, 3000);
        assertTrue(app.server.requests().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals(me + "delete_lecture_record/82/history_lecture")));
        // Two rows minus the removed one leave one row, so the refill asks for one record starting
        // at offset 1.
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals(me + "history_lectures") && r.query.startsWith("offset=1&limit=1")));
        assertEquals("已移除学习记录", RunningApp.lastToast());
        assertNull(find(main, "历史二"));
        assertNotNull(find(main, "历史一"));

        // Page 1 is 全部课程. Its channel entry 84 opens under channel_id.
        lists.setCurrentItem(1);
        app.runUntil(() -> find(main, "我的二") != null, 3000);
        assertLaunches(app, main, "我的二", ChannelDetailActivity.class, "channel_id", 84);
    }

    @Test
    public void theMeTabShowsProfileCountersAndEntriesThatOpenTheirPages() throws Exception {
        RunningApp app = start();
        // The ad window is in milliseconds: it opened a minute ago and closes in an hour, so the
        // ad is current.
        long now = System.currentTimeMillis();
        app.server.put("/app/config.json", "{\"profile_ad\": {\"img_url\": \"https://img.example/ad.png\", \"start_time\": " + (now - 60000)
                + ", \"expire_time\": " + (now + 3600000) + ", \"target\": \"calvonia://lecture?lecture_id=91\"}}");
        // The introduction's \r\n is expected as one space. balance 1234 is expected as ¥12.34
        // (1234 / 100). unread 3 is expected as 3条未读. Of the three entries, only 客服 lacks a url.
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 131013, \"nickname\": \"王老师\", \"avatar_url\": \"https://img.example/a.png\", \"introduction\": \"讲理财\\r\\n十年\"},"
                + " \"stats\": {\"balance\": 1234, \"unread_message_count\": 3, \"coupon_number\": 0},"
                + " \"my_liveroom\": {\"id\": 101, \"name\": \"王老师的直播间\"},"
                + " \"btns\": [[{\"page\": \"wallet\", \"name\": \"钱包\", \"url\": \"https://h5.example/wallet\"},"
                + " {\"page\": \"customer_service\", \"name\": \"客服\"}, {\"page\": \"help\", \"name\": \"帮助\", \"url\": \"https://h5.example/help\"}]]}");
        Activity main = app.signIn("13100131013");
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> find(main, "王老师的直播间") != null, 5000);
        for (String text : new String[] {"王老师", "讲理财 十年", "我的下载", "¥12.34", "消息", "3条未读", "帮助"}) {
            assertNotNull(text, find(main, text));
        }
        // The wallet entry opens the web page and passes its url under url.
        assertEquals("https://h5.example/wallet", opens(app, find(main, "钱包"), BaseX5WebActivity.class).getStringExtra("url"));
        // The downloads open once the user has allowed storage.
        tap(find(main, "我的下载"));
        assertNull(nextStarted(app, 300));
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        opens(app, find(main, "我的下载"), MyDownloadActivity.class);
        opens(app, main.findViewById(R.id.setting), GeneralSettingActivity.class);
        // Both liveroom buttons sit in the row holding the liveroom's name. Each passes id 101,
        // but under a different key.
        assertEquals(101, opens(app, row(find(main, "王老师的直播间")).findViewById(R.id.btn_teacher_center), TeacherCenterActivity.class)
                .getIntExtra("selected_liveroom_id", -1));
        assertEquals(101, opens(app, row(find(main, "王老师的直播间")).findViewById(R.id.view_liveroom_mask), LiveroomDetailActivity.class)
                .getIntExtra("liveroom_id", -1));
        // The lecture_id query parameter of the ad's target, 91, becomes the lecture page's id.
        assertEquals(91, opens(app, main.findViewById(R.id.ads_image), LectureDetailActivity.class).getIntExtra("lecture_id", -1));
        // An entry without a link only warns.
        tap(find(main, "客服"));
        assertNull(nextStarted(app, 300));
        assertEquals("链接为空", RunningApp.lastToast());
    }

    @Test
    public void theIntroToCreatingALectureLeadsToTheCreateForm() throws Exception {
        RunningApp app = start();
        // An account with empty stats and no entries. The intro entry must still appear.
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 131014, \"nickname\": \"新老师\", \"avatar_url\": \"https://img.example/b.png\"}, \"stats\": {}, \"btns\": []}");
        Activity main = app.signIn("13100131014");
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> main.findViewById(R.id.rl_intro_create_lecture) != null, 5000);
        main.findViewById(R.id.rl_intro_create_lecture).performClick();
        app.runUntil(() -> false, 300);
        // The intro is a DialogFragment under that tag in the current tab fragment's child
        // manager. The 300 ms run before this lets it be added.
        DialogFragment intro = (DialogFragment) ((MainActivity) main).currentFragment.getChildFragmentManager()
                .findFragmentByTag("IntroCreateLectureFragment");
        View pages = intro.getView();
        assertNotNull(find(pages, "音视频互动授课"));
        assertEquals(3, ((ViewPager) pages.findViewById(R.id.viewPager)).getAdapter().getCount());
        Intent next = opens(app, pages.findViewById(com.shifang.edu.R.id.tv_go), IntroLectureActivity.class);
        // Unlike the other intents, this one is launched with app.start, so that its own go button
        // can be tapped.
        Activity introPage = app.start(next);
        Intent form = opens(app, introPage.findViewById(com.shifang.edu.R.id.tv_go), CreateLectureActivity.class);
        // The default is 0, so reading -1 proves the form was asked for with liveroomId set to -1
        // explicitly.
        assertEquals(-1, form.getIntExtra("liveroomId", 0));
    }

    // ---- the rules and error paths these jobs rest on ----

    @Test
    public void aCurrentNoticeAndOperationShowAndTheGuessRowChangesOnRequest() throws Exception {
        RunningApp app = start();
        long now = System.currentTimeMillis();
        // The notice window is in milliseconds and is for os_type Android. The operation below
        // closes with end_time rather than expire_time.
        app.server.put("/app/config.json", "{\"notice\": {\"os_type\": \"Android\", \"content\": \"今晚系统维护\", \"start_time\": " + (now - 60000)
                + ", \"expire_time\": " + (now + 3600000) + "}}");
        app.server.put("/v1/app/operation?position=find", "{\"img_url\": \"https://img.example/op.png\", \"start_time\": " + (now - 60000)
                + ", \"end_time\": " + (now + 3600000) + ", \"target\": \"calvonia://channel?channel_id=95\"}");
        // The guesses carry only names, and only their texts are checked.
        app.server.put("/v1/index/info", "{\"banner\": [], \"modules\": [], \"guess_lectures\": [{\"name\": \"猜一\"}, {\"name\": \"猜二\"}]}");
        app.server.put("/v1/index/random_lectures", "{\"guess_lectures\": [{\"name\": \"换一\"}, {\"name\": \"换二\"}]}");
        Activity main = app.signIn("13100131021");
        app.runUntil(() -> find(main, "猜二") != null, 5000);
        assertNotNull(find(main, "今晚系统维护"));
        assertEquals(95, opens(app, main.findViewById(R.id.operating_image), ChannelDetailActivity.class).getIntExtra("channel_id", -1));
        // The change answer must replace the guess row: the new names appear and the old ones are
        // gone.
        main.findViewById(R.id.changeGuess).performClick();
        app.runUntil(() -> find(main, "换二") != null, 3000);
        assertNotNull(find(main, "换一"));
        assertNull(find(main, "猜一"));
    }

    @Test
    public void aLimitedOfferCountdownRestsWhileTheFeedIsPagedAwayAndRunsOnWhenItIsBack() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/index/get_first_categories", "{\"category\": [{\"id\": 3, \"name\": \"职场\"}, {\"id\": 5, \"name\": \"亲子\"}]}");
        // end_time is in seconds, two hours ahead (millis / 1000 + 7200), so the countdown cannot
        // reach zero while the test runs.
        app.server.put("/v1/index/info", "{\"banner\": [], \"guess_lectures\": [], \"modules\": [{\"module_style\": \"1\", \"name\": \"限时特惠\","
                + " \"end_time\": " + (System.currentTimeMillis() / 1000 + 7200) + ", \"contents\": [{\"style_name\": \"default\", \"name\": \"课一\"}]}]}");
        Activity main = app.signIn("13100131031");
        app.runUntil(() -> find(main, "限时特惠") != null, 5000);
        View countdown = main.findViewById(R.id.countdownView);
        TextView seconds = countdown.findViewById(R.id.count_down_tv_sec);
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Two tabs on, the feed's page is taken down: its countdown ticks no more.
        pager.setCurrentItem(2, false);
        // The detachment is awaited first, so the reading below is taken only after the view has
        // left the window.
        app.runUntil(() -> !countdown.isAttachedToWindow(), 2000);
        String shown = seconds.getText().toString();
        // idleFor moves the looper clock three seconds ahead. An unchanged text shows that no tick
        // ran while detached.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(shown, seconds.getText().toString());
        // Back on the feed, it counts on.
        pager.setCurrentItem(0, false);
        app.runUntil(countdown::isAttachedToWindow, 2000);
        // Three more seconds after reattaching must change the seconds shown.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(!shown.equals(seconds.getText().toString()));
    }

    @Test
    public void aCategoryModuleOpensTheCategoryScreenWhoseLiveSectionPagesInPlace() throws Exception {
        RunningApp app = start();
        // Style 666 carries its categories under categoryProxy, and id 3 must become the pid
        // extra.
        app.server.put("/v1/index/info", "{\"banner\": [], \"guess_lectures\": [],"
                + " \"modules\": [{\"module_style\": \"666\", \"categoryProxy\": [{\"id\": 3, \"name\": \"职场\"}]}]}");
        app.server.put("/v1/category/get_feed", "{\"category\": {\"name\": \"职场\", \"sub_categories\": [{\"id\": 31, \"name\": \"管理\"}]}}");
        // has_more true on the first live page brings a 更多 row. The second page's answer says
        // false.
        app.server.put("/v1/account/api_category_lecture_info", "{\"starting\": {\"has_more\": true, \"ret\": "
                + "[{\"id\": 41, \"name\": \"直播一\", \"lecture_mode\": \"default\", \"lecture_type\": \"open_lecture\"}]}}");
        app.server.put("/v1/account/api_get_starting_lecture", "{\"has_more\": false, \"ret\": "
                + "[{\"id\": 44, \"name\": \"直播二\", \"lecture_mode\": \"default\", \"lecture_type\": \"open_lecture\"}]}");
        Activity main = app.signIn("13100131022");
        app.runUntil(() -> main.findViewById(R.id.categoryImg) != null, 5000);
        Intent category = opens(app, main.findViewById(R.id.categoryImg), SecondFindActivity.class);
        assertEquals(3, category.getIntExtra("pid", -1));
        // This screen is launched for real, so its live section can be paged.
        Activity screen = app.start(category);
        app.runUntil(() -> find(screen, "直播一") != null, 5000);
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/category/get_feed") && r.query.contains("pid=3")));
        tap(find(screen, "更多"));
        app.runUntil(() -> find(screen, "直播二") != null, 3000);
        // The second page is asked for with p=2 and added in place: the first page's row stays and
        // the 更多 row goes.
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/account/api_get_starting_lecture") && r.query.contains("p=2")));
        // The last page has no more row.
        assertNull(find(screen, "更多"));
        assertNotNull(find(screen, "直播一"));
    }

    @Test
    public void aRecommendTabShowsItsCardsAlsoBesideAModuleAndALectureWithoutAStyleOrType() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/index/get_first_categories", "{\"category\": [{\"id\": 3, \"name\": \"职场\"}]}");
        // A sub-category with id 0 still loads here. Of the two modules, the first has no style or
        // contents and the card in the second has no type, yet style 7 must still render its name,
        // desc and card.
        app.server.put("/v1/category/get_feed", "{\"category\": {\"name\": \"职场\", \"sub_categories\": [{\"id\": 0, \"name\": \"推荐\"}]},"
                + " \"modules\": [{\"name\": \"新模块\"}, {\"module_style\": \"7\", \"name\": \"专题一\", \"desc\": \"专题说明\","
                + " \"contents\": [{\"id\": 45, \"name\": \"专题课\"}]}]}");
        Activity main = app.signIn("13100131027");
        ViewPager pager = main.findViewById(R.id.viewPager);
        app.runUntil(() -> pager.getAdapter().getCount() == 2, 5000);
        pager.setCurrentItem(1);
        app.runUntil(() -> find(main, "专题课") != null, 5000);
        assertNotNull(find(main, "专题一"));
        assertNotNull(find(main, "专题说明"));
    }

    @Test
    public void aSearchedKeywordIsKeptForTheNextVisitAndMoreListsAllOfAKind() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/board/search?type=lecture", "{\"has_more\": true, \"records\": [{\"id\": 61, \"name\": \"育儿一\", \"lecture_type\": \"open_lecture\"}]}");
        Activity main = app.signIn("13100131023");
        main.findViewById(R.id.search).performClick();
        Activity search = app.runUntil(() -> app.current() instanceof SearchActivity, 3000);
        ((EditText) search.findViewById(R.id.searchBar)).setText("育儿");
        // Idling after setText lets the text-change handling run before the search is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(com.shifang.edu.R.id.search).performClick();
        app.runUntil(() -> find(search, "育儿一") != null, 5000);
        Intent more = opens(app, search.findViewById(R.id.checkMore), SearchMoreResultActivity.class);
        // The test expects type 6 and the typed keyword to be handed to the more screen.
        assertEquals(6, more.getIntExtra("type", 0));
        assertEquals("育儿", more.getStringExtra("keyWord"));
        search.findViewById(R.id.searchCancel).performClick();
        app.runUntil(() -> app.current() instanceof MainActivity, 3000);
        // The finished search screen is torn down, so the keyword shown on the next visit cannot
        // come from its views.
        app.destroy(search);
        main.findViewById(R.id.search).performClick();
        Activity again = app.runUntil(() -> app.current() instanceof SearchActivity && app.current() != search, 3000);
        // Focusing the empty bar must show the kept keyword, and tapping it must search it again.
        again.findViewById(R.id.searchBar).requestFocus();
        app.runUntil(() -> find(again, "育儿") != null, 3000);
        tap(find(again, "育儿"));
        app.runUntil(() -> find(again, "育儿一") != null, 5000);
        assertNotNull(find(again, "育儿一"));
    }

    @Test
    public void anyoneButANewUserAtLevelTwoGetsTheLearningPageWhichEncouragesWithoutStats() throws Exception {
        RunningApp app = start();
        // Only the level differs from BAGS. At level 1 the same bags must yield the learning page.
        app.server.put("/v1/personal_center/my_weike/131024/new_people_identity", BAGS.replace("\"new_people_level\": 2", "\"new_people_level\": 1"));
        Activity main = app.signIn("13100131024");
        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        app.runUntil(() -> find(main, "今天的努力，是为了明天的成长！") != null, 5000);
        assertNotNull(find(main, "今天的努力，是为了明天的成长！"));
        assertNull(find(main, "专栏一"));
    }

    @Test
    public void aFailedBagsCheckOffersARetryThatShowsTheLearningPage() throws Exception {
        RunningApp app = start();
        String bags = "/v1/personal_center/my_weike/131025/new_people_identity";
        // The check is refused with status 500. The waits that follow end once a request for it
        // has been recorded, plus 500 ms for the error page to show.
        app.server.refuse(bags, 500, "服务器繁忙");
        Activity main = app.signIn("13100131025");
        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        app.runUntil(() -> !app.sent(bags).isEmpty(), 5000);
        app.runUntil(() -> false, 500);
        // The failed check leaves the error page up, and a tap on it asks again.
        app.server.refuse(bags, 0, "");
        ViewGroup page = (ViewGroup) first(((MainActivity) main).currentFragment.getView(), com.widget.dialog.PageLayout.class);
        // PageLayout's children are scanned from the last down to index 1, and the first visible
        // one is tapped. Child 0 is never tapped.
        for (int i = page.getChildCount() - 1; i > 0; i--) {
            if (page.getChildAt(i).getVisibility() == View.VISIBLE) {
                page.getChildAt(i).performClick();
                break;
            }
        }
        app.runUntil(() -> find(main, "今天的努力，是为了明天的成长！") != null, 5000);
        assertNotNull(find(main, "今天的努力，是为了明天的成长！"));
    }

    @Test
    public void aNewUserAtLevelTwoWithNoBagLeftCanStillPageTheBags() throws Exception {
        RunningApp app = start();
        // Level 2 with an empty can_receive list: paging over zero bags must leave the page
        // controls in place.
        app.server.put("/v1/personal_center/my_weike/131026/new_people_identity", "{\"is_new_people\": true, \"new_people_level\": 2, \"can_receive\": []}");
        Activity main = app.signIn("13100131026");
        main.findViewById(R.id.tv_bottom_tab_recommend).performClick();
        app.runUntil(() -> main.findViewById(R.id.pre_bags) != null && main.findViewById(R.id.pre_bags).isShown(), 5000);
        main.findViewById(R.id.pre_bags).performClick();
        main.findViewById(R.id.next_bags).performClick();
        // Running after both taps lets any posted work happen before the back control is checked
        // again.
        app.runUntil(() -> false, 300);
        assertTrue(main.findViewById(R.id.pre_bags).isShown());
    }

    @Test
    public void aKeywordCorrectedRightAfterItsSearchShowsEachSectionOnce() throws Exception {
        RunningApp app = start();
        app.server.put("/v1/board/search?type=lecture", "{\"has_more\": false, \"records\": [{\"id\": 61, \"name\": \"育儿一\", \"lecture_type\": \"open_lecture\"}]}");
        app.server.put("/v1/board/search?type=channel", "{\"has_more\": false, \"records\": [{\"id\": 63, \"name\": \"育儿专栏\", \"lecture_count\": 12}]}");
        Activity main = app.signIn("13100131028");
        main.findViewById(R.id.search).performClick();
        SearchActivity search = (SearchActivity) app.runUntil(() -> app.current() instanceof SearchActivity, 3000);
        EditText bar = search.findViewById(R.id.searchBar);
        // The corrected keyword is searched right after the first one without waiting, so both
        // searches are in flight together.
        bar.setText("育");
        search.findViewById(com.shifang.edu.R.id.search).performClick();
        bar.setText("育儿");
        search.findViewById(com.shifang.edu.R.id.search).performClick();
        app.runUntil(() -> find(search, "育儿专栏") != null, 5000);
        // An extra second lets any late answer of the first search land before the rows are
        // counted.
        app.runUntil(() -> false, 1000);
        // One header and one row for channels plus one header and one row for lectures gives 4.
        // Any repeated section would push the count above 4.
        View list = ((ResultSearchFragment) search.getSupportFragmentManager()
                .findFragmentByTag(ResultSearchFragment.class.getSimpleName())).getScrollableView();
        // A header and a row for the channels, then for the lectures.
        assertEquals(4, ((android.support.v7.widget.RecyclerView) list).getAdapter().getItemCount());
    }

    // ---- helpers: drive the screens as a user would ----

    /** The page titles of a pager. */
    private static List<String> titles(ViewPager pager) {
        // Titles are read by position from 0 to count - 1. String.valueOf turns a null title into
        // the text "null" rather than failing.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    /** The shown text view with exactly this text, or null. */
    private static TextView find(Activity activity, String text) {
        // Only the activity's own decor view is searched, so views in separate dialog windows are
        // not reached.
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Equality holds after strip(), which trims both ends. A view whose text merely contains the
     * target does not match, and the result is cast to TextView.
     */
    private static TextView find(View view, String text) {
        // Titles may carry a lead of spaces that makes room for a badge.
        return (TextView) RunningApp.find(view, shown -> text.equals(shown.strip()));
    }

    /** The first view of a type in a view tree. */
    private static View first(View view, Class<?> type) {
        // The search is depth first and pre-order: a view is checked before its children, and the
        // first match in child order wins. It returns null if nothing matches.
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

    /** The list row a view sits in. */
    private static View row(View view) {
        // The climb stops at the child of a RecyclerView, so the view must sit inside one.
        // Otherwise the climb reaches a parent that is not a View, and the cast fails.
        View row = view;
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps a view as a finger would: the nearest view that takes clicks gets it. */
    private static void tap(View view) {
        // The climb stops at the root, the first parent that is not a View, and clicks it even if
        // it has no listener.
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** The next activity the program asks for, within {@code millis}, without starting it. */
    private static Intent nextStarted(RunningApp app, long millis) {
        // The deadline is in real milliseconds, not looper time.
        long end = System.currentTimeMillis() + millis;
        do {
            // Due tasks run before each check. getNextStartedActivity removes the intent it
            // returns from the queue, so each request is seen once and no activity is launched.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app.app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Each round moves the looper clock 50 ms ahead for delayed posts, and sleeps 20 ms of
            // real time so answers from other threads can arrive. An interrupt is kept as the
            // thread's flag.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // Null means nothing was asked for in time, which callers assert for taps that should open
        // nothing.
        return null;
    }

    /** Taps a view and checks the screen the program asks for; returns the intent it sends. */
    private static Intent opens(RunningApp app, View view, Class<? extends Activity> screen) {
        tap(view);
        // The wait is up to 3000 ms. If nothing comes, the failure message names the expected
        // screen.
        Intent next = nextStarted(app, 3000);
        assertNotNull(screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Taps the text and checks the screen the program asks for and the id it hands over. */
    private static void assertLaunches(RunningApp app, Activity on, String text, Class<? extends Activity> screen, String key, int id) {
        // The text doubles as the failure message. The default of -1 makes a missing extra fail
        // the check unless the expected id is -1.
        assertEquals(text, id, opens(app, find(on, text), screen).getIntExtra(key, -1));
    }

    /** A dialog fragment shown by the fragment of the current tab, by tag. */
    private static android.support.v4.app.Fragment dialog(Activity main, String tag) {
        // Every top fragment is searched, not only the current tab, and always two levels down: a
        // tab's child fragments, then their own child managers. A dialog added straight to a tab's
        // child manager is not found.
        for (android.support.v4.app.Fragment tab : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            for (android.support.v4.app.Fragment child : tab.getChildFragmentManager().getFragments()) {
                android.support.v4.app.Fragment found = child.getChildFragmentManager().findFragmentByTag(tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
