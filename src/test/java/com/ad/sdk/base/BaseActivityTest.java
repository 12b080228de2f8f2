/*
 * Checks that launching an activity built on BaseActivity asks for coarse location with request
 * code 0xff when it is not granted, and asks for nothing once the application holds that
 * permission.
 */
package com.ad.sdk.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * A bare BaseActivity subclass. Its theme is set before super.onCreate so that it is in place
     * while BaseActivity's own onCreate runs.
     */
    public static class GameScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void asksForCoarseLocationOnlyWhenNotGranted() {
        GameScreen screen = Robolectric.buildActivity(GameScreen.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(0xff, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        Application app = RuntimeEnvironment.getApplication();
        // Granting on the shadow application before building the second screen makes the
        // permission check find it held, so no request is recorded.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GameScreen granted = Robolectric.buildActivity(GameScreen.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
