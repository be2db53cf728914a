/*
 * Makes a GET on a new thread per call and turns the reply into a bean whose class is taken from
 * the callback's own type argument. doGet appends the query. request checks for 200, reads the
 * body and builds the bean by reflection. The callback then gets onSuccess or onFail on that same
 * thread.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.util.Log;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.coreutils.JSONBeanFrm;
import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * GETs off the main thread. The callback is called on that thread.
 */
public class HttpLite {
    private static final int TIMEOUT = 10000;
    private static final HttpLite sInstance = new HttpLite();

    private HttpLite() {
    }

    public static HttpLite get() {
        return sInstance;
    }

    /**
     * @param params query parameters to add, or null
     * @param callback  a HttpCallback of a JSONBeanFrm type gets the JSON reply in that bean, of
     *                  any other type (Void) null
     */
    public <T> void doGet(final String url, final Map<String, String> params, final HttpCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                T data;
                try {
                    data = request(NetUtils.appendQuery(url, params), callback);
                } catch (Exception e) {
                    callback.onFail(e);
                    // Returning here keeps onSuccess from running after a failure; onSuccess
                    // itself runs outside the try, so an exception it throws does not reach
                    // onFail.
                    return;
                }
                callback.onSuccess(data);
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    private static <T> T request(String url, HttpCallback<T> callback) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            ICliUtils.CopyIToO(in, body);
            in.close();
            // Needs a callback made as a subclass with a concrete argument, such as new
            // HttpCallback<ResponseBody>() {...}, which gives ResponseBody. When the callback's
            // direct superclass is not parameterized, the cast throws and doGet reports onFail.
            Type type = ((ParameterizedType) callback.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            if (type instanceof Class && JSONBeanFrm.class.isAssignableFrom((Class<?>) type)) {
                // newInstance needs an accessible no-argument constructor on the bean class.
                JSONBeanFrm bean = (JSONBeanFrm) ((Class<?>) type).newInstance();
                bean.unMarshal(new JSONObject(body.toString("UTF-8")));
                return (T) bean;
            }
            // For any other type argument the body is read and dropped.
            return null;
        } finally {
            conn.disconnect();
        }
    }

    public static abstract class HttpCallback<T> {
        public abstract void onSuccess(T data);

        public void onFail() {
            Log.w("HttpLite", "Request failed");
        }

        public void onFail(Exception e) {
            Log.w("HttpLite", "Request failed: " + e);
            // Logs, then calls onFail(), so a subclass may override either form.
            onFail();
        }
    }
}
