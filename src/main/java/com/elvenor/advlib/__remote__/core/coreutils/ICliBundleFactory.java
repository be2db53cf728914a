/*
 * Builds an ICliBundle whose lastError holds the given message, or returns null for a null or
 * empty message; the private constructor blocks instantiation.
 */
package com.elvenor.advlib.__remote__.core.coreutils;

import android.text.TextUtils;

import com.elvenor.advlib.core.ICliBundle;

public class ICliBundleFactory{
    private ICliBundleFactory(){
    }

    public static ICliBundle getErrorBundle(String errmsg){
        if(TextUtils.isEmpty(errmsg)){
            return null;
        }else{
            ICliBundle tmp = new ICliBundle();
            tmp.lastError = errmsg;

            return tmp;
        }
    }
}
