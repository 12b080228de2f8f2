// Stand-in for MoPub (com.mopub.common.*): only the members this library calls; forwards one activity's lifecycle to listeners.
package com.mopub.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

public class MoPubLifecycleManager {
    private static final Map<Activity, MoPubLifecycleManager> MANAGERS = new WeakHashMap<>();

    private final WeakReference<Activity> activityRef;
    private final List<LifecycleListener> listeners = new ArrayList<>();
    private final Application application;
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            forward(activity, LifecycleListener::onStart);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            forward(activity, LifecycleListener::onResume);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            forward(activity, LifecycleListener::onPause);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            forward(activity, LifecycleListener::onStop);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (forward(activity, LifecycleListener::onDestroy)) {
                application.unregisterActivityLifecycleCallbacks(this);
                synchronized (MoPubLifecycleManager.class) {
                    MANAGERS.remove(activity);
                }
            }
        }
    };

    private MoPubLifecycleManager(Activity activity) {
        activityRef = new WeakReference<>(activity);
        application = activity.getApplication();
        if (application != null) {
            application.registerActivityLifecycleCallbacks(callbacks);
        }
    }

    public static synchronized MoPubLifecycleManager getInstance(Activity activity) {
        MoPubLifecycleManager manager = MANAGERS.get(activity);
        if (manager == null) {
            manager = new MoPubLifecycleManager(activity);
            MANAGERS.put(activity, manager);
        }
        return manager;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    void onCreate(Activity activity) {
        forward(activity, LifecycleListener::onCreate);
    }

    private boolean forward(Activity activity, BiConsumer<LifecycleListener, Activity> call) {
        if (activity == null || activity != activityRef.get()) {
            return false;
        }
        List<LifecycleListener> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (LifecycleListener listener : snapshot) {
            call.accept(listener, activity);
        }
        return true;
    }
}
