/*
 * Builds a PlayerDeck inside a LinearLayout banner from an ICliBundle whose tbundle sets
 * exp_feature, interaction_type and search_id. The tests then tap the deck and fire MediaPlayer
 * callbacks through Robolectric shadows. open() must run first; it reuses the same bundle and
 * banner and points reports at a local TestServer so report events can be awaited or counted. The
 * tests cover tap to play, the buffering icon, the end view and banner click, a recycle report
 * that is sent once, and the generator's null checks.
 */
package com.elvenor.advlib.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvenor.advlib.TestServer;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.framework.MPlayerView;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.core.ICliBundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerDeckTest {
    private final TestServer server = new TestServer();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout banner = new LinearLayout(activity);
    private final AdRequest request = new AdRequest(new Bundle());
    /**
     * This one bundle is shared by every open call in a test, and each call overwrites its tbundle
     * keys.
     */
    private final ICliBundle bundle = new ICliBundle();
    private PlayerDeck deck;
    private MPlayerView player;
    private boolean bannerClicked;

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * isInstance also matches subclasses. The method returns the first child of the type, or null.
     */
    private View child(Class<?> type) {
        for (int i = 0; i < deck.getChildCount(); i++) {
            if (type.isInstance(deck.getChildAt(i))) return deck.getChildAt(i);
        }
        return null;
    }

    private void open(String feature, int interaction, boolean showDownload) {
        BugMan.setReportURL(server.url("/report"));
        bundle.tbundle.putString("exp_feature", feature);
        bundle.tbundle.putInt("interaction_type", interaction);
        bundle.tbundle.putString("search_id", "s1");
        // The banner's own listener records whether a tap on the deck reached the banner after the
        // video ended.
        banner.setOnClickListener(v -> bannerClicked = true);
        deck = PlayerDeck.generator(banner, bundle, request, showDownload);
        // Clearing the banner first means that, when open runs a second time, only the new deck is
        // in it.
        banner.removeAllViews();
        banner.addView(deck);
        activity.setContentView(banner);
        player = deck.getPlayerInstance();
        player.setVideoPath("/sdcard/ad.mp4");
    }

    /**
     * Calls the shadow's completion listener as if playback had ended, then runs posted
     * main-thread work so the end view is updated before the next assertion.
     */
    private void complete() {
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deckPlaysOnTapAndSendsTheClickAtTheEnd() {
        // With 202, interaction 2 and download shown, the play icon shows, a tap starts playback
        // and hides the icon, and buffering start shows it again.
        open("202", 2, true);
        View icon = child(ImageView.class);
        assertEquals(View.VISIBLE, icon.getVisibility());
        deck.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // The info listener is taken from the mOnInfoListener field by reflection so the test can
        // call it directly.
        MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(player, "mOnInfoListener");
        info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals(View.VISIBLE, icon.getVisibility());

        complete();
        // After the end, a tap is passed to the banner and reports CLICK_ON_PLAYER_DECK with
        // t=clkmagic and the search id.
        assertEquals(View.VISIBLE, child(VideoEndView.class).getVisibility());
        deck.performClick();
        assertTrue(bannerClicked);
        String report = server.expect("CLICK_ON_PLAYER_DECK");
        assertTrue(report, report.contains("t=clkmagic") && report.contains("search_id=s1"));
    }

    @Test
    public void withoutTheFeaturesTapsDoNothingAndNoEndViewShows() {
        // With feature 310 alone there is no icon and taps don't play. The end view stays
        // INVISIBLE, and a later tap never reaches the banner.
        open("310", 2, false);
        assertNull(child(ImageView.class));
        deck.performClick();
        assertFalse(player.isPlaying());
        complete();
        assertEquals(View.INVISIBLE, child(VideoEndView.class).getVisibility());
        deck.performClick();
        assertFalse(bannerClicked);
    }

    @Test
    public void leavingDuringPlaybackReportsOnce() throws Exception {
        // Without features a tap doesn't play, so playback is started by hand at 250 of 1000 ms.
        // Detaching, reattaching and detaching again sends PLAYER_DECK_RECYCLED with op2=0.25, the
        // share played (250 / 1000).
        open("", 0, true);
        deck.performClick();
        assertFalse(player.isPlaying());
        shadowOf(player).setDuration(1000);
        player.seekTo(250);
        player.start();
        activity.setContentView(new View(activity));
        activity.setContentView(banner);
        activity.setContentView(new View(activity));
        assertTrue(server.expect("PLAYER_DECK_RECYCLED").contains("op2=0.25"));

        // Once the video has completed, leaving the screen sends no new recycle report; the count
        // stays 1 after 300 ms.
        open("", 0, true);
        player.start();
        complete();
        activity.setContentView(new View(activity));
        Thread.sleep(300);
        assertEquals(1, server.count("PLAYER_DECK_RECYCLED"));
    }

    @Test
    public void generatorNeedsBannerBundleAndRequest() {
        // Any one of banner, bundle or request being null makes generator return null instead of a
        // deck.
        assertNull(PlayerDeck.generator(null, bundle, request, true));
        assertNull(PlayerDeck.generator(banner, null, request, true));
        assertNull(PlayerDeck.generator(banner, bundle, null, true));
    }
}
