/*
 * Signs an activation URL: addCoinSecret hashes the URL as given followed by the current time in
 * milliseconds. NetUtils.appendQuery then adds that time and the hash as the ts and sign
 * parameters, so each call gives a new sign.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class AppStoreFragment {
    private AppStoreFragment() {
    }

    /**
     * @return the activation URL with a time stamp (ts, in ms) and sign, the MD5 in hex of the
     * URL followed by that time stamp, added as query parameters
     */
    public static String addCoinSecret(String url) {
        String ts = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new TreeMap<>();
        params.put("ts", ts);
        params.put("sign", md5Hex(url + ts));
        return NetUtils.appendQuery(url, params);
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, negative bytes included, so the sign
                // is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
