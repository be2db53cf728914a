/*
 * A plain holder of one ad's parsed fields, written by SnippetUtils.serverResponseParse, and by
 * ICliBundleFactory for errors.
 */
package com.elvenor.advlib.core;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * One parsed ad, as SnippetUtils fills it and the views read it.
 */
public class ICliBundle {
    public String lastError;
    public String content;
    public String title;
    public String content_url;
    public String onClickURL;
    public String img_extra_title;
    public String img_extra_desc;

    public int DataType;
    public int DataContent;
    public int img_width;
    public int img_height;
    public int video_duration;

    public String[] bmpurlarr;
    /**
     * Null unless images are fetched; once fetched, a slot is null where its image could not be
     * loaded.
     */
    public Bitmap[] bmparr;

    /**
     * Extras of the ad (search_id, adslotid, exp_style, exp_feature, ext_*, ...).
     */
    public Bundle tbundle = new Bundle();
}
