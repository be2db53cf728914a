/*
 * Checks AddWXView's four generator forms: from an AdRequest and ICliBundle, bound to a Ch4omeLite
 * page, bound to a Handler, and from a bare Bundle. Each test builds a tbundle with exp_feature,
 * search_id and an optional weixin bundle holding wx_name. It then clicks the view and advances
 * the main looper to see which stay events fire at 5, 10 and 15 s. Reports go to a local
 * TestServer through BugMan.
 */
package com.elvenor.advlib.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.elvenor.advlib.TestServer;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.ui.elements.AddWXView;
import com.elvenor.advlib.core.ICliBundle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddWXViewTest {
    private final TestServer server = new TestServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * wxNames may hold several ids separated by spaces. A null value leaves out the weixin bundle
     * entirely, which the bare generator refuses.
     */
    private static Bundle tbundle(String feature, String wxNames) {
        Bundle b = new Bundle();
        b.putString("exp_feature", feature);
        b.putString("search_id", "s1");
        if (wxNames != null) {
            Bundle wx = new Bundle();
            wx.putString("wx_name", wxNames);
            b.putBundle("weixin", wx);
        }
        return b;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tipCopiesTheIdOpensWeChatAndReportsTheStay() throws Exception {
        BugMan.setReportURL(server.url("/report"));
        // The target package is installed in the shadow package manager so the click can start it.
        TestServer.installApp(activity, "com.tencent.mm");
        ICliBundle bundle = new ICliBundle();
        bundle.tbundle = tbundle("202,400", "wx_a  wx_b");
        AddWXView view = AddWXView.generator(new AdRequest(new Bundle()), activity, bundle);
        activity.setContentView(view);
        TextView id = (TextView) view.getChildAt(2);
        // The shown id is one of the two names, and this test does not fix which one.
        assertTrue(Arrays.asList("wx_a", "wx_b").contains(id.getText().toString()));
        // setText replaces the shown id, and the click copies that replaced id rather than one
        // from the bundle.
        view.setText("wx_c");
        view.performClick();
        assertEquals("wx_c", activity.getSystemService(ClipboardManager.class).getText().toString());
        assertEquals("已为您复制微信号并跳转至微信", ShadowToast.getTextOfLatestToast());
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getPackage());

        // MEANTIME is reported by 4999 ms. _SHORT is due at 5000 ms, so it is absent at 4999 ms
        // and sent one millisecond later. The plain report and _LONG each follow 5000 ms after the
        // one before.
        idle(4999);
        assertTrue(server.expect("REPORT_ICON_STAYINWX_MEANTIME").contains("search_id=s1"));
        Thread.sleep(200);
        assertEquals(0, server.count("_SHORT"));
        idle(1);
        server.expect("op1=REPORT_ICON_STAYINWX_SHORT");
        idle(5000);
        // The trailing & keeps this match from hitting the _SHORT or _LONG reports.
        server.expect("op1=REPORT_ICON_STAYINWX&");
        idle(5000);
        server.expect("op1=REPORT_ICON_STAYINWX_LONG");
    }

    @Test
    public void otherFormsReportThroughTheirOwnWayAndNeedFeatureAndIds() {
        BugMan.setReportURL(server.url("/report"));
        Bundle tb = tbundle("400", "wx_a");
        Ch4omeLite page = new Ch4omeLite(activity);
        page.setDataBundle(tb);
        page.loadUrl("http://land.example/p");
        // Bound to a page, the click starts no app, and the report carries the page's encoded URL.
        AddWXView.generator(page, activity, tb).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(1);
        assertTrue(server.expect("MEANTIME").contains("url=http%3A%2F%2Fland.example%2Fp"));

        List<Integer> whats = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                whats.add(msg.what);
            }
        };
        // Bound to a handler, the click sends messages with what 1, then 5000, 10000 and 15000 at
        // those millisecond marks.
        AddWXView.generator(handler, activity, tb).performClick();
        idle(15000);
        assertEquals(Arrays.asList(1, 5000, 10000, 15000), whats);

        // The bare form needs feature 400 and a non-blank wx_name. Feature 401, a missing weixin
        // bundle or a single space each give null.
        assertNotNull(AddWXView.generator(activity, tb));
        assertNull(AddWXView.generator(activity, tbundle("401", "wx_a")));
        assertNull(AddWXView.generator(activity, tbundle("400", null)));
        assertNull(AddWXView.generator(activity, tbundle("400", " ")));
    }
}
