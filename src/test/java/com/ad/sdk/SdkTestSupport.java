/*
 * Gives the Robolectric tests one setup path: startServer writes a data file and a placeholder
 * image into a fresh temp directory, starts ConfigServer on it and points HttpClient there; game
 * installs a resumed activity in AdSdk; listen turns listener callbacks into strings. HTTP replies
 * reach the SDK as main-looper tasks, so tests pump the looper with await instead of blocking.
 * events reads back what was logged under tag "f".
 */
package com.ad.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ad.sdk.base.AdSdk;
import com.ad.sdk.base.SdkCallbacks;
import com.ad.sdk.net.HttpClient;

import example.adsdk.ConfigServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in config server on a data file of their own, a game activity,
 * waiting on the main looper, and the events EventTracker recorded.
 */
public final class SdkTestSupport {

    /**
     * %s is the only format slot and is filled by app(); every other key is fixed for all tests.
     */
    public static final String APP_INFO = """
            {"appsflyer_key": "%s", "facebook_key": "fb-key", "mopub_key": "mopub-key",
             "applovin_key": "applovin-key", "cache_tm": 30,
             "addition": {"mintegral": {"appKey": "mtg-key", "appId": "mtg-app"}, "tapjoy": {"sdkKey": "tj-key"},
                          "adcolony": {"appId": "adc-app", "allZoneIds": ["z1"]}, "ta": {"app_id": "ta-app"}}}""";

    /** The app's entry of the data file: its app_info (AppsFlyer key given) and ad spaces. */
    public static String app(String appsFlyerKey, String adSpaces) {
        // adSpaces is inserted verbatim, so it must already be a JSON object; app("k", "{}") gives
        // app_info with key "k" and empty ad_spaces.
        return "{\"app_info\": " + String.format(APP_INFO, appsFlyerKey) + ", \"ad_spaces\": " + adSpaces + "}";
    }

    /** Starts the stand-in server with this app entry for com.ad.sdk and points HttpClient at it. */
    public static ConfigServer startServer(String app) throws Exception {
        Path dir = Files.createTempDirectory("adsdk");
        Files.createDirectory(dir.resolve("static"));
        // The image is placed under static/ beside the data file, the same /static/placeholder.png
        // path that ShowAdsTest's placeholder URL asks for.
        Files.copy(Path.of("stubs/static/placeholder.png"), dir.resolve("static/placeholder.png"));
        File data = dir.resolve("config-server.json").toFile();
        Files.writeString(data.toPath(), "{\"apps\": {\"com.ad.sdk\": " + app + "}}");
        ConfigServer server = new ConfigServer(data, 60_000).start();
        // Each call overwrites the property, so after a restart every later request goes to the
        // newest server.
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        return server;
    }

    /** A game screen, set as the SDK's activity. */
    public static Activity game() {
        // setup drives the activity through create, start and resume before it is handed to AdSdk.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSdk.getInstance().setActivity(activity);
        return activity;
    }

    /** Adds a state listener: load results go to loads, play results ("ok desc") to plays. */
    public static void listen(List<String> loads, List<String> plays) {
        AdSdk.getInstance().addStateListener(new SdkCallbacks.StateListener() {
            @Override
            public void onResult(boolean passed, String name) {
                loads.add(String.valueOf(passed));
            }

            @Override
            public void onStatus(boolean check, String desc) {
                plays.add(check + " " + desc);
            }
        });
    }

    /** Runs the main looper until done holds, at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // Each pass runs the main-looper tasks due so far, then sleeps 5 ms so background threads
        // such as OkHttp's can post more work; the deadline is wall-clock time.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The recorded events of that name, as "event: name {k=v, ...}". */
    public static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("f")) {
            // The trailing " {" keeps a name from matching longer event names that begin with it.
            if (item.msg.startsWith("event: " + name + " {")) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
