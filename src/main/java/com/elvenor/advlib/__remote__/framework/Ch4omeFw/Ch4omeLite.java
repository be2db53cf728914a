/*
 * Runs the ad's landing page in a WebView with JavaScript and DOM storage on. It keeps the last
 * requested URL, which loadUrl and followed links both update, and the ad bundle given through
 * setDataBundle. It sends reports that carry that URL and the bundle's ids through BugMan. Its
 * WebViewClient puts a plain error page in place of a main frame that fails. Its WebChromeClient
 * copies each page title to the Activity that holds the view, unless the host has turned that off.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvenor.advlib.__remote__.core.bugman.BugMan;

import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

/**
 * The landing page: a WebView that is handed the ad's bundle and reports what the user does on
 * it.
 */
public class Ch4omeLite extends WebView {
    protected Bundle databundle;
    protected String pageTitle;
    /**
     * The last page asked for, by loadUrl or by a link followed; never the blank error page.
     */
    protected String current_url;
    protected Timer addCoinTimer;
    /**
     * When false, titles the page reports are neither stored in pageTitle nor shown on the
     * Activity.
     */
    private boolean mAllowWebPageChangeTitle = true;

    public Ch4omeLite(Context context) {
        super(context);
        // Every constructor runs the same setup, so the view always has its own WebViewClient and
        // WebChromeClient.
        onCh4omeLiteInit();
    }

    public Ch4omeLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCh4omeLiteInit();
    }

    public Ch4omeLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onCh4omeLiteInit();
    }

    protected void onCh4omeLiteInit() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new ADWebViewClient());
        setWebChromeClient(new ADWebChromeClient());
    }

    /**
     * Hands the view the ad's bundle (the parsed ad's tbundle, with what the host adds to it).
     */
    public void setDataBundle(Bundle bundle) {
        databundle = bundle;
        // dataReady runs every time a bundle is given, so a subclass that overrides it should call
        // super to cancel the old timer.
        dataReady();
    }

    /**
     * Called once the bundle is in databundle; subclasses set themselves up from it. A new ad's
     * bundle drops the coin timer of the one before, so that the new ad gets its own.
     */
    protected void dataReady() {
        if (addCoinTimer != null) {
            addCoinTimer.cancel();
            addCoinTimer = null;
        }
    }

    @Override
    public void loadUrl(String url) {
        current_url = url;
        super.loadUrl(url);
    }

    public void setAllowWebPageChangeTitle(boolean allow) {
        mAllowWebPageChangeTitle = allow;
    }

    /**
     * Shows title on the Activity that holds this view.
     */
    public void setGrantContentTitle(String title) {
        // Nothing happens when the view's context is not an Activity, for example an application
        // context.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setTitle(title);
        }
    }

    public void Ch4omeLiteAsyncReport(String op1, String op2) {
        Ch4omeLiteAsyncReport(current_url, op1, op2);
    }

    /**
     * Sends a report with the bundle's search_id and adslotid.
     */
    public void Ch4omeLiteAsyncReport(String url, String op1, String op2) {
        Map<String, String> fields = new TreeMap<>();
        // String.valueOf turns a null into the text "null", so a null value is sent as that text.
        fields.put("url", String.valueOf(url));
        fields.put("op1", String.valueOf(op1));
        fields.put("op2", String.valueOf(op2));
        // Without a bundle, the report goes out with no search_id and no adslotid.
        if (databundle != null) {
            fields.put("search_id", databundle.getString("search_id", ""));
            fields.put("adslotid", databundle.getString("adslotid", ""));
        }
        BugMan.report(fields);
    }

    public class ADWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            current_url = url;
            // Returning false lets the WebView load the link itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed subresources such as images are ignored; only a page that cannot load gets
            // replaced.
            if (request.isForMainFrame()) {
                showErrorPage();
            }
        }

        /**
         * A main-frame load failed: shows a plain error page in its place.
         */
        protected void showErrorPage() {
            // loadData does not go through the overridden loadUrl, so current_url still holds the
            // page that failed.
            loadData("<title> </title><p>Page not available</p>", "text/html", null);
        }
    }

    public class ADWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The base call comes first, and the title is only stored and shown when the host
            // allows it.
            super.onReceivedTitle(view, title);
            if (mAllowWebPageChangeTitle) {
                pageTitle = title;
                setGrantContentTitle(title);
            }
        }
    }
}
