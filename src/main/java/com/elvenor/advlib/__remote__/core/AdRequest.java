/*
 * Holds one ad request's config and the report URL lists that the code handling the parsed reply
 * stores on it, for the code that shows the ad to read later. Config values are read through
 * peekConfig, which checks their type before casting. ReceiveReport adds the bundle's search_id
 * and adslotid to the caller's fields and passes them to BugMan.report, which sends them off the
 * calling thread.
 */
package com.elvenor.advlib.__remote__.core;

import android.os.Bundle;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.core.ICliBundle;

import java.util.Map;
import java.util.TreeMap;

/**
 * One ad request: its config, and the report URLs that the parsed reply leaves for the caller
 * that shows the ad.
 */
public class AdRequest {
    /**
     * Never null: the constructor puts an empty Bundle in place of a null config, so that case
     * needs no null checks.
     */
    private final Bundle mConfig;
    /**
     * The setters store the given arrays and map as they are, and the getters return them as
     * stored; each stays null until it is set.
     */
    private String[] mOnShowedReportURL;
    private String[] mOnClickReportURL;
    private String[] mOnDpShowedReportURL;
    private Map<Integer, String[]> mScaleShowedReportURL;

    public AdRequest(Bundle config) {
        mConfig = config != null ? config : new Bundle();
    }

    /**
     * @return the config's value under key when it is of that type, else def
     */
    public <T> T peekConfig(String key, Class<T> type, T def) {
        // A missing key gives null, and isInstance(null) is false, so a missing key and a value of
        // another type both fall back to def.
        Object value = mConfig.get(key);
        return type.isInstance(value) ? type.cast(value) : def;
    }

    /**
     * Sends data, with the bundle's search_id and adslotid, as one report.
     */
    public void ReceiveReport(ICliBundle bundle, Map<String, String> data) {
        // The TreeMap copy leaves the caller's map unchanged and keeps the keys sorted; a null
        // data throws NullPointerException here.
        Map<String, String> fields = new TreeMap<>(data);
        if (bundle != null && bundle.tbundle != null) {
            // These two put calls run after the copy, so they replace any search_id or adslotid
            // already in data.
            fields.put("search_id", bundle.tbundle.getString("search_id", ""));
            fields.put("adslotid", bundle.tbundle.getString("adslotid", ""));
        }
        BugMan.report(fields);
    }

    public void setOnShowedReportURL(String[] urls) {
        mOnShowedReportURL = urls;
    }

    public String[] getOnShowedReportURL() {
        return mOnShowedReportURL;
    }

    public void setOnClickReportURL(String[] urls) {
        mOnClickReportURL = urls;
    }

    public String[] getOnClickReportURL() {
        return mOnClickReportURL;
    }

    public void setOnDpShowedReportURL(String[] urls) {
        mOnDpShowedReportURL = urls;
    }

    public String[] getOnDpShowedReportURL() {
        return mOnDpShowedReportURL;
    }

    public void setScaleShowedReportURL(Map<Integer, String[]> urls) {
        mScaleShowedReportURL = urls;
    }

    public Map<Integer, String[]> getScaleShowedReportURL() {
        return mScaleShowedReportURL;
    }
}
