/*
 * Static access to the main-thread Handler and to one shared background thread pool.
 */
package com.ad.sdk.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池
 */
public class ThreadUtils {

    private static Handler mainHandler;
    private static ThreadPoolExecutor executor;

    static {
        // Bound to the main looper, so posted runnables run on the UI thread in the order they
        // were posted.
        mainHandler = new Handler(Looper.getMainLooper());
        // With an unbounded queue, ThreadPoolExecutor adds no threads beyond the 10 core ones, and
        // extra tasks wait in the queue. The 30-second keep-alive applies only to threads above
        // the core count.
        executor = new ThreadPoolExecutor(10, 128,
                30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r);
                    }
                });
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * The delay is in milliseconds.
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long delayed) {
        mainHandler.postDelayed(runnable, delayed);
    }

    public static void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }
}
