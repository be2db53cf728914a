/*
 * Loads an image from a URL into an ImageView through one shared instance. Each load starts its
 * own thread, fetches the bitmap with ICliUtils.DownloadImage and posts the result to a Handler on
 * the main looper, because only the main thread may touch the view. Loads run on their own
 * threads, so when one view gets two loads, the one that finishes last sets the image.
 */
package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * Fetches an image off the main thread and sets it on a view on the main thread. A failed fetch
 * leaves the view as it was.
 */
public class ImageLoader {
    private static final ImageLoader sInstance = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader get() {
        return sInstance;
    }

    public void load(final String url, final ImageView view) {
        // The Handler is bound to the main looper, so load may be called from any thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ICliUtils.DownloadImage(url);
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }
}
