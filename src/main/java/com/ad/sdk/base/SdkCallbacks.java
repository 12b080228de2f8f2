/*
 * Callback interfaces that AdSdk uses to report init results, fetch completion, state changes and
 * messages to the host app.
 */
package com.ad.sdk.base;

public interface SdkCallbacks {

    interface InitCallback {

        /**
         * @param result true 成功 false 失败
         * @param msg    信息
         */
        void onInit(boolean result, String msg);
    }

    interface FetchCallback {
        void onFetched(boolean result);
    }

    interface StateListener {
        void onResult(boolean passed, String message);
        void onStatus(boolean passed, String message);
    }

    interface MessageCallback {
        void onMessage(String message);
    }
}
