/*
 * Sends the library's report fields to one shared report address. report builds the full URL on
 * the calling thread, then starts a new thread for each report, which makes a single request
 * through NetUtils.simple_request. AsyncReportException turns an exception into fields and sends
 * them through report.
 */
package com.elvenor.advlib.__remote__.core.bugman;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Sends the library's reports: one GET of the report address, the fields as query parameters,
 * off the calling thread.
 */
public class BugMan {
    /**
     * It is volatile so that a URL set through setReportURL on one thread is seen by the threads
     * that later build reports.
     */
    private static volatile String sReportURL = "http://log.sdkhost.example/report";

    public static void setReportURL(String url) {
        sReportURL = url;
    }

    public static String getReportURL() {
        return sReportURL;
    }

    /**
     * Reports an exception. Never throws.
     * @param who   the object, or the Class, where it happened
     */
    public static void AsyncReportException(Object who, String msg, Throwable e) {
        try {
            // A Class passed as who is used as it is, and any other object gives its own class, so
            // a static method can pass its Class and an instance can pass this.
            Class<?> whoClass = who instanceof Class ? (Class<?>) who : (who == null ? null : who.getClass());
            Map<String, String> fields = new TreeMap<>();
            fields.put("t", "exception");
            fields.put("who", whoClass == null ? "null" : whoClass.getName());
            fields.put("msg", String.valueOf(msg));
            // Only the exception's class name is sent, without its message or stack trace.
            fields.put("exception", e == null ? "null" : e.getClass().getName());
            report(fields);
        } catch (Exception ignored) {
            Log.e("BugMan", "Report failed", ignored);
        }
    }

    /**
     * Sends one report with these fields through NetUtils.simple_request, off the calling thread.
     */
    public static void report(Map<String, String> fields) {
        // The URL is built before the thread starts, so a later setReportURL does not change a
        // report already under way.
        final String url = NetUtils.appendQuery(sReportURL, fields);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed request is only logged; there is no retry and nothing is sent back
                    // to the caller.
                    NetUtils.simple_request(url);
                } catch (Exception e) {
                    Log.e("BugMan", "Report failed: " + url, e);
                }
            }
        }).start();
    }
}
