/*
 * Turns an ad server's JSON response into an ICliBundle for one ad slot. serverResponseParse
 * checks the success flag and dispatches on material_type. For native material it dispatches again
 * on the material's type to one of the *_treat parsers. Each parser reads one snippet string,
 * fills display fields and stores tracking URLs either in the bundle's tbundle or on the AdRequest
 * through its setters. After dispatch, the entry point copies search_id, ext fields, adslotid,
 * exp_style and exp_feature into tbundle, may download images, clears lastError and passes the
 * result through extraAdd.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.core.ICliBundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no state; each call works on its own JSONObject, a newly created
 * ICliBundle and the AdRequest passed in.
 */
public class SnippetUtils {

    /**
     * 广告请求结果解析
     */
    public static ICliBundle serverResponseParse(String adslotid, String response_str, AdRequest effect_req) throws JSONException {
        // A null or empty response skips everything and returns null. Otherwise the flow is
        // validate, dispatch, then enrich tbundle. ret is non-null once the switch completes,
        // because every branch that leaves it normally has assigned a newly created bundle.
        ICliBundle ret = null;
        if (!TextUtils.isEmpty(response_str)) {
            // A malformed response throws JSONException from the constructor, and this method
            // declares it, so callers handle parse failures themselves.
            JSONObject ro = new JSONObject(response_str);
            // A false success flag is turned into a JSONException, and a missing flag makes
            // getBoolean throw one too, so callers see both cases the same way.
            if (!ro.getBoolean("success")) {
                throw new JSONException("server internal error");
            }
            // Read before any parsing, with false passed as the default; the value is used only at
            // the end to decide whether to download all images.
            Boolean setImageAutoDownload = effect_req.peekConfig("setImageAutoDownload", Boolean.class, false);
            JSONObject jobj_ads = ro.getJSONObject("ads");
            int material_type = jobj_ads.getInt("material_type");
            // material_type 0 is an HTML snippet stored as content with DataType 0, 1 is native
            // material handled by the nested switch, and 2 is a bottoming snippet; any other value
            // throws IllegalArgumentException out of this method.
            switch (material_type) {
                case 0:
                    ret = new ICliBundle();
                    ret.DataType = 0;
                    // getString throws if html_snippet is missing, and that JSONException leaves
                    // this method uncaught.
                    ret.content = jobj_ads.getString("html_snippet");
                    break;
                case 1:
                    // A missing native_material object or type field is read outside the try
                    // below, so it propagates as a JSONException instead of producing an error
                    // bundle.
                    JSONObject jobj_material = jobj_ads.getJSONObject("native_material");
                    int content_type = jobj_material.getInt("type");
                    // Any exception inside this try, including the IllegalArgumentException for an
                    // unknown native type, is logged and reported. It turns into a newly created
                    // bundle with lastError set, which is returned at once without the tbundle
                    // enrichment below.
                    try {
                        // Several content types share a parser: type 3 reads text_icon_snippet
                        // just as 1 and 9 do, and type 7 reads image_snippet like 2 and 6. Each
                        // parser is passed 0 as interaction_type.
                        switch (content_type) {
                            case 1:
                            case 3:
                            case 9: {
                                String materialstr = jobj_material.getString("text_icon_snippet");
                                ret = text_icon_treat(materialstr, 0, effect_req);
                                break;
                            }
                            case 2:
                            case 6:
                            case 7: {
                                String materialstr = jobj_material.getString("image_snippet");
                                ret = image_treat(materialstr, 0, effect_req);
                                break;
                            }
                            case 4: {
                                String materialstr = jobj_material.getString("video_snippet");
                                ret = video_treat(materialstr, 0, effect_req);
                                break;
                            }
                            case 8: {
                                String materialstr = jobj_material.getString("motivate_snippet");
                                ret = apkList_treat(materialstr, 0, effect_req);
                                break;
                            }
                            default:
                                throw new IllegalArgumentException("Error while processing adslot [" + adslotid + "] with type [" + content_type + "], searchid = [" + ro.getString("search_id") + "]");
                        }
                        // DataContent keeps the native sub-type, so a type 6 ad ends with DataType
                        // 1 and DataContent 6 even though it went through image_treat.
                        if (ret != null) {
                            ret.DataContent = content_type;
                            ret.DataType = 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("ICliFactory", "Caught exception when parsing server response!");
                        Log.e("ICliFactory", "performing report");
                        ret = new ICliBundle();
                        ret.lastError = "unknown error";
                        // After reporting through BugMan, the returned error bundle holds none of
                        // the snippet's fields, and no search_id or adslotid is added to it.
                        BugMan.AsyncReportException(SnippetUtils.class, e.getMessage(), e);
                        return ret;
                    }

                    break;
                case 2: {
                    // getString throws if the key is missing, and that exception propagates; the
                    // emptiness check handles a key that is present but holds an empty string.
                    String materialstr = jobj_ads.getString("bottoming_snippet");
                    if (!TextUtils.isEmpty(materialstr)) {
                        // bottoming_treat is passed 2 as interaction_type, and DataContent is
                        // fixed at 0 because this material has no sub-type.
                        ret = bottoming_treat(materialstr, 2, effect_req);
                        ret.DataType = 2;
                        ret.DataContent = 0;
                        break;
                    }
                }
                // an empty bottoming snippet falls through to the error below
                default:
                    throw new IllegalArgumentException("Error while processing adslot [" + adslotid + "] with material_type [" + material_type + "], searchid = [" + ro.getString("search_id") + "]");
            }

            // Makes sure tbundle exists before the enrichment steps below write into it.
            if (ret.tbundle == null) {
                ret.tbundle = new Bundle();
            }

            // search_id
            try {
                // Each enrichment step has its own try, so a missing field drops only that field.
                // A missing search_id is printed and reported through BugMan rather than failing
                // the parse.
                String search_id_str = ro.getString("search_id");
                if (search_id_str != null) {
                    ret.tbundle.putString("search_id", search_id_str);
                }
            } catch (Exception e) {
                e.printStackTrace();
                BugMan.AsyncReportException(SnippetUtils.class, e.getMessage(), e);
            }

            try {
                // ads is read again from the root and material_type is checked again, so the ext
                // handling below applies only to native material.
                jobj_ads = ro.getJSONObject("ads");
                if (jobj_ads.getInt("material_type") == 1) {
                    JSONObject jobj_material = jobj_ads.getJSONObject("native_material");
                    // interaction_type is stored before ext is parsed, so it is kept even when ext
                    // is missing or not valid JSON. In that case the JSONException ends this block
                    // and is dropped by the catch below.
                    ret.tbundle.putInt("interaction_type", jobj_material.getInt("interaction_type"));
                    // ext arrives as a string that holds JSON, and it is parsed into its own
                    // object.
                    JSONObject jobj_ext = new JSONObject(jobj_material.getString("ext"));

                    try {
                        Bundle inciteB = new Bundle();
                        // A missing coin leaves no incite bundle at all, rather than one with a
                        // default value.
                        inciteB.putInt("coin", jobj_ext.getInt("coin"));
                        ret.tbundle.putBundle("incite", inciteB);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        Bundle appInfo = new Bundle();
                        // All three app keys must be present; if any getString throws, the empty
                        // catch drops the whole appInfo bundle.
                        appInfo.putString("apppackage", jobj_ext.getString("apppackage"));
                        appInfo.putString("appmd5", jobj_ext.getString("appmd5"));
                        appInfo.putString("appname", jobj_ext.getString("appname"));
                        ret.tbundle.putBundle("appInfo", appInfo);
                    } catch (JSONException e) {

                    }

                    {
                        Bundle deviceInfo = new Bundle();
                        // The deviceInfo, cydarex and weixin bundles are built through the
                        // JSONUtils getters rather than getString or getInt, and these blocks have
                        // no catch of their own.
                        deviceInfo.putString("province", ICliUtils.JSONUtils.getStringValue(jobj_ext, "province"));
                        deviceInfo.putString("city", ICliUtils.JSONUtils.getStringValue(jobj_ext, "city"));
                        deviceInfo.putString("brand", ICliUtils.JSONUtils.getStringValue(jobj_ext, "brand"));
                        deviceInfo.putInt("sex", ICliUtils.JSONUtils.getIntValue(jobj_ext, "sex"));
                        ret.tbundle.putBundle("deviceInfo", deviceInfo);
                    }

                    {
                        Bundle cydarex = new Bundle();
                        cydarex.putString("friend_name", ICliUtils.JSONUtils.getStringValue(jobj_ext, "qk_friend_name"));
                        ret.tbundle.putBundle("cydarex", cydarex);
                    }


                    {
                        Bundle weixin = new Bundle();
                        weixin.putString("wx_name", ICliUtils.JSONUtils.getStringValue(jobj_ext, "wx_name"));
                        ret.tbundle.putBundle("weixin", weixin);
                    }

                    // ext内的其他字段以"ext_"前缀存入tbundle
                    {
                        // Every non-empty ext key is also copied under an ext_ prefix. For ext
                        // {"coin":10,"tag":"x","flag":true} this adds ext_coin=10, ext_tag="x" and
                        // ext_flag=true, so coin appears both here and in incite.
                        Iterator<String> iterator = jobj_ext.keys();
                        while (iterator.hasNext()) {
                            String ext_key = iterator.next();
                            if (TextUtils.isEmpty(ext_key)) continue;
                            String key = "ext_" + ext_key;
                            Object obj = jobj_ext.get(ext_key);
                            // Only Integer, String and Boolean values are copied; arrays, objects
                            // and any other type, such as a Long or Double, are skipped.
                            if (obj instanceof Integer) {
                                ret.tbundle.putInt(key, (Integer) obj);
                            } else if (obj instanceof String) {
                                ret.tbundle.putString(key, String.valueOf(obj));
                            } else if (obj instanceof Boolean) {
                                ret.tbundle.putBoolean(key, (Boolean) obj);
                            } else if (obj instanceof JSONArray) {
                            } else if (obj instanceof JSONObject) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // JSONExceptions come from optional fields and are dropped without a trace; any
                // other exception is printed and reported.
                if (!(e instanceof JSONException)) {
                    e.printStackTrace();
                    BugMan.AsyncReportException(SnippetUtils.class, String.valueOf(e.getMessage()), e);
                }
            }

            // adslotid
            try {
                // adslotid is put first, so it is kept even when exp_style is missing and getInt
                // throws.
                ret.tbundle.putString("adslotid", adslotid);
                ret.tbundle.putInt("exp_style", jobj_ads.getInt("exp_style"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // exp_feature
            try {
                // A missing exp_feature only prints the stack trace; the key is then absent from
                // tbundle, which extraAdd treats as an empty value.
                String exp_feature = jobj_ads.getString("exp_feature");
                if (exp_feature != null) {
                    ret.tbundle.putString("exp_feature", exp_feature);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The feature check sees the server's exp_feature stored above, but not the 501 that
            // extraAdd may add later; ret is replaced by whatever DownloadAllImage returns.
            if (setImageAutoDownload
                    || ICliUtils.TBundleUtils.getExpFeature(ret).contains("203")) {
                ret = ICliUtils.DownloadAllImage(ret);
            }

            // lastError is cleared only on this path; the native error path above returns with
            // lastError set to "unknown error".
            ret.lastError = null;

            // extraAdd runs last so that its exp_feature change sees the final exp_style and
            // exp_feature values.
            ret = extraAdd(ret);
        }

        return ret;
    }

    public static ICliBundle extraAdd(ICliBundle ret) {
        // Only exp_style 620101 triggers the change, and ret.tbundle must be non-null whenever ret
        // is. Bundle.getInt returns 0 for an absent key, so a bundle without exp_style is returned
        // unchanged. An empty or absent exp_feature becomes "501", while "203" becomes "203,501".
        if (ret != null && 620101 == ret.tbundle.getInt("exp_style")) {
            String exp_feature = ret.tbundle.getString("exp_feature", "");
            if (exp_feature.length() <= 0) {
                ret.tbundle.putString("exp_feature", "501");
            } else {
                ret.tbundle.putString("exp_feature", exp_feature + ",501");
            }
        }
        return ret;
    }

    /**
     * Turns an array of {time, imp_url} objects into a map from time to a URL array, and an empty
     * array gives an empty map. Entries that share a time overwrite each other:
     * [{time:5,imp_url:["a"]},{time:5,imp_url:["b"]}] yields {5:["b"]}. A missing time or imp_url
     * throws JSONException, and a null conversion result throws one too.
     */
    private static HashMap<Integer, String[]> __timetick_fetch(JSONArray jarray) throws JSONException {
        HashMap<Integer, String[]> aurl_list = new HashMap<>();
        for (int counter = 0; counter < jarray.length(); counter++) {
            JSONObject jobj_dict = jarray.getJSONObject(counter);

            int time = jobj_dict.getInt("time");

            String[] impurl = ICliUtils.JSONUtils.JSONArrayToString(jobj_dict.getJSONArray("imp_url"));
            if (impurl == null)
                throw new JSONException("found no `imp_url` in `video_imp` params");

            aurl_list.put(time, impurl);
        }
        return aurl_list;
    }

    public static ICliBundle text_icon_treat(String materialstr, int interaction_type, AdRequest effect_req) throws JSONException {
        // Parses the snippet string itself, so invalid JSON throws JSONException to the caller.
        // Every field is optional and is read only when has() finds it, but a present field that
        // getInt or getJSONArray cannot convert still throws.
        JSONObject jobj_material = new JSONObject(materialstr);
        ICliBundle ret = new ICliBundle();
        {
            JSONArray extra_img_arr = null;
            if (jobj_material.has("title")) {
                ret.title = jobj_material.getString("title");
            }
            if (jobj_material.has("desc")) {
                ret.content = jobj_material.getString("desc");
            }
            // A non-array ext_urls is ignored rather than failing the parse.
            if (jobj_material.has("ext_urls")) {
                try {
                    extra_img_arr = jobj_material.getJSONArray("ext_urls");
                } catch (JSONException ignored) {
                }
            }
            if (jobj_material.has("duration")) {
                ret.video_duration = jobj_material.getInt("duration");
            }
            if (jobj_material.has("c_url")) {
                ret.onClickURL = jobj_material.getString("c_url");
            }
            if (jobj_material.has("url")) {
                // The main url is always element 0 and the extra URLs follow in order: url "u"
                // with ext_urls ["a","b"] gives ["u","a","b"]. ext_urls without url sets no image
                // array at all.
                if (extra_img_arr == null) {
                    ret.bmpurlarr = new String[1];
                    ret.bmpurlarr[0] = jobj_material.getString("url");
                } else {
                    ret.bmpurlarr = new String[extra_img_arr.length() + 1];
                    ret.bmpurlarr[0] = jobj_material.getString("url");
                    for (int counter = 0; counter < extra_img_arr.length(); counter++) {
                        // Each extra entry is cast to String, so a non-string entry throws
                        // ClassCastException, which serverResponseParse catches as a native parse
                        // failure.
                        ret.bmpurlarr[counter + 1] = (String) extra_img_arr.get(counter);
                    }
                }
            }
            if (jobj_material.has("width")) {
                ret.img_width = jobj_material.getInt("width");
            }
            if (jobj_material.has("height")) {
                ret.img_height = jobj_material.getInt("height");
            }
            if (jobj_material.has("imp")) {
                // Impression, click and dp_clk URLs are handed to the AdRequest rather than stored
                // in the returned bundle.
                effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("imp")));
            }
            if (jobj_material.has("clk")) {
                effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("clk")));
            }

            // h5 url
            if (jobj_material.has("h5_url")) {
                ret.tbundle.putString("h5_url", jobj_material.getString("h5_url"));
            }

            // dp url
            if (jobj_material.has("dp_url")) {
                ret.tbundle.putString("dp_url", jobj_material.getString("dp_url"));
            }
            if (jobj_material.has("dp_clk")) {
                effect_req.setOnDpShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("dp_clk")));
            }
            if (jobj_material.has("activation_url")) {
                JSONArray aurl_jlist = jobj_material.getJSONArray("activation_url");
                HashMap<Integer, String[]> aurl_list = __timetick_fetch(aurl_jlist);
                // activation_url is kept in tbundle as a serializable map of time to URLs, built
                // by __timetick_fetch.
                ret.tbundle.putSerializable("activation_url", aurl_list);
            }
            if (jobj_material.has("sub_category")) {
                ret.tbundle.putInt("sub_category", ICliUtils.JSONUtils.getIntValue(jobj_material, "sub_category"));
            }
            if (jobj_material.has("download_begin_monitor")) {
                // Each monitor list is stored only when its value is a non-empty array; an empty
                // array, a string or a null value leaves that key absent from tbundle.
                Object o = jobj_material.get("download_begin_monitor");
                if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                    String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                    ret.tbundle.putStringArray("download_begin_monitor", arr);
                }
            }
            if (jobj_material.has("download_end_monitor")) {
                Object o = jobj_material.get("download_end_monitor");
                if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                    String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                    ret.tbundle.putStringArray("download_end_monitor", arr);
                }
            }
            if (jobj_material.has("installation_begin_monitor")) {
                Object o = jobj_material.get("installation_begin_monitor");
                if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                    String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                    ret.tbundle.putStringArray("installation_begin_monitor", arr);
                }
            }
            if (jobj_material.has("installation_end_monitor")) {
                Object o = jobj_material.get("installation_end_monitor");
                if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                    String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                    ret.tbundle.putStringArray("installation_end_monitor", arr);
                }
            }
        }
        return ret;
    }

    /**
     * Keeps only the items value, as the bundle's content string. No tracking URLs are set on
     * effect_req, and a missing items key leaves content unset.
     */
    public static ICliBundle apkList_treat(String materialstr, int interaction_type, AdRequest effect_req) throws JSONException {
        ICliBundle ret = new ICliBundle();
        JSONObject jobj_material = new JSONObject(materialstr);
        if (jobj_material.has("items")) {
            ret.content = jobj_material.getString("items");
        }
        return ret;
    }

    public static ICliBundle image_treat(String materialstr, int interaction_type, AdRequest effect_req) throws JSONException {
        // Follows the same optional-field pattern as text_icon_treat but allows only a single
        // image URL. It puts title and desc into img_extra_title and img_extra_desc instead of
        // title and content.
        JSONObject jobj_material = new JSONObject(materialstr);
        ICliBundle ret = new ICliBundle();
        if (jobj_material.has("c_url")) {
            ret.onClickURL = jobj_material.getString("c_url");
        }
        if (jobj_material.has("url")) {
            ret.bmpurlarr = new String[1];
            ret.bmpurlarr[0] = jobj_material.getString("url");
        }
        if (jobj_material.has("width")) {
            ret.img_width = jobj_material.getInt("width");
        }
        if (jobj_material.has("height")) {
            ret.img_height = jobj_material.getInt("height");
        }
        if (jobj_material.has("imp")) {
            effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("imp")));
        }
        if (jobj_material.has("clk")) {
            effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("clk")));
        }
        if (jobj_material.has("title")) {
            ret.img_extra_title = jobj_material.getString("title");
        }
        if (jobj_material.has("desc")) {
            ret.img_extra_desc = jobj_material.getString("desc");
        }
        if (jobj_material.has("dp_url")) {
            ret.tbundle.putString("dp_url", jobj_material.getString("dp_url"));
        }
        if (jobj_material.has("h5_url")) {
            ret.tbundle.putString("h5_url", jobj_material.getString("h5_url"));
        }
        if (jobj_material.has("dp_clk")) {
            effect_req.setOnDpShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("dp_clk")));
        }
        if (jobj_material.has("activation_url")) {
            JSONArray aurl_jlist = jobj_material.getJSONArray("activation_url");
            HashMap<Integer, String[]> aurl_list = __timetick_fetch(aurl_jlist);
            ret.tbundle.putSerializable("activation_url", aurl_list);
        }
        if (jobj_material.has("sub_category")) {
            ret.tbundle.putInt("sub_category", ICliUtils.JSONUtils.getIntValue(jobj_material, "sub_category"));
        }
        if (jobj_material.has("download_begin_monitor")) {
            Object o = jobj_material.get("download_begin_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("download_begin_monitor", arr);
            }
        }
        if (jobj_material.has("download_end_monitor")) {
            Object o = jobj_material.get("download_end_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("download_end_monitor", arr);
            }
        }
        if (jobj_material.has("installation_begin_monitor")) {
            Object o = jobj_material.get("installation_begin_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("installation_begin_monitor", arr);
            }
        }
        if (jobj_material.has("installation_end_monitor")) {
            Object o = jobj_material.get("installation_end_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("installation_end_monitor", arr);
            }
        }
        return ret;
    }

    public static ICliBundle video_treat(String materialstr, int interaction_type, AdRequest effect_req) throws JSONException {
        // Here url is the video itself and goes to content_url, while the image array holds only
        // logo_url.
        JSONObject jobj_material = new JSONObject(materialstr);
        ICliBundle ret = new ICliBundle();
        if (jobj_material.has("url")) {
            ret.content_url = jobj_material.getString("url");
        }
        if (jobj_material.has("c_url")) {
            ret.onClickURL = jobj_material.getString("c_url");
        }
        if (jobj_material.has("duration")) {
            ret.video_duration = jobj_material.getInt("duration");
        }
        if (jobj_material.has("logo_url")) {
            ret.bmpurlarr = new String[1];
            ret.bmpurlarr[0] = jobj_material.getString("logo_url");
            ret.bmparr = new Bitmap[1];
            // The logo is downloaded while the response is being parsed, and its result is stored
            // at bmparr index 0 to match bmpurlarr index 0.
            ret.bmparr[0] = ICliUtils.DownloadImage(jobj_material.getString("logo_url"));
        }
        if (jobj_material.has("width")) {
            ret.img_width = jobj_material.getInt("width");
        }
        if (jobj_material.has("height")) {
            ret.img_height = jobj_material.getInt("height");
        }
        if (jobj_material.has("video_imp")) {
            // video_imp uses the same time-keyed format as activation_url, but the resulting map
            // is given to the AdRequest instead of tbundle.
            JSONArray video_imp_list = jobj_material.getJSONArray("video_imp");
            Map<Integer, String[]> video_imp_dict_list = __timetick_fetch(video_imp_list);
            effect_req.setScaleShowedReportURL(video_imp_dict_list);
        }
        if (jobj_material.has("imp")) {
            effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("imp")));
        }
        if (jobj_material.has("clk")) {
            effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("clk")));
        }

        if (jobj_material.has("title")) {
            ret.img_extra_title = jobj_material.getString("title");
        }

        if (jobj_material.has("desc")) {
            ret.img_extra_desc = jobj_material.getString("desc");
        }

        if (jobj_material.has("dp_url")) {
            ret.tbundle.putString("dp_url", jobj_material.getString("dp_url"));
        }

        if (jobj_material.has("h5_url")) {
            ret.tbundle.putString("h5_url", jobj_material.getString("h5_url"));
        }

        if (jobj_material.has("dp_clk")) {
            effect_req.setOnDpShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("dp_clk")));
        }

        if (jobj_material.has("sub_category")) {
            ret.tbundle.putInt("sub_category", ICliUtils.JSONUtils.getIntValue(jobj_material, "sub_category"));
        }

        if (jobj_material.has("download_begin_monitor")) {
            Object o = jobj_material.get("download_begin_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("download_begin_monitor", arr);
            }
        }
        if (jobj_material.has("download_end_monitor")) {
            Object o = jobj_material.get("download_end_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("download_end_monitor", arr);
            }
        }
        if (jobj_material.has("installation_begin_monitor")) {
            Object o = jobj_material.get("installation_begin_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("installation_begin_monitor", arr);
            }
        }
        if (jobj_material.has("installation_end_monitor")) {
            Object o = jobj_material.get("installation_end_monitor");
            if (o instanceof JSONArray && ((JSONArray) o).length() > 0) {
                String arr[] = ICliUtils.JSONUtils.JSONArrayToString((JSONArray) o);
                ret.tbundle.putStringArray("installation_end_monitor", arr);
            }
        }

        if (jobj_material.has("activation_url")) {
            JSONArray aurl_jlist = jobj_material.getJSONArray("activation_url");
            HashMap<Integer, String[]> aurl_list = __timetick_fetch(aurl_jlist);
            ret.tbundle.putSerializable("activation_url", aurl_list);
        }
        return ret;
    }

    public static ICliBundle bottoming_treat(String materialstr, int interaction_type, AdRequest effect_req) throws JSONException {
        // Collects the union, appid and adslotid strings into a nested bottoming bundle, any of
        // which may be absent. The bundle is attached to tbundle first and filled afterwards.
        JSONObject jobj_material = new JSONObject(materialstr);
        ICliBundle ret = new ICliBundle();
        Bundle bottoming = new Bundle();
        ret.tbundle.putBundle("bottoming", bottoming);
        if (jobj_material.has("union")) {
            bottoming.putString("union", jobj_material.getString("union"));
        }
        if (jobj_material.has("appid")) {
            bottoming.putString("appid", jobj_material.getString("appid"));
        }
        if (jobj_material.has("adslotid")) {
            bottoming.putString("adslotid", jobj_material.getString("adslotid"));
        }
        if (jobj_material.has("imp")) {
            // Only imp and clk tracking is read here; this material has no image, title or monitor
            // fields.
            effect_req.setOnShowedReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("imp")));
        }
        if (jobj_material.has("clk")) {
            effect_req.setOnClickReportURL(ICliUtils.JSONUtils.JSONArrayToString(jobj_material.getJSONArray("clk")));
        }
        return ret;
    }
}
