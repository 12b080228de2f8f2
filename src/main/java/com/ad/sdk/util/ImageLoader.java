/*
 * Downloads an image on a background thread, decodes it there and sets the bitmap on the given
 * view from the main thread.
 */
package com.ad.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.ad.sdk.base.ThreadUtils;
import com.ad.sdk.net.HttpClient;

/**
 * 图片加载：后台下载，主线程设置到 ImageView；失败只记日志，不改动 ImageView
 */
public class ImageLoader {
    private static final String TAG = "i";

    public static void load(final String url, final ImageView imageView) {
        ThreadUtils.runInBackground(() -> {
            try {
                byte[] bytes = HttpClient.getInstance().get(url);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for bytes that are not a decodable image; that case
                // is logged and the view is left unchanged.
                if (bitmap == null) {
                    Logger.warn(TAG, "ImageLoader", "not an image: " + url);
                    return;
                }
                ThreadUtils.runOnMainThread(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                Logger.warn(TAG, "ImageLoader", "load " + url + " failed: " + e);
            }
        });
    }
}
