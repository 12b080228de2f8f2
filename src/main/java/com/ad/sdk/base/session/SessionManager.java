/*
 * Singleton whose startSession logs a session_start event with the current time in milliseconds
 * since the epoch.
 */
package com.ad.sdk.base.session;

import com.ad.sdk.analytics.EventTracker;

/**
 * 会话管理
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * The start time is recorded with the session_start event.
     */
    public void startSession() {
        EventTracker.getInstance().track("session_start", new String[]{"timestamp"},
                String.valueOf(System.currentTimeMillis()));
    }
}
