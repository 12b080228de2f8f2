/*
 * Drives init2 and AdSdkManager.init against a local config server, then checks the callback text
 * and the values left in Prefs. Each helper notes how many answers the shared results list already
 * holds, starts one call, waits for a new answer and returns it. This lets a test call the helpers
 * several times in a row and still read the answer to its latest call.
 */
package com.ad.sdk.base;

import static com.ad.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ad.sdk.SdkTestSupport;
import com.ad.sdk.config.AdSdkManager;
import com.ad.sdk.util.Prefs;

import example.adsdk.ConfigServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The cached config and the ways init fails; none of these leaves the SDK initialized.
 */
@RunWith(RobolectricTestRunner.class)
public class InitFailureTest {
    private ConfigServer server;
    private final List<String> results = new ArrayList<>();

    @After
    public void stopServer() {
        server.stop();
    }

    private String init2(Activity game) throws InterruptedException {
        // Index of this call's answer. Earlier answers stay in the list, so results.get(before) is
        // the first answer added after the call started.
        int before = results.size();
        AdSdk.getInstance().init2(game, "user-2", (ok, msg) -> results.add(ok + " " + msg));
        await(() -> results.size() > before);
        return results.get(before);
    }

    private String init(Context context) throws InterruptedException {
        int before = results.size();
        AdSdkManager.init(context, (ok, msg) -> results.add(ok + " " + msg));
        await(() -> results.size() > before);
        return results.get(before);
    }

    @Test
    public void storedConfigIsReplayedUntilCacheTimeExpires() throws Exception {
        server = SdkTestSupport.startServer(SdkTestSupport.app("af-key", "{}"));
        Context context = SdkTestSupport.game();
        assertEquals("true sdk get init data success", init(context));
        server.stop();
        // within cache_tm: no request, the stored config is parsed again
        assertEquals("true sdk get init data success", init(context));
        assertEquals("af-key", AdSdkManager.getKey(AdSdkManager.appsFlyerKeyName));
        // expired: the server is asked again, and it is down
        Prefs.putLong(context, "ChestInit", "init_timestamp", 1);
        assertEquals("false sdk request init error", init(context));
    }

    @Test
    public void unreachableServerFailsAndAnUpgradeClearsTheAdCache() throws Exception {
        server = SdkTestSupport.startServer(SdkTestSupport.app("af-key", "{}"));
        // Stopped at once so init2 finds no server, while stopServer still has one to stop.
        server.stop();
        Activity game = SdkTestSupport.game();
        Prefs.putString(game, "ChestAds", "cached", "ad");
        assertEquals("false sdk request init error", init2(game));
        // Even when the request fails, the ad cache is emptied and 2.2.4 is recorded as the stored
        // version.
        assertEquals("", Prefs.getString(game, "ChestAds", "cached"));
        assertEquals("2.2.4", Prefs.getString(game, "ChestInit", "sdk_version_str"));
        // versions compare in number order: 1.10.0 is older, 3.0 newer
        Prefs.putString(game, "ChestInit", "sdk_version_str", "1.10.0");
        Prefs.putString(game, "ChestAds", "cached", "ad");
        // Only the side effects matter here: 1.10.0 ranks below 2.2.4, so the ad cache is cleared
        // again.
        init2(game);
        assertEquals("", Prefs.getString(game, "ChestAds", "cached"));
        Prefs.putString(game, "ChestInit", "sdk_version_str", "3.0");
        Prefs.putString(game, "ChestAds", "cached", "ad");
        // 3.0 is newer than 2.2.4, so the cache is kept and the stored version is not lowered.
        init2(game);
        assertEquals("ad", Prefs.getString(game, "ChestAds", "cached"));
        assertEquals("3.0", Prefs.getString(game, "ChestInit", "sdk_version_str"));
    }

    @Test
    public void errorAnswerOrMissingAppInfoIsAParseError() throws Exception {
        server = SdkTestSupport.startServer("null");
        Activity game = SdkTestSupport.game();
        String unknownApp = init2(game);
        assertTrue(unknownApp, unknownApp.startsWith("false json parse error: ") && unknownApp.contains("404"));
        // A fresh server answering "{}" replaces the old one, and the same activity is reused for
        // the second call.
        server.stop();
        server = SdkTestSupport.startServer("{}");
        String noAppInfo = init2(game);
        assertTrue(noAppInfo, noAppInfo.startsWith("false json parse error: ") && noAppInfo.contains("token"));
    }

    @Test
    public void emptyAppsFlyerKeyFailsAndInit2MayRunAgain() throws Exception {
        server = SdkTestSupport.startServer(SdkTestSupport.app("", "{}"));
        Activity game = SdkTestSupport.game();
        // A second call gives the same answer rather than returning at once with no callback,
        // which is what init2 does once initialized.
        assertEquals("false af Conversion Data Fail", init2(game));
        assertEquals("false af Conversion Data Fail", init2(game));
    }
}
