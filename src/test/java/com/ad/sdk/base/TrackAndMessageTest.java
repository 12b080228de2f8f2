/*
 * Checks how AdSdk.trackEvent splits a pipe-separated string into an event name and key/value
 * pairs, and how dispatchMessage depends on setMessageCallback.
 */
package com.ad.sdk.base;

import static com.ad.sdk.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackAndMessageTest {

    @Test
    public void trackEventRecordsTheNameWithItsPairs() {
        AdSdk sdk = AdSdk.getInstance();
        // "lvl|stage|3|score|90" gives the name lvl with stage=3 and score=90, recorded in the
        // order given.
        assertTrue(sdk.trackEvent("lvl|stage|3|score|90"));
        assertEquals(List.of("event: lvl {stage=3, score=90}"), events("lvl"));
        assertTrue(sdk.trackEvent("start"));
        assertEquals(List.of("event: start {}"), events("start"));
        // a key without a value: logged, nothing recorded, still true
        assertTrue(sdk.trackEvent("odd|key"));
        assertTrue(events("odd").isEmpty());
        // Exactly one debug line under tag d reports the malformed input.
        assertEquals(1, ShadowLog.getLogsForTag("d").stream().filter(i -> i.msg.startsWith("SDK: trackLog:")).count());
        // only separators: an error, false
        assertFalse(sdk.trackEvent("|"));
        assertEquals("2.2.4", sdk.getVersion());
    }

    @Test
    public void messagesReachTheCallbackOnceOneIsSet() {
        AdSdk sdk = AdSdk.getInstance();
        List<String> received = new ArrayList<>();
        // Sent before any callback is set, so it is lost.
        sdk.dispatchMessage("dropped");
        sdk.setMessageCallback(received::add);
        sdk.dispatchMessage("hello");
        // Passing null keeps the earlier callback, as the arrival of "still here" shows.
        sdk.setMessageCallback(null);
        sdk.dispatchMessage("still here");
        assertEquals(List.of("hello", "still here"), received);
    }
}
