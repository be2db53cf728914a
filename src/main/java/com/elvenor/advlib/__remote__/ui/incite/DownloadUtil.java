/*
 * Runs downloads one after another on a single worker thread. Each file is written into a .part
 * file and renamed to its final name only when complete. Each start gets its own running flag,
 * which the copy loop checks after every read. Results reach the listener on the worker thread:
 * onProgress as bytes arrive, then onFinish with the path or onPause.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;

import com.elvenor.advlib.__remote__.ui.elements.ApkItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads one file at a time into the app's files, off the main thread. The bytes of a paused
 * download are kept in a .part file, and a later start of the same URL goes on from them where
 * the server answers the Range with 206.
 */
public class DownloadUtil {
    private static final int TIMEOUT = 10000;
    private static final DownloadUtil sInstance = new DownloadUtil();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds the flag of the latest start; pauseDownload reaches only that one, since each start
     * swaps in a new flag.
     */
    private volatile AtomicBoolean mRunning = new AtomicBoolean(false);

    private DownloadUtil() {
    }

    public static DownloadUtil get() {
        return sInstance;
    }

    public void startDownload(final Context context, final String url, final ApkItemView.DownloadStateListener listener) {
        final AtomicBoolean running = new AtomicBoolean(true);
        mRunning = running;
        // The name comes from the URL's hash, so a later start of the same URL finds the same file
        // and its .part.
        final File target = new File(context.getFilesDir(), Integer.toHexString(url.hashCode()) + ".apk");
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A paused copy gives onPause(null); a failure gives onPause with the message,
                    // or the text "null" when the exception has none.
                    if (download(url, target, running, listener)) {
                        listener.onFinish(target.getAbsolutePath());
                    } else {
                        listener.onPause(null);
                    }
                } catch (Exception e) {
                    listener.onPause(String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Stops the download going on; its listener's onPause follows.
     */
    public void pauseDownload() {
        mRunning.set(false);
    }

    /**
     * @return true when the whole file is in target, false when paused first
     */
    private static boolean download(String url, File target, AtomicBoolean running,
                                    ApkItemView.DownloadStateListener listener) throws IOException {
        File part = new File(target.getPath() + ".part");
        long saved = part.length();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (saved > 0) {
            conn.setRequestProperty("Range", "bytes=" + saved + "-");
        }
        try {
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // A 200 sends the whole file, so the kept bytes are dropped and the .part is
                // overwritten below rather than appended to.
                saved = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            long length = conn.getContentLength();
            // With 1000 bytes kept and a 206 of 4000 bytes, total is 5000; an unknown length (-1)
            // makes total 0, and progress then stays 0.
            long total = length < 0 ? 0 : saved + length;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part, saved > 0);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after a read and before its write, so the .part holds only whole
                    // written chunks. Returning here still closes the streams and the connection
                    // in the finally blocks, and keeps the .part for a later resume.
                    if (!running.get()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    saved += n;
                    listener.onProgress(total > 0 ? (float) saved / total : 0f);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            conn.disconnect();
        }
        if (!part.renameTo(target)) {
            throw new IOException("Cannot move " + part + " to " + target);
        }
        return true;
    }
}
