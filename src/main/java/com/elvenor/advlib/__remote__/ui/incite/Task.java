/*
 * A JSONBeanFrm bean for one apk-list item; ReportManager reads name, url and sourceType from it.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;

import java.util.Arrays;
import java.util.List;

/**
 * An apk-list item, filled from its JSON.
 */
public class Task extends JSONBeanFrm {
    public String name;
    public String icon;
    public String url;
    /**
     * click report URLs
     */
    public String[] clk;
    String sourceType;

    public String getUrl() {
        return url;
    }

    public List<String> getClk() {
        // Arrays.asList gives a fixed-size list backed by clk, so writes through it change clk; a
        // null clk stays null.
        return clk == null ? null : Arrays.asList(clk);
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
