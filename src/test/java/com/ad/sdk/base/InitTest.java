/*
 * Runs one successful init2 against a local config server set up with an AppsFlyer key, then
 * checks the callback, the keys AdSdkManager hands out and the recorded events. The callback must
 * arrive on the main looper with "true " followed by the JSON request parameters. A second init2
 * after success must never call back.
 */
package com.ad.sdk.base;

import static com.ad.sdk.SdkTestSupport.await;
import static com.ad.sdk.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ad.sdk.SdkTestSupport;
import com.ad.sdk.config.AdSdkManager;

import example.adsdk.ConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private ConfigServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void init2FetchesConfigStartsSdksAndReportsRequestParams() throws Exception {
        server = SdkTestSupport.startServer(SdkTestSupport.app("af-key", "{}"));
        Activity game = SdkTestSupport.game();
        List<String> results = new ArrayList<>();
        AdSdk.getInstance().init2(game, "user-1", (ok, msg) -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            results.add(ok + " " + msg);
        });
        await(() -> !results.isEmpty());

        assertTrue(results.get(0), results.get(0).startsWith("true {"));
        // substring(5) drops the five characters of "true ", leaving the parameters as a JSON
        // object.
        JSONObject params = new JSONObject(results.get(0).substring(5));
        assertEquals("user-1", params.getString("user_id"));
        assertEquals("2.2.4", params.getString("sdk_version"));
        // organic conversion data: campaign and media source fall back to af_status
        assertEquals("Organic", params.getString("campaign"));
        assertEquals("Organic", params.getString("media_source"));
        assertEquals("af-key", AdSdkManager.getKey(AdSdkManager.appsFlyerKeyName));
        assertEquals("applovin-key", AdSdkManager.getKey(AdSdkManager.applovinKeyName));
        assertEquals("mtg-app", AdSdkManager.getKey(AdSdkManager.mintegralAppIdName));
        // Exactly one of each event, so the init path records each of them once.
        assertEquals(1, events("session_start").size());
        assertEquals(1, events("sdk_init_success").size());

        // initialized: a second init2 returns at once
        AdSdk.getInstance().init2(game, "user-1", (ok, msg) -> results.add("again"));
        // Idle the main looper, give background work 200 ms, then idle again, so a callback posted
        // late would already have run and been counted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
    }
}
