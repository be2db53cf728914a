/*
 * Feeds motivate_snippet item lists through SnippetUtils.serverResponseParse and CydaRexApkList to
 * check the app grid. It then drives one ApkItemView through click reporting, a paused and resumed
 * ranged download, install through ApkFileProvider, opening the app, and package-added broadcasts.
 * A local TestServer serves the icons, the APK and the click URLs, and records BugMan reports. The
 * download handler holds the first response open on a semaphore, so the pause lands mid-transfer
 * and the resume has to ask for a byte range.
 */
package com.elvenor.advlib.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.TestServer;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.coreutils.SnippetUtils;
import com.elvenor.advlib.__remote__.ui.banner.BannerStyle.cydarex.CydaRexApkList;
import com.elvenor.advlib.__remote__.ui.elements.ApkFileProvider;
import com.elvenor.advlib.__remote__.ui.elements.ApkItemView;
import com.elvenor.advlib.__remote__.ui.incite.ApkGridView;
import com.elvenor.advlib.core.ICliBundle;
import com.elvenor.advlib.core.SnippetUtilsTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkListTest {
    private final TestServer server = new TestServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a native type-8 reply through SnippetUtilsTest.nativeAd. items is inserted verbatim,
     * so callers can pass a list of non-objects or a bare string to test rejected input.
     */
    private LinearLayout draw(String items) throws Exception {
        AdRequest request = new AdRequest(new Bundle());
        ICliBundle bundle = SnippetUtils.serverResponseParse("slot", SnippetUtilsTest.nativeAd(8, "motivate_snippet",
                "{'items':" + items + "}", "{}", ""), request);
        LinearLayout banner = new LinearLayout(activity);
        new CydaRexApkList(0).draw(banner, bundle, null, request);
        return banner;
    }

    /** Serves a small PNG icon and gives its URL. */
    private String icon() throws Exception {
        // A 2×2 RGB image is encoded once, and the same bytes answer every /i.png request.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        server.on("/i.png", ex -> TestServer.reply(ex, 200, png.toByteArray()));
        return server.url("/i.png");
    }

    @Test
    public void apkListDrawsOneItemPerTask() throws Exception {
        LinearLayout banner = draw("[{'name':'Alpha'},{'name':'Beta','icon':'" + icon() + "'}]");
        // The drawn tree is the banner, then a HorizontalScrollView, then a strip whose first
        // child is the ApkGridView.
        ViewGroup strip = (ViewGroup) ((HorizontalScrollView) banner.getChildAt(0)).getChildAt(0);
        ApkGridView grid = (ApkGridView) strip.getChildAt(0);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 holds the second item. Its icon is fetched from the server off the test
        // thread, so the test polls for the drawable.
        ApkItemView item = (ApkItemView) grid.getAdapter().getView(1, null, grid);
        assertEquals("Beta", item.name.getText().toString());
        TestServer.await(() -> item.icon.getDrawable() != null);
        // A list of numbers, or a string in place of a list, draws nothing at all.
        assertEquals(0, draw("[1,2]").getChildCount());
        assertEquals(0, draw("'not a list'").getChildCount());
    }

    @Test
    public void apkItemDownloadsPausesResumesAndOpens() throws Exception {
        BugMan.setReportURL(server.url("/report"));
        // These bytes are compared later with what the content provider returns for the installed
        // file.
        byte[] apk = Files.readAllBytes(Paths.get(getClass().getResource("/tiny.apk").toURI()));
        List<String> ranges = new CopyOnWriteArrayList<>();
        Semaphore gate = new Semaphore(0);
        // /bad answers 500 so that one of the two click URLs fails; the download still starts
        // after the failure is reported.
        server.on("/bad", 500, "").on("/app.apk", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Only the digits of Range are kept, so "bytes=200-" gives 200, the offset to resume
            // from.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // A request without a range declares the full length but sends only 200 bytes, then
            // blocks on gate until the test releases it. A ranged request gets 206 and the rest of
            // the file at once.
            ex.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            OutputStream out = ex.getResponseBody();
            out.write(apk, from, range == null ? 200 : apk.length - from);
            out.flush();
            if (range == null) {
                gate.acquireUninterruptibly();
                out.write(apk, 200, apk.length - 200);
            }
            ex.close();
        });
        String icon = icon();
        LinearLayout banner = draw("[{'name':'Tiny','icon':'" + icon + "','url':'" + server.url("/app.apk") + "','clk':['"
                + server.url("/clk") + "','" + server.url("/bad") + "']},{'name':'Maps','icon':'" + icon
                + "'},{'name':'Weather','icon':'" + icon + "'}]");
        activity.setContentView(banner);
        ViewGroup grid = (ViewGroup) ((ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Waits for all three items and their icons, then a second of looper time lets pending
        // layout work finish.
        TestServer.await(() -> grid.getChildCount() == 3 && ((ApkItemView) grid.getChildAt(0)).icon.getDrawable() != null
                && ((ApkItemView) grid.getChildAt(1)).icon.getDrawable() != null
                && ((ApkItemView) grid.getChildAt(2)).icon.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // each icon shown is a layout pass of the grid: the items stay registered once
        assertEquals(3, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
        ApkItemView item = (ApkItemView) grid.getChildAt(0);
        TextView button = (TextView) item.getChildAt(2);

        // The first click hits /clk once, reports the HTTP 500 from /bad and starts the download.
        // The button shows a percentage while bytes arrive.
        item.performClick();
        server.expect("/clk");
        server.expect("exception=HTTP+500");
        server.expect("event=DOWNLOAD_START");
        TestServer.await(() -> button.getText().toString().endsWith("%"));
        // A second click while the first response is held pauses the download: the button returns
        // to the download label and DOWNLOAD_PAUSE is reported.
        item.performClick();
        assertEquals("立即下载", button.getText().toString());
        server.expect("event=DOWNLOAD_PAUSE");
        // Releasing gate lets the held response end. The third click resumes with a Range from a
        // nonzero offset, and the button switches to the open label when done. Exactly two
        // requests reached /app.apk, and /clk was hit only once.
        gate.release();
        item.performClick();
        TestServer.await(() -> "立即打开".equals(button.getText().toString()));
        assertEquals(2, ranges.size());
        assertTrue(ranges.get(1), ranges.get(1).matches("bytes=[1-9]\\d*-"));
        assertEquals(1, server.count("/clk"));

        // Once the file is downloaded, a click starts an ACTION_VIEW install with read permission
        // granted. Registering ApkFileProvider under the package name plus .advlib.apk lets the
        // test read the content URI back.
        item.performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Robolectric.setupContentProvider(ApkFileProvider.class, activity.getPackageName() + ".advlib.apk");
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());

        // With the package installed, the click opens it and reports OPEN_APP.
        TestServer.installApp(activity, "com.example.tinyapp");
        item.performClick();
        assertEquals("com.example.tinyapp", shadowOf(activity).getNextStartedActivity().getPackage());
        server.expect("event=OPEN_APP");

        // Only the tinyapp broadcast sent while attached leads to INSTALL_FINISH. Detaching
        // unregisters all three receivers, so the later broadcast adds nothing and the count stays
        // 1.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tinyapp")));
        activity.setContentView(new View(activity));
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tinyapp")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.expect("event=INSTALL_FINISH").contains("name=Tiny"));
        Thread.sleep(300);
        assertEquals(1, server.count("INSTALL_FINISH"));
    }
}
