/*
 * Base activity that, when created, asks the user for each permission in its static list that is
 * not yet granted; the list holds only coarse location.
 */
package com.ad.sdk.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 基类
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Static and shared by every subclass; adding entries here makes every such activity request
     * them when it starts.
     */
    private static final List<String> permissions;

    static {
        permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private final String tag = BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> askPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(this, permission)) {
                askPermissions.add(permission);
            }
        }
        // Permissions are requested only when something is missing, so a fully granted app shows
        // no dialog.
        if (!askPermissions.isEmpty()) {
            String[] strings = new String[askPermissions.size()];
            askPermissions.toArray(strings);
            // Request code 0xff identifies this request in the permission result callback.
            ActivityCompat.requestPermissions(this, strings, 0xff);
        }
    }

    /**
     * Any exception counts as not granted, so the permission is asked for again.
     */
    private static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        try {
            return ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

}
