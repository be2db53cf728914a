/*
 * Gathers static helpers used across the library for JSON reads, reads of the ad bundle's tbundle,
 * dp-to-pixel sizes, launch intents and package names, and image fetching. DownloadAllImage calls
 * DownloadImage once for each URL, in order, on the calling thread, and stores each result at the
 * same index. The other helpers share no state and can be called in any order.
 */
package com.elvenor.advlib.__remote__.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;
import com.elvenor.advlib.core.ICliBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ICliUtils {
    private ICliUtils() {
    }

    public static class JSONUtils {
        /**
         * @return the value as text, "" when absent or null
         */
        public static String getStringValue(JSONObject jobj, String key) {
            // isNull is true both for an absent key and for JSON null, so neither reaches
            // optString; other values come back as text, for example 12 becomes "12".
            return jobj.isNull(key) ? "" : jobj.optString(key);
        }

        /**
         * @return the value as an int, 0 when absent or not a number
         */
        public static int getIntValue(JSONObject jobj, String key) {
            // optInt also turns numeric text into an int, so "12" gives 12, while "abc" gives 0.
            return jobj.optInt(key, 0);
        }

        /**
         * @return each item as text, or null for a null array
         */
        public static String[] JSONArrayToString(JSONArray jarray) {
            if (jarray == null) {
                return null;
            }
            String[] ret = new String[jarray.length()];
            for (int i = 0; i < ret.length; i++) {
                // Each slot takes optString's text for the item at the same index, so the result
                // keeps the array's order and length.
                ret[i] = jarray.optString(i);
            }
            return ret;
        }
    }

    public static class TBundleUtils {
        /**
         * @return tbundle's exp_feature, "" for a null bundle or none
         */
        public static String getExpFeature(ICliBundle bundle) {
            if (bundle == null || bundle.tbundle == null) {
                return "";
            }
            return bundle.tbundle.getString("exp_feature", "");
        }

        public static int getInteractionType(ICliBundle bundle) {
            if (bundle == null || bundle.tbundle == null) {
                return 0;
            }
            // Bundle.getInt also gives 0 when the key is missing or holds another type.
            return bundle.tbundle.getInt("interaction_type");
        }
    }

    public static class PixelUtils {
        public static int dp2px(Context context, float dp) {
            // Adding 0.5 before the cast rounds a positive result to the nearest pixel: 4dp at
            // density 2.0 is 8.5, which truncates to 8, and 10dp at density 1.5 is 15.5, which
            // truncates to 15.
            return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
        }
    }

    public static class APKUtils {
        /**
         * @return the launch Intent of the installed app, or null
         */
        public static Intent getTargetAppNameEntry(Context context, String packageName) {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity.
            return context.getPackageManager().getLaunchIntentForPackage(packageName);
        }

        /**
         * @return the package of the archive at apkPath, "" when it cannot be read
         */
        public static String getPackageName(Context context, String apkPath) {
            // getPackageArchiveInfo returns null when the file is missing or is not a readable
            // package, and that gives "".
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            return info == null ? "" : info.packageName;
        }
    }

    /**
     * A Runnable that runs the ones appended to it, in order.
     */
    public static class RunnableGroup implements Runnable {
        /**
         * The list is not synchronized, so append and run should stay on one thread; a Runnable
         * that throws stops the ones after it.
         */
        private final List<Runnable> mRunnables = new ArrayList<>();

        public void append(Runnable runnable) {
            mRunnables.add(runnable);
        }

        @Override
        public void run() {
            for (Runnable r : mRunnables) {
                r.run();
            }
        }
    }

    public static void CopyIToO(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Copies until read returns -1 at the end of the stream, writing only the n bytes read on
        // each pass; it closes neither stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * @return the image at url, fetched over HTTP, or null
     */
    public static Bitmap DownloadImage(String url) {
        try {
            HttpURLConnection conn = NetUtils.createStraightURLConnection(new URL(url));
            if (conn == null) {
                return null;
            }
            // This blocks on the network, so call DownloadImage off the main thread.
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null when the bytes are not an image it can decode.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills bmparr from bmpurlarr.
     */
    public static ICliBundle DownloadAllImage(ICliBundle bundle) {
        if (bundle != null && bundle.bmpurlarr != null) {
            // Each call replaces bmparr with a new array as long as bmpurlarr, and a URL whose
            // fetch fails leaves null at its index.
            bundle.bmparr = new Bitmap[bundle.bmpurlarr.length];
            for (int i = 0; i < bundle.bmpurlarr.length; i++) {
                bundle.bmparr[i] = DownloadImage(bundle.bmpurlarr[i]);
            }
        }
        return bundle;
    }
}
