/*
 * Exercises AdSdk.fetchAndLoadAds against a fresh config server for each test. Spaces joined by
 * "|" are fetched together, and the tests check how many ad-config requests went out and which
 * load results and events followed. They also cover unknown spaces, units shared between spaces,
 * network failure, token refresh, MockConfig and no-fill backoff. Request counts come from log
 * lines under tag "e"; results come from the state listener attached in startGame.
 */
package com.ad.sdk.ad;

import static com.ad.sdk.SdkTestSupport.await;
import static com.ad.sdk.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ad.sdk.SdkTestSupport;
import com.ad.sdk.base.AdSdk;
import com.ad.sdk.config.MockConfig;
import com.ad.sdk.util.Prefs;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.NativeAd;

import example.adsdk.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FetchAndLoadTest {
    /**
     * sharea and shareb name the same interstitial unit; every other space owns its units. lvl and
     * menu have two units each, which accounts for the first test's four true results and four
     * fill events.
     */
    private static final String SPACES = """
            {"lvl": {"unit_list": {"rewarded_video": "lvlreward", "native": "11_lvl"},
                     "native": {"ad_show_type": 0, "shade_type": 1, "shade_start_time": 1, "shade_stay_time": 2}},
             "menu": {"unit_list": {"interstitial": "menuinter", "banner": "menubanner"},
                      "banner": {"place_type": 1, "ad_height": 50}},
             "nofill": {"unit_list": {"interstitial": "nofillinter", "native": "11_nofill"}, "native": {"ad_show_type": 0}},
             "stale": {"unit_list": {"interstitial": "staleinter"}},
             "retry": {"unit_list": {"interstitial": "retryinter"}},
             "online": {"unit_list": {"interstitial": "onlineinter"}},
             "sharea": {"unit_list": {"interstitial": "sharedinter"}},
             "shareb": {"unit_list": {"interstitial": "sharedinter"}}}""";

    private ConfigServer server;
    private Activity game;
    /**
     * One "true" or "false" per fetchAndLoadAds callback, in order.
     */
    private final List<String> fetched = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        server = SdkTestSupport.startServer(SdkTestSupport.app("af-key", SPACES));
        game = SdkTestSupport.game();
        SdkTestSupport.listen(results, new ArrayList<>());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private boolean fetch(String spaces) throws InterruptedException {
        int before = fetched.size();
        AdSdk.getInstance().fetchAndLoadAds(spaces, ok -> fetched.add(String.valueOf(ok)));
        // Recording the size first lets several fetches in one test each read their own callback,
        // since the list is never cleared.
        await(() -> fetched.size() > before);
        return Boolean.parseBoolean(fetched.get(before));
    }

    /** The ad-config requests sent for that space. */
    private static long requests(String space) {
        // A line counts when its logged params hold both the getAdConfig marker and
        // "ad_space":"<space>", so the space must appear exactly as a JSON string.
        return ShadowLog.getLogsForTag("e").stream()
                .filter(item -> item.msg.contains("getAdConfig Params") && item.msg.contains("\"ad_space\":\"" + space + "\""))
                .count();
    }

    @Test
    public void fetchAndLoadAdsLoadsEverySpaceAndMakesItReady() throws Exception {
        List<String> init = new ArrayList<>();
        AdSdk.getInstance().init2(game, "user-3", (ok, msg) -> init.add(msg));
        await(() -> !init.isEmpty());

        assertTrue(fetch("lvl|menu"));
        assertEquals(1, requests("lvl"));
        assertEquals(1, requests("menu"));
        assertFalse(AdSdk.getInstance().hasAd("never"));
        await(() -> AdSdk.getInstance().isAdReady("lvl") && AdSdk.getInstance().hasAd("menu"));
        await(() -> results.stream().filter("true"::equals).count() == 4);
        assertEquals(1, events("first_cache").stream().filter(e -> e.contains("player=lvl")).count());
        assertTrue(AdSdk.getInstance().isAdReady("lvl"));
        // Counted again after the repeated isAdReady call: asking again records no second
        // first_cache for lvl.
        assertEquals(1, events("first_cache").stream().filter(e -> e.contains("player=lvl")).count());
        assertEquals(4, events("mediationSdk_fill").size());
        // No package was installed in this test, so the installed-check reports no.
        assertTrue(events("is_install_facebook").get(0).contains("facebook=no"));

        // releaseAds: every loaded unit loads anew
        AdSdk.getInstance().releaseAds("lvl");
        await(() -> events("mediationSdk_fill").size() == 8);
    }

    @Test
    public void unknownSpaceFailsTheFetchAndFacebookIsReportedInstalled() throws Exception {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(game.getPackageManager()).installPackage(facebook);
        // The whole fetch fails because one of its spaces is unknown, even though online exists in
        // the config.
        assertFalse(fetch("online|unknown"));
        assertTrue(events("is_install_facebook").get(0).contains("facebook=yes"));
        assertFalse(AdSdk.getInstance().hasAd("unknown"));
        assertEquals(1, events("gameAd_nocache").size());
        // hasAd is asked twice, yet gameAd_nocache is recorded only once.
        assertFalse(AdSdk.getInstance().hasAd("unknown"));
        assertEquals(1, events("gameAd_nocache").size());
    }

    @Test
    public void aUnitSharedByTwoSpacesStaysWhenOneDropsIt() throws Exception {
        assertTrue(fetch("sharea|shareb"));
        await(() -> AdSdk.getInstance().isAdReady("shareb"));
        server.stop();
        // The restarted server lists only a new unit for sharea, so sharedinter now remains only
        // in shareb's config from the first fetch.
        server = SdkTestSupport.startServer(SdkTestSupport.app("af-key",
                "{\"sharea\": {\"unit_list\": {\"interstitial\": \"ownainter\"}}}"));
        assertTrue(fetch("sharea"));
        assertTrue(AdSdk.getInstance().isAdReady("shareb"));
    }

    @Test
    public void networkFailureRetriesThreeTimesThenFails() throws Exception {
        server.stop();
        assertFalse(fetch("retry"));
        // Four requests: the first attempt plus three retries, all failing because the server was
        // stopped before any of them.
        assertEquals(4, requests("retry"));
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheRequestSentAgain() throws Exception {
        // With this token stored before the fetch, the fetch takes two ad-config requests with
        // exactly one updateToken request between them.
        Prefs.putString(game, "ChestInit", "token", "expired-token");
        assertTrue(fetch("stale"));
        assertEquals(2, requests("stale"));
        assertEquals(1, ShadowLog.getLogsForTag("e").stream().filter(i -> i.msg.contains("updateToken Params")).count());
    }

    @Test
    public void mockConfigAnswersItsSpacesWithoutARequest() throws Exception {
        // The answer has the shape of a server reply: code 200 and data keyed by space name.
        MockConfig.adConfigJson = "{\"code\": 200, \"data\": {\"mocked\": {\"unit_list\": {\"interstitial\": \"mockedinter\"}}}}";
        MockConfig.enabled = true;
        try {
            assertTrue(fetch("mocked|online"));
        } finally {
            // MockConfig's fields are static, so enabled is reset in finally to keep later tests
            // going to the server.
            MockConfig.enabled = false;
        }
        assertEquals(0, requests("mocked"));
        assertTrue(requests("online") > 0);
        await(() -> AdSdk.getInstance().isAdReady("mocked"));
    }

    @Test
    public void noFillIsReportedAndRetriedAfterTheUnitsBackOff() throws Exception {
        AppLovinSdk.noFill = true;
        NativeAd.noFill = true;
        assertTrue(fetch("nofill"));
        // Each unit's first attempt fails at once: two false results.
        await(() -> results.stream().filter("false"::equals).count() == 2);
        assertFalse(AdSdk.getInstance().hasAd("nofill"));

        // a MAX unit waits 1 s each time; a Facebook unit 2 s after its first failure, 4 s after its second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 1000 ms only the MAX unit retries and fails again, making three.
        assertEquals(3, results.stream().filter("false"::equals).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 2000 ms the MAX unit fails a third time and the Facebook unit a second time, making
        // five.
        assertEquals(5, results.stream().filter("false"::equals).count());
        AppLovinSdk.noFill = false;
        NativeAd.noFill = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With fill back on, the MAX unit's retry at 3000 ms succeeds.
        assertEquals(1, results.stream().filter("true"::equals).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // The Facebook unit last failed at 2000 ms and now waits 4 s, so at 5900 ms it has not
        // retried yet.
        assertEquals(1, results.stream().filter("true"::equals).count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // At 6000 ms its retry succeeds, giving the second true result, and the space is ready.
        assertEquals(2, results.stream().filter("true"::equals).count());
        assertTrue(AdSdk.getInstance().isAdReady("nofill"));
    }
}
