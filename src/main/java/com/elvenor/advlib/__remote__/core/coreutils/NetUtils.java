/*
 * HTTP helpers for the ad client. appendQuery adds encoded query parameters to a URL.
 * simple_request opens each URL in turn and only logs codes other than 200.
 * createStraightURLConnection follows 301/302 Location headers recursively until it reaches a 200
 * connection or gives up with null. Request POSTs the "cmd" string of a Bundle and maps the
 * response code to a body, null or an exception. NetAPIException is the error Request raises for
 * timeouts and unexpected codes; when built with a connection, it appends that connection's
 * toString to its message.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.NotActiveException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.IllegalFormatException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NetUtils {
    /**
     * Milliseconds. Request applies it to both connect and read when the Bundle has no
     * API_REQ_TIMEOUT.
     */
    private static final int API_DEFAULT_TIMEOUT = 10000;

    /**
     * 预定义的HTTP请求参数键
     * <ul>
     *     <li>API_REQ_TIMEOUT: 请求超时</li>
     * </ul>
     */
    public static final String API_REQ_TIMEOUT = "API_REQ_TIMEOUT";

    /**
     * @return url with params added as URL-encoded query parameters
     */
    public static String appendQuery(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                sb.append(separator).append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset that every Java platform must support, so this path is not
            // expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * URL硬处理函数
     * @param urls url请求地址列表
     */
    public static void simple_request(String... urls) throws IOException, MalformedURLException, ArrayIndexOutOfBoundsException{
        if (urls == null){
            Log.e("ICliFactory", "Why simple request gives a null?");
        }else {
            for (String urlitem : urls) {
                int rcode=0;
                // Any exception on one URL leaves the loop, so the URLs after it are never
                // requested.
                URL urlreq = new URL(urlitem);
                URLConnection urlConnection = urlreq.openConnection();
                urlConnection.connect();
                // A connection that is not HTTP keeps rcode 0 and so is logged as a failure.
                if(urlConnection instanceof  HttpURLConnection) {
                    rcode = ((HttpURLConnection)urlConnection).getResponseCode();
                    ((HttpURLConnection)urlConnection).disconnect();
                }else if(urlConnection instanceof  HttpsURLConnection) {
                    rcode = ((HttpsURLConnection)urlConnection).getResponseCode();
                }
                switch (rcode) {
                    case HttpURLConnection.HTTP_OK:
                        break;
                    default:
                        Log.e("Factory", "Report shown failed! req = " + urlitem + ", error code = " + rcode);
                        break;
                }
            }
        }
    }

    /**
     * 构造一个跟随跳转、直达最终地址的URL Connection
     * @param url   请求url
     * @return      生成的URL连接
     */
    public static HttpURLConnection createStraightURLConnection(URL url) throws IOException, IllegalFormatException{
        if(url == null){
            return null;
        }
        // No explicit connect is needed: getResponseCode below connects on its own.
        URLConnection conn = url.openConnection();
        // A non-HTTP URL, such as file:, throws here instead of returning null.
        if(!(conn instanceof HttpURLConnection)){
            throw new IllegalArgumentException("Seems not a vaild HTTP url");
        }
        // getResponseCode gives -1 for a response that is not valid HTTP. That lands in default
        // and yields null.
        switch (((HttpURLConnection)conn).getResponseCode()){
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
                // A 301 or 302 without a Location header falls through to disconnect and returns
                // null.
                String newLoc = conn.getHeaderField("Location");
                if(!TextUtils.isEmpty(newLoc)){
                    Log.i("StraightURLConnection", "Redirect ==> \"" + newLoc + "\"");
                    ((HttpURLConnection)conn).disconnect();
                    return createStraightURLConnection(new URL(newLoc));
                }
                break;
            case HttpURLConnection.HTTP_OK:
                // The returned connection is still open. The caller owns it and must read it and
                // disconnect.
                return (HttpURLConnection) conn;
            default:
                break;
        }
        ((HttpURLConnection)conn).disconnect();
        return null;
    }

    /**
     * 接口调用实现
     * @param baseUrl   请求url
     * @param request   请求描述结构，其中first项的"cmd"参数作为POST请求体
     * @return          响应内容，响应码为-1时为null
     */
    public static String Request(String baseUrl, Pair<Bundle, AdRequest> request)
            throws IOException, NetAPIException {
        /**
         * 1. 建立和api服务器间的连接
         * 2. 输入data数据
         * 3. 返回HTTP响应
         */
        try {
            //1. conn to server
            URL urlreq = new URL(baseUrl);
            // The cast throws ClassCastException if the URL does not open an HTTP connection.
            // request.first must not be null.
            HttpURLConnection urlhandle = (HttpURLConnection) urlreq.openConnection();
            urlhandle.setRequestProperty("Content-Type", "application/json");
            urlhandle.setRequestMethod("POST");
            urlhandle.setDoInput(true);
            urlhandle.setDoOutput(true);
            int timeout = request.first.getInt(API_REQ_TIMEOUT, API_DEFAULT_TIMEOUT);
            urlhandle.setConnectTimeout(timeout);
            urlhandle.setReadTimeout(timeout);

            //2. input data
            urlhandle.getOutputStream().write(request.first.getString("cmd", "").getBytes());
            // getOutputStream returns the same stream on each call, so flush and close act on the
            // bytes just written.
            urlhandle.getOutputStream().flush();
            urlhandle.getOutputStream().close();

            //3.check the response code
            int response_code = urlhandle.getResponseCode();
            // Every non-200 connection is disconnected before the switch. The default case still
            // passes it to NetAPIException, but only for its toString.
            if (response_code != HttpURLConnection.HTTP_OK) {
                urlhandle.disconnect();
            }
            switch (response_code) {
                case -1:
                    // -1 means the server's reply was not valid HTTP.
                    return null;
                case HttpURLConnection.HTTP_OK:
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlhandle.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    // readLine strips line terminators, so a multi-line body is joined without
                    // newlines, for example "{\n}" becomes "{}".
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();
                    return sb.toString();
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    throw new IOException("Illegal request in form identity");
                case HttpURLConnection.HTTP_NO_CONTENT:
                    // NotActiveException is itself an IOException, so callers catching IOException
                    // also catch the 204 case.
                    throw new NotActiveException("No more ADs from pool");
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new IOException("Illegal path");
                default:
                    // For example, a 500 gives "ABNORMAL_API_RESPONSE_500". NetAPIException is
                    // private to NetUtils, so outside callers can only catch it as ADBaseException
                    // or Exception.
                    throw new NetAPIException("ABNORMAL_API_RESPONSE_" + response_code, urlhandle);
            }
        }catch (SocketTimeoutException e){
            // Only timeouts (API_REQ_TIMEOUT of the request Bundle, else API_DEFAULT_TIMEOUT ms, for
            // connect or read) are wrapped. Other IOExceptions
            // propagate unchanged.
            throw new NetAPIException("TIMEOUT_API_RESPONSE: " + e.getMessage());
        }
    }

    /**
     * 一个比较特殊的Exception类，如果需要对这个type的异常进行描述，
     * 应当保证message字段也存在对异常的相关描述
     */
    private static class NetAPIException extends ADBaseException{

        public NetAPIException() {
        }

        public NetAPIException(String msg, HttpURLConnection conn) {
            // The connection is stashed under "conn". A null connection is dropped by
            // ADBaseException's null-value check, and getMessage then appends nothing.
            super(msg, new AbstractMap.SimpleEntry<>("conn", conn));
        }

        public NetAPIException(String msg) {
            super(msg);
        }

        @Override
        public String getMessage() {
            // String.valueOf turns a null message into "null" rather than failing.
            StringBuilder stringbuilder = new StringBuilder(String.valueOf(super.getMessage()));
            try{
                Object obj = getStashObject("conn");
                // Only the two-argument constructor stashes a connection. The result then reads
                // like "ABNORMAL_API_RESPONSE_500 [conn text]".
                if(obj instanceof HttpURLConnection){
                    stringbuilder.append(' ');
                    stringbuilder.append('[');
                    stringbuilder.append(obj.toString());
                    stringbuilder.append(']');
                }
            } catch (Exception e) {
                // If reading the stash fails, the failure is reported asynchronously through
                // BugMan and the plain message is still returned.
                BugMan.AsyncReportException(this, String.valueOf(e.getMessage()), e);
            }
            return stringbuilder.toString();
        }
    }
}
