/*
 * Runs the game activity under Robolectric and plays the user until the game finishes. It starts a
 * config server from a JSON data file and publishes its URL under HttpClient.SERVER_PROPERTY, then
 * builds GameActivity. Each tick advances the main looper by 100 ms. On each tick it builds any
 * UnitNativeActivity the game launched and taps that activity's close view once the view is
 * visible. It also taps the close view of a LinearLayout window that has been up for 30 ticks in a
 * row. The loop ends when GameActivity.done is set or after 1200 ticks, and the server is then
 * stopped.
 */
package com.ad.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;

import com.ad.sdk.R;
import com.ad.sdk.ad.UnitNativeActivity;
import com.ad.sdk.net.HttpClient;

import example.adsdk.ConfigServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * Starts the game screen under Robolectric against the stand-ins, with the config server
 * stand-in on loopback (its data file: example.data), and plays the user: it taps the close
 * button of a full-screen ad once it shows, and of an ad window after 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private static void print(String line) {
        System.out.println("[user] " + line);
    }

    @Test
    public void run() throws Exception {
        File data = new File(System.getProperty("example.data", "stubs/config-server.json"));
        ConfigServer server = new ConfigServer(data, 3_600_000).start();
        // The property is set before the activity is built, because GameActivity.onCreate starts
        // the SDK's init right away.
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        print("config server stand-in at " + server.url() + " serving " + data);

        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        ActivityController<UnitNativeActivity> fullScreen = null;
        int windowSeconds = 0;
        // 1200 ticks of 100 ms looper time come to 120 s, which matches the final message.
        for (int tick = 0; tick < 1200 && !GameActivity.done; tick++) {
            Thread.sleep(5);
            // idleFor moves Robolectric's clock forward and runs the tasks that fall due, so the
            // game's postDelayed(…, 1000) calls fire after 10 ticks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Robolectric only records started intents, so the activity is built here from the
            // same intent, which carries its extras such as the unit id.
            Intent started = shadowOf(game.get()).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(UnitNativeActivity.class.getName())) {
                fullScreen = Robolectric.buildActivity(UnitNativeActivity.class, started).setup();
                print("full-screen ad opened");
            }
            if (fullScreen != null) {
                View close = fullScreen.get().findViewById(R.id.native_cmp);
                // The close view can exist before it is shown, so the tap waits until it becomes
                // visible.
                if (close.getVisibility() == View.VISIBLE) {
                    print("taps the full-screen ad's close button");
                    close.performClick();
                    // The activity is torn down and the reference cleared, so the next full-screen
                    // ad comes only from a new intent.
                    fullScreen.pause().stop().destroy();
                    fullScreen = null;
                }
            }
            View window = adWindow();
            // The count falls back to 0 whenever no window is found. It therefore measures
            // consecutive ticks, and 30 ticks come to 3 s of looper time.
            windowSeconds = window == null ? 0 : windowSeconds + 1;
            // The window can't be null when the count is 30, and the equality means the tap
            // happens once per window appearance.
            if (windowSeconds == 30 && window.findViewById(R.id.native_cmp) != null) {
                print("taps the ad window's close button");
                window.findViewById(R.id.native_cmp).performClick();
            }
        }
        print(GameActivity.done ? "game done" : "stopped after 120 s");
        server.stop();
    }

    /**
     * Returns the first window root that is a LinearLayout, which is the kind of container the
     * overlay ad adds as its own window.
     */
    private static View adWindow() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof LinearLayout) {
                return view;
            }
        }
        return null;
    }
}
