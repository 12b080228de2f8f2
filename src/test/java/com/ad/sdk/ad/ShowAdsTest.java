/*
 * Plays each ad kind after its space has loaded and checks what the player sees and what it
 * reports: whether the game window stays touchable, which windows or views appear, countdown and
 * shade timing, and the status line and sdk_result event carrying the caller's code. It also
 * checks that a completed play fetches the config again and reloads the unit. Time advances only
 * through idle on the paused main looper, so every timing assertion is in exact looper
 * milliseconds. Native full-screen ads open UnitNativeActivity, which the test builds itself from
 * the started intent.
 */
package com.ad.sdk.ad;

import static com.ad.sdk.SdkTestSupport.await;
import static com.ad.sdk.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ad.sdk.R;
import com.ad.sdk.SdkTestSupport;
import com.ad.sdk.base.AdSdk;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.NativeAd;

import example.adsdk.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowAdsTest {
    /**
     * Each space has one unit, so statuses and request counts belong to it alone. The default
     * space's placeholder host is rewritten by HttpClient to the local server, where startServer
     * copied the image.
     */
    private static final String SPACES = """
            {"reward": {"unit_list": {"rewarded_video": "showreward"}},
             "inter": {"unit_list": {"interstitial": "showinter"}},
             "fbfull": {"unit_list": {"native": "21_fbfull"},
                        "native": {"ad_show_type": 0, "shade_type": 1, "shade_start_time": 1, "shade_stay_time": 2}},
             "maxfull": {"unit_list": {"native": "showmaxfull"}, "native": {"ad_show_type": 0}},
             "destroyed": {"unit_list": {"native": "21_destroyed"}, "native": {"ad_show_type": 0}},
             "shade": {"unit_list": {"native": "21_shade"},
                       "native": {"ad_show_type": 1, "shade_type": 4, "shade_start_time": 1, "shade_stay_time": 5,
                                  "shade_interval_time": 1, "shade_time": 1}},
             "overlay": {"unit_list": {"native": "showoverlay"}, "native": {"ad_show_type": 1}},
             "banner": {"unit_list": {"banner": "showbanner"},
                        "banner": {"place_type": 1, "ad_height": 50, "start_show_delay": 1}},
             "nocache": {"unit_list": {"interstitial": "nocacheinter"}},
             "default": {"unit_list": {"native": "21_default"},
                         "native": {"ad_show_type": 1, "ad_placeholder": "https://sdk.adsdk.example/static/placeholder.png"}}}""";

    private ConfigServer server;
    private Activity game;
    /**
     * Play statuses as "<check> <desc>"; the load results go to a list nobody reads.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        server = SdkTestSupport.startServer(SdkTestSupport.app("af-key", SPACES));
        game = SdkTestSupport.game();
        SdkTestSupport.listen(new ArrayList<>(), statuses);
    }

    @After
    public void stopServer() {
        // The no-fill switches are static, so they are cleared after every test, including tests
        // that fail before clearing them.
        AppLovinSdk.noFill = false;
        NativeAd.noFill = false;
        server.stop();
    }

    private void fetchAndWaitReady(String space) throws InterruptedException {
        List<Boolean> fetched = new ArrayList<>();
        AdSdk.getInstance().fetchAndLoadAds(space, fetched::add);
        // The fetch callback and the unit's readiness are awaited separately, and only the
        // callback is asserted true.
        await(() -> !fetched.isEmpty());
        assertTrue(fetched.get(0));
        await(() -> isReady(space));
    }

    private static boolean isReady(String space) {
        // Ready means the manager returns a playable unit for the space and that unit reports
        // isDisplayed.
        return AdPlayerManager.getInstance().getPlayableUnit(space) != null
                && AdPlayerManager.getInstance().getPlayableUnit(space).isDisplayed();
    }

    private boolean touchable() {
        // A full-screen play is expected to set FLAG_NOT_TOUCHABLE on the game window; a clear bit
        // means touches reach the game.
        return (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; idle(10)
        // flushes only tasks posted with delays under 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** After a completed play: reported with the caller's code, config fetched again, unit loaded anew. */
    private void assertCompletedAndReloaded(String space, String unit, int code) throws InterruptedException {
        // The exact list means the play produced one status and nothing else.
        assertEquals(List.of("true play Completed:" + unit), statuses);
        assertEquals(1, events("sdk_result").stream().filter(e -> e.contains("code=" + code)).count());
        assertTrue(touchable());
        await(() -> isReady(space));
        // Two requests for the unit: its first load and the reload after the play.
        assertEquals(2, events("mediationSdk_req").stream().filter(e -> e.contains("unit_id=" + unit)).count());
    }

    /** The window views the ads added over the game (their roots are LinearLayouts). */
    private static List<View> adWindows() {
        // The game's own window root is not a LinearLayout, so only the ad windows remain.
        List<View> windows = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof LinearLayout) {
                windows.add(view);
            }
        }
        return windows;
    }

    @Test
    public void rewardedVideoPlaysFullScreenAndCompletesWhenRewarded() throws Exception {
        fetchAndWaitReady("reward");
        AdSdk.getInstance().showGameAd("reward", 7);
        // Letting the posted show run makes the game window untouchable while the ad plays.
        idle(10);
        assertFalse(touchable());
        assertEquals(1, events("mediationSdk_shed").size());
        // The play completes within the next second of looper time, and the game window is
        // touchable again.
        idle(1000);
        assertCompletedAndReloaded("reward", "showreward", 7);
    }

    @Test
    public void interstitialPlaysFullScreenAndCompletesWhenClosed() throws Exception {
        fetchAndWaitReady("inter");
        AdSdk.getInstance().showGameAd("inter", 8);
        idle(10);
        assertFalse(touchable());
        idle(1000);
        assertCompletedAndReloaded("inter", "showinter", 8);
    }

    private UnitNativeActivity openNativeActivity(String space, int code) {
        AdSdk.getInstance().showGameAd(space, code);
        // Robolectric records started activities without launching them, so the test builds
        // UnitNativeActivity from the captured intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(UnitNativeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UnitNativeActivity.class, intent).setup().get();
    }

    /**
     * Countdown 5..1 a second apart, then the close button; back is consumed; close completes the
     * play. Gives the watched view's visibility at each second.
     */
    private List<Integer> countDownAndClose(UnitNativeActivity activity, View watched) {
        TextView countDown = activity.findViewById(R.id.native_count_down);
        View close = activity.findViewById(R.id.native_cmp);
        List<String> texts = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        for (int second = 0; second < 5; second++) {
            texts.add(countDown.getText().toString());
            // -1 stands for no watched view; otherwise visibility is sampled before each second
            // passes, at 0 through 4 s.
            seen.add(watched == null ? -1 : watched.getVisibility());
            assertFalse(close.getVisibility() == View.VISIBLE);
            idle(1000);
        }
        assertEquals(List.of("Ads can be closed after 5s", "Ads can be closed after 4s", "Ads can be closed after 3s",
                "Ads can be closed after 2s", "Ads can be closed after 1s"), texts);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Back returns true, so it is consumed, and only the close click finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        close.performClick();
        assertTrue(activity.isFinishing());
        return seen;
    }

    @Test
    public void facebookNativeFullScreenCountsDownShowsItsShadeAndCloses() throws Exception {
        fetchAndWaitReady("fbfull");
        UnitNativeActivity activity = openNativeActivity("fbfull", 11);
        assertEquals(1, events("mediationSdk_shed").size());
        // shade start 1 s, stay 2 s
        List<Integer> shade = countDownAndClose(activity, activity.findViewById(R.id.native_shade_middle_v));
        // Samples at 0..4 s: hidden at 0, shown from 1 s for 2 s, hidden again from 3 s.
        assertEquals(List.of(View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), shade);
        assertCompletedAndReloaded("fbfull", "21_fbfull", 11);
    }

    @Test
    public void maxNativeFullScreenCountsDownAndCloses() throws Exception {
        fetchAndWaitReady("maxfull");
        UnitNativeActivity activity = openNativeActivity("maxfull", 12);
        assertEquals(1, events("mediationSdk_shed").size());
        // No view is watched, so only the countdown, the close button and the completion are
        // checked.
        countDownAndClose(activity, null);
        assertCompletedAndReloaded("maxfull", "showmaxfull", 12);
    }

    @Test
    public void nativeActivityDestroyedWithoutCloseReportsAPlayError() throws Exception {
        fetchAndWaitReady("destroyed");
        AdSdk.getInstance().showGameAd("destroyed", 13);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<UnitNativeActivity> controller = Robolectric.buildActivity(UnitNativeActivity.class, intent).setup();
        // Tearing the activity down without a close click reports a failed play, yet sdk_result
        // still carries code 13.
        controller.pause().stop().destroy();
        assertEquals(List.of("false play error:21_destroyed"), statuses);
        assertEquals(1, events("sdk_result").stream().filter(e -> e.contains("code=13")).count());
    }

    @Test
    public void shadeWindowShowsAtTheGivenPlaceWithItsShadeTimerAndCloses() throws Exception {
        fetchAndWaitReady("shade");
        // The window goes y pixels from the top, with the pair as its width and height: 100, and
        // 600 by 500 here.
        AdSdk.getInstance().setAdReward("shade", 14, 100, new Pair<>(600, 500));
        idle(10);
        // Unlike a full-screen play, this window over the game leaves the game touchable.
        assertTrue(touchable());
        View window = adWindows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(100, params.y);
        assertEquals(Gravity.TOP, params.gravity);
        View parent = window.findViewById(R.id.parentView);
        assertEquals(600, parent.getLayoutParams().width);
        assertEquals(500, parent.getLayoutParams().height);
        assertEquals(1, events("mediationSdk_shed").size());

        // shade: shown at 1 s, then 1 s shown and 1 s hidden in turn, gone for good at 5 s
        View shade = window.findViewById(R.id.native_shade_v);
        List<Integer> seen = new ArrayList<>();
        for (int second = 1; second <= 6; second++) {
            idle(1000);
            seen.add(shade.getVisibility());
        }
        assertEquals(List.of(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.GONE, View.GONE), seen);

        // the activity's pause makes the window not focusable again
        assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Pausing the game activity updates the window's flags, so its params are read from the
        // view again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        window.findViewById(R.id.native_cmp).performClick();
        idle(10);
        // The close click removes the window within the flushed tasks.
        assertTrue(adWindows().isEmpty());
        assertCompletedAndReloaded("shade", "21_shade", 14);
    }

    @Test
    public void maxOverlayShowsItsMrecInAWindowUntilClosed() throws Exception {
        fetchAndWaitReady("overlay");
        AdSdk.getInstance().setAdReward("overlay", 15, 80, new Pair<>(300, 250));
        idle(10);
        View window = adWindows().get(0);
        assertEquals(80, ((WindowManager.LayoutParams) window.getLayoutParams()).y);
        // The window's first child is the MREC view, sized to the 300 width passed in.
        View mrec = ((ViewGroup) window).getChildAt(0);
        assertEquals(300, mrec.getLayoutParams().width);
        assertEquals(View.VISIBLE, mrec.getVisibility());
        assertEquals(1, events("mediationSdk_shed").size());
        // closeAd returning true, then the window gone after the flush, shows the programmatic
        // close ends the play like a click.
        assertTrue(AdPlayerManager.getInstance().closeAd("overlay"));
        idle(10);
        assertTrue(adWindows().isEmpty());
        assertCompletedAndReloaded("overlay", "showoverlay", 15);
    }

    @Test
    public void bannerShowsAfterItsDelayAtItsPlaceUntilClosed() throws Exception {
        fetchAndWaitReady("banner");
        AdSdk.getInstance().showGameAd("banner", 16);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The banner is added to the activity's content view as its last child, not as a separate
        // window.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        // It stays invisible until its start_show_delay of 1 s passes.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(touchable());
        assertTrue(AdPlayerManager.getInstance().closeAd("banner"));
        // closeAd detaches the banner at once, without a looper flush.
        assertNull(banner.getParent());
        assertCompletedAndReloaded("banner", "showbanner", 16);

        // a position from setAdReward puts it that many pixels from the top
        AdSdk.getInstance().setAdReward("banner", 16, 120, null);
        // The banner is added anew, so the last child is read again; a null size is accepted.
        banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(120, ((FrameLayout.LayoutParams) banner.getLayoutParams()).topMargin);
    }

    @Test
    public void withoutACachedAdThePlayFailsAndTheLoaderIsQueuedAgain() throws Exception {
        AppLovinSdk.noFill = true;
        List<Boolean> fetched = new ArrayList<>();
        AdSdk.getInstance().fetchAndLoadAds("nocache", fetched::add);
        // Waits for the no-fill event, then lets 100 ms of looper time pass before asking to play.
        await(() -> !events("mediationSdk_nof").isEmpty());
        idle(100);
        AdSdk.getInstance().showGameAd("nocache", 17);
        // Without a loaded unit the play fails at once with this status, and gameAd_failed names
        // the reason.
        assertEquals(List.of("false has no unit cache"), statuses);
        assertEquals(1, events("gameAd_failed").stream().filter(e -> e.contains("reason=no ad cache")).count());

        AdSdk.getInstance().showGameAd("unknown", 18);
        // The two spaces are listen's separator followed by a leading space in this desc.
        assertEquals("false  player is empty", statuses.get(1));
    }

    @Test
    public void shadeSpaceWithoutAdShowsItsPlaceholderUntilClosed() throws Exception {
        NativeAd.noFill = true;
        List<Boolean> fetched = new ArrayList<>();
        AdSdk.getInstance().fetchAndLoadAds("default", fetched::add);
        await(() -> !events("mediationSdk_nof").isEmpty());
        AdSdk.getInstance().setAdReward("default", 19, 50, new Pair<>(300, 250));
        // The failure status comes at once, yet a window still opens for the space.
        assertEquals(List.of("false has no unit cache"), statuses);
        idle(10);
        ImageView placeholder = (ImageView) ((ViewGroup) adWindows().get(0)).getChildAt(0);
        // The placeholder is downloaded on a background thread, so its drawable is awaited.
        await(() -> placeholder.getDrawable() != null);
        // A snapshot of all ad-config requests, to check that closing the placeholder triggers no
        // new fetch, unlike a completed play.
        long requests = ShadowLog.getLogsForTag("e").stream().filter(i -> i.msg.contains("getAdConfig Params")).count();

        assertTrue(AdPlayerManager.getInstance().closeAd("default"));
        idle(10);
        assertTrue(adWindows().isEmpty());
        // Closing the placeholder adds no status beyond the earlier failure.
        assertEquals(1, statuses.size());
        assertEquals(requests, ShadowLog.getLogsForTag("e").stream().filter(i -> i.msg.contains("getAdConfig Params")).count());
    }
}
