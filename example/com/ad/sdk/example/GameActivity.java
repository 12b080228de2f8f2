/*
 * Drives the SDK the way a game would. onCreate registers a state listener and a message callback,
 * then calls init2. A successful init fetches and loads the spaces and queues their names, and
 * playNext runs a second later. Each play result arriving in onStatus schedules playNext again
 * after one second, so spaces play strictly one at a time. The static done flag is the only signal
 * the driving loop reads.
 */
package com.ad.sdk.example;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.ad.sdk.ad.AdPlayerManager;
import com.ad.sdk.base.AdSdk;
import com.ad.sdk.base.BaseActivity;
import com.ad.sdk.base.SdkCallbacks;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The game's part: starts the SDK, loads its ad spaces and plays each one in turn once it is
 * ready, printing every callback. Settings (system properties): example.spaces, example.user,
 * example.closable (the spaces it closes itself with closeAd, 3 s after showing them).
 */
public class GameActivity extends BaseActivity {
    /**
     * Static so the test loop can read it without the instance. It is set when init fails or the
     * queue runs empty.
     */
    public static boolean done = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AdSdk sdk = AdSdk.getInstance();
    /**
     * Space names in the order given by example.spaces. The head leaves only when it is played or
     * given up on.
     */
    private final Deque<String> toPlay = new ArrayDeque<>();
    private List<String> closable;
    /**
     * Counts the one-second retries for the current head and is reset after each play.
     */
    private int waited = 0;
    /**
     * Incremented before each setAdReward, so the first play passes 1, the second 2, and so on.
     */
    private int code = 0;

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppCompat theme has to be in place before the base onCreate sets up the window.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);
        String spaces = System.getProperty("example.spaces", "reward|inter|banner|fullfb|fullmax|shade|overlay");
        String user = System.getProperty("example.user", "player-1");
        // split takes a regex, so the bar is escaped; "banner|overlay" gives [banner, overlay].
        closable = Arrays.asList(System.getProperty("example.closable", "banner|overlay").split("\\|"));

        sdk.setActivity(this);
        sdk.addStateListener(new SdkCallbacks.StateListener() {
            @Override
            public void onResult(boolean passed, String name) {
                print("load result: " + passed);
            }

            @Override
            public void onStatus(boolean check, String desc) {
                print("play result: " + check + " " + desc);
                // The next space is tried only after this one reports its result, which keeps
                // plays from overlapping.
                handler.postDelayed(GameActivity.this::playNext, 1000);
            }
        });
        sdk.setMessageCallback(message -> print("message: " + message));
        print("SDK version " + sdk.getVersion());
        print("trackEvent: " + sdk.trackEvent("game_start|user|" + user));
        sdk.dispatchMessage("hello from the game");

        sdk.init2(this, user, (ok, msg) -> {
            print("init: " + ok + " " + msg);
            if (!ok) {
                done = true;
                return;
            }
            sdk.fetchAndLoadAds(spaces, fetched -> {
                print("fetched: " + fetched);
                // The queue is filled only once the fetch callback arrives, in the same order as
                // the string.
                toPlay.addAll(Arrays.asList(spaces.split("\\|")));
                handler.postDelayed(this::playNext, 1000);
            });
        });
    }

    /**
     * Plays the next space once it is ready; after 10 s without an ad it asks anyway.
     */
    private void playNext() {
        String space = toPlay.peek();
        if (space == null) {
            print("all spaces played");
            done = true;
            return;
        }
        boolean ready = sdk.isAdReady(space) && sdk.hasAd(space);
        // If ready, waited is not touched. Otherwise calls 1 to 9 retry, and on the 10th call
        // waited reaches 10 and the space plays anyway, roughly 10 s later.
        if (!ready && ++waited < 10) {
            handler.postDelayed(this::playNext, 1000);
            return;
        }
        toPlay.poll();
        waited = 0;
        print("space " + space + (ready ? " is ready" : " has no ad") + ": setAdReward(" + space + ", " + ++code + ", 100, 600x500)");
        sdk.setAdReward(space, code, 100, new Pair<>(600, 500));
        // Only spaces that were ready and are listed as closable get a closeAd call, 3 s after
        // setAdReward.
        if (ready && closable.contains(space)) {
            handler.postDelayed(() -> print("closeAd " + space + ": " + AdPlayerManager.getInstance().closeAd(space)), 3000);
        }
    }
}
