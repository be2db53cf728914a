/*
 * Drives ExCh4omeLite under Robolectric by calling its WebViewClient and WebChromeClient callbacks
 * directly and stepping the main looper. It checks the progress bar, title pinning, the timed
 * error cover, the reload and makeup-ad buttons, and coin claims. open() builds the data bundle
 * and points BugMan reports and the activation URL at a local TestServer. It must run before
 * anything touches page, client or chrome, and calling it again replaces all three. The server
 * answers /coin with a chosen code, and toasts and request counts then show how the page handled
 * that answer.
 */
package com.elvenor.advlib.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.elvenor.advlib.TestServer;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.ExCh4omeLite;
import com.elvenor.advlib.__remote__.ui.elements.LoadingProgress;
import com.elvenor.advlib.__remote__.ui.elements.WebErrorView;
import com.elvenor.advlib.__remote__.ui.elements.WebLoadingView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExCh4omeLiteTest {
    /**
     * This URL is checked again as the reloaded address and, URL-encoded, inside the reload
     * report.
     */
    private static final String URL = "http://land.example/a";
    private final TestServer server = new TestServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ExCh4omeLite page;
    private WebViewClient client;
    private WebChromeClient chrome;

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * features goes into exp_feature and style into exp_style, and the tests show these choose the
     * page's behavior. code is the code field of the /coin JSON reply, so each test picks the
     * answer the claim receives.
     */
    private void open(String features, int style, int code) {
        server.on("/coin", 200, "{\"code\":" + code + "}");
        BugMan.setReportURL(server.url("/report"));
        Bundle b = new Bundle();
        b.putString("exp_feature", features);
        b.putInt("exp_style", style);
        b.putString("title", "Ad title");
        b.putInt("coin_type", 1);
        Bundle incite = new Bundle();
        incite.putInt("coin", 10);
        b.putBundle("incite", incite);
        // Key 0 maps to the /coin endpoint, and coin claims go there with a 32-hex-digit sign and
        // a ts parameter.
        HashMap<Integer, String[]> activation = new HashMap<>();
        activation.put(0, new String[]{server.url("/coin")});
        b.putSerializable("activation_url", activation);
        // With these fixed values the bottom of the content lies at 667 × 1.5 = 1000.5 pixels,
        // which the scroll claim in coinsFollowTheStyle relies on.
        page = new ExCh4omeLite(activity) {
            // what the page's renderer would give: 667 CSS pixels at a scale of 1.5
            @Override
            public int getContentHeight() {
                return 667;
            }

            @Override
            public float getScale() {
                return 1.5f;
            }
        };
        activity.setContentView(page);
        // The bundle is set before loadUrl so the features are in place when the first callbacks
        // arrive. The clients are read from the shadow afterwards, once the page has installed
        // them.
        page.setDataBundle(b);
        page.loadUrl(URL);
        client = shadowOf(page).getWebViewClient();
        chrome = shadowOf(page).getWebChromeClient();
    }

    /**
     * Matches the exact class, not subclasses, and gives null when no such child was added; that
     * is how absence is asserted.
     */
    private View child(Class<?> type) {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i).getClass() == type) return page.getChildAt(i);
        }
        return null;
    }

    /**
     * Advances the paused main looper by ms of virtual time and runs the delayed tasks that fall
     * due, without waiting in real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls through TestServer.await because the coin reply arrives from the server off the test
     * thread.
     */
    private void awaitToast(String text) {
        TestServer.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void landingPageShowsProgressPinsTheTitleAndAddsCoins() {
        open("101,103,106", 531127, 1);
        // Under 101,103,106 the progress bar exists and tracks chrome progress, and the activity
        // keeps the bundle's title instead of the page's own title.
        View progress = child(LoadingProgress.class);
        chrome.onProgressChanged(page, 40);
        assertEquals(40, ((LoadingProgress) progress).getProgress());
        chrome.onReceivedTitle(page, "Page");
        assertEquals("Ad title", activity.getTitle());
        client.onPageCommitVisible(page, URL);
        assertEquals(View.GONE, child(WebLoadingView.class).getVisibility());
        chrome.onProgressChanged(page, 100);
        // Progress 100 hides the bar after 200 ms: it still shows at 199 ms, and one more
        // millisecond hides it.
        idle(199);
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle(1);
        assertEquals(View.GONE, progress.getVisibility());

        // A page finish sends the signed claim, and reply code 1 leads to the success toast.
        client.onPageFinished(page, URL);
        assertTrue(server.expect("/coin?").matches("/coin\\?sign=[0-9a-f]{32}&ts=\\d+"));
        awaitToast("恭喜获得60金币");
    }

    @Test
    public void withoutFeaturesThePageTitleShowsAndImagesWaitFor105() {
        // With only 105 there is no progress child and the page's own title is shown. Network
        // images stay blocked until onPageFinished lifts the block.
        open("105", 0, 1);
        assertNull(child(LoadingProgress.class));
        assertTrue(page.getSettings().getBlockNetworkImage());
        chrome.onReceivedTitle(page, "Page");
        assertEquals("Page", activity.getTitle());
        client.onPageFinished(page, URL);
        assertFalse(page.getSettings().getBlockNetworkImage());
    }

    @Test
    public void timedCoverShowsTheErrorViewOnlyWhenThePageIsLate() {
        // With 102,104 the error view appears once 5000 ms pass without a commit: it is hidden at
        // 4990 ms and visible 10 ms later.
        open("102,104", 0, 1);
        idle(4990);
        assertEquals(View.GONE, child(WebErrorView.class).getVisibility());
        idle(10);
        assertEquals(View.VISIBLE, child(WebErrorView.class).getVisibility());

        // Reopening builds a fresh page. A commit at 1000 ms cancels the cover, so the error view
        // is still hidden 10 s later.
        open("102,104", 0, 1);
        idle(1000);
        client.onPageCommitVisible(page, URL);
        idle(10000);
        assertEquals(View.GONE, child(WebErrorView.class).getVisibility());
    }

    @Test
    public void errorViewReloadsTheFailedPageOrLoadsAnotherAd() throws Exception {
        open("104", 531127, 1);
        // A dynamic proxy implements WebResourceRequest, answering true for isForMainFrame and
        // null for every other method, so the error is a main-frame failure.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? true : null);
        ViewGroup error = (ViewGroup) child(WebErrorView.class);
        client.onReceivedError(page, mainFrame, null);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The failure loads a blank data page whose title is a single space. Its finish is then
        // delivered the way the WebView would deliver it.
        assertEquals("<title> </title>", shadowOf(page).getLastLoadData().data);
        client.onPageFinished(page, "data:text/html; charset=UTF-8,<title> </title>");

        // Child 1 of the error view hides the view, loads URL again and reports
        // REPORT_LANDPAGE_RELOAD with the encoded URL.
        error.getChildAt(1).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        assertTrue(server.expect("REPORT_LANDPAGE_RELOAD").contains("url=http%3A%2F%2Fland.example%2Fa"));

        client.onReceivedError(page, mainFrame, null);
        // Child 2 loads the makeup-ad address and reports REPORT_USER_CLICK_MAKEUP_AD. No coin
        // request is sent at any point in this test.
        error.getChildAt(2).performClick();
        assertEquals("http://cfg.adhost.example/reqhd?adslotid=7946320", shadowOf(page).getLastLoadedUrl());
        server.expect("REPORT_USER_CLICK_MAKEUP_AD");
        assertEquals(0, server.count("/coin"));
    }

    @Test
    public void coinsFollowTheStyle() throws Exception {
        // With style 510127, two page finishes lead to a single claim, and that claim is not sent
        // within 2.5 s. Reply code 2 then brings the cannot-claim-again toast.
        open("", 510127, 2);
        client.onPageFinished(page, URL);
        client.onPageFinished(page, URL);
        Thread.sleep(2500);
        assertEquals(0, server.count("/coin"));
        awaitToast("不能重复领取金币");
        assertEquals(1, server.count("/coin"));

        // With style 532127, a finish only shows the read-to-claim toast, a 5 pixel scroll sends
        // nothing, and reaching the bottom sends one claim.
        open("", 532127, 7);
        client.onPageFinished(page, URL);
        awaitToast("看完文章  领取60金币");
        page.scrollTo(0, 5);
        Thread.sleep(300);
        assertEquals(1, server.count("/coin"));
        // the bottom of 1000.5 pixels is as far as whole pixels go: one claim, however often it is reached
        page.scrollTo(0, 1000 - page.getHeight());
        page.scrollTo(0, 1001 - page.getHeight());
        TestServer.await(() -> server.count("/coin") >= 2);
        Thread.sleep(300);
        assertEquals(2, server.count("/coin"));
        // Running due tasks leaves the latest toast unchanged, so the claim answered with code 7
        // shows no toast of its own.
        idle(0);
        assertEquals("看完文章  领取60金币", ShadowToast.getTextOfLatestToast());
    }
}
