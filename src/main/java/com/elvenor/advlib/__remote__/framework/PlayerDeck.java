/*
 * A full-size frame stacks a video player, an optional centred play icon and a translucent
 * end-of-video overlay, and reports taps and detaches through an AdRequest. generator builds a
 * deck for a banner and sets its deck-click listener to send a report and then click the banner.
 * Player events drive the UI: the start of playback hides the icon and arms detach monitoring, a
 * stall shows the icon again, and the end of the video can show the overlay and route all deck
 * taps to that listener. onDetachedFromWindow sends a recycle report only while monitoring is
 * armed.
 */
package com.elvenor.advlib.__remote__.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.ui.elements.VideoEndView;
import com.elvenor.advlib.core.ICliBundle;

import java.util.Map;
import java.util.TreeMap;

public class PlayerDeck extends FrameLayout {
    private static final String CLICK_ON_PLAYER_DECK = "CLICK_ON_PLAYER_DECK";
    private static final String PLAYER_DECK_RECYCLED = "PLAYER_DECK_RECYCLED";

    /**
     * A shared main-thread handler; onDurationElapsed always posts through it, even when it is
     * already on the main thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private MPlayerView mPlayerView = null;
    private VideoEndView mEndView = null;
    private ImageView mPlayIcon = null;
    private AdRequest mRequest = null;
    private ICliBundle mBundle = null;
    private OnClickListener mDeckClickListener = null;
    private Handler uiHandler = null;

    /**
     * True from the start of playback until the video ends or a detach report is sent, so only a
     * deck that is playing reports being recycled.
     */
    private boolean ifMonitorDetach = false;

    public PlayerDeck(@NonNull Context context) {
        super(context);
        // The three children must exist before init, which adds them. This constructor leaves
        // mRequest and mBundle null, so detach reporting stays off.
        mPlayerView = new MPlayerView(context);
        mEndView = new VideoEndView(context);
        mPlayIcon = new ImageView(context);
        uiHandler = new Handler(Looper.getMainLooper());
        init(false);
    }

    public PlayerDeck(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPlayerView = new MPlayerView(context);
        mEndView = new VideoEndView(context);
        mPlayIcon = new ImageView(context);
        uiHandler = new Handler(Looper.getMainLooper());
        init(false);
    }

    public PlayerDeck(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPlayerView = new MPlayerView(context);
        mEndView = new VideoEndView(context);
        mPlayIcon = new ImageView(context);
        uiHandler = new Handler(Looper.getMainLooper());
        init(false);
    }

    public PlayerDeck(@NonNull Context context, boolean showDownLoad) {
        super(context);
        mPlayerView = new MPlayerView(context);
        mEndView = new VideoEndView(context);
        mPlayIcon = new ImageView(context);
        uiHandler = new Handler(Looper.getMainLooper());
        init(showDownLoad);
    }

    /**
     * The only constructor that sets mRequest and mBundle, which the reports and feature checks
     * rely on.
     */
    public PlayerDeck(@NonNull Context context, boolean showDownLoad, AdRequest request, ICliBundle bundle) {
        super(context);
        mRequest = request;
        mBundle = bundle;
        mPlayerView = new MPlayerView(context);
        mEndView = new VideoEndView(context);
        mPlayIcon = new ImageView(context);
        uiHandler = new Handler(Looper.getMainLooper());
        init(showDownLoad);
    }

    public void setIfMonitorDetach(boolean monitor){
        ifMonitorDetach = monitor;
    }

    public static PlayerDeck generator(final LinearLayout adBanner, final ICliBundle bundle, final AdRequest request, boolean showDownload) {
        // Returns null unless the banner, bundle and request are all given.
        if (adBanner != null && bundle != null && request != null) {
            final PlayerDeck deck = new PlayerDeck(adBanner.getContext(), showDownload, request, bundle);
            deck.setOnDeckBoardClickedListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the tap first and then forwards it as a click on the banner.
                    Map<String, String> data = new TreeMap<>();
                    data.put("t", "clkmagic");
                    data.put("op1", CLICK_ON_PLAYER_DECK);
                    request.ReceiveReport(bundle, data);
                    adBanner.performClick();
                }
            });
            // tapping the deck starts playback
            if (ICliUtils.TBundleUtils.getInteractionType(bundle) == 2
                    && ICliUtils.TBundleUtils.getExpFeature(bundle).contains("202")) {
                // Applies only with interaction type 2 and feature "202". This listener is
                // replaced by the deck-click listener once the video ends with showDownLoad set.
                deck.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deck.mPlayerView != null) {
                            try {
                                deck.mPlayerView.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Failures from start are printed and reported instead of escaping
                                // the click handler.
                                BugMan.AsyncReportException(this, e.getMessage(), e);
                            }
                        }
                    }
                });
            }
            return deck;
        } else {
            return null;
        }
    }

    /**
     * Only stored here; it takes effect when onDurationElapsed installs it as the deck's click
     * listener.
     */
    public void setOnDeckBoardClickedListener(OnClickListener l) {
        mDeckClickListener = l;
    }

    private void init(final boolean showDownLoad) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        mPlayerView.setLayoutParams(lp);
        addView(mPlayerView);

        LayoutParams iconLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLp.gravity = Gravity.CENTER;
        // Feature "310" drops the play icon. The icon is then never added, so later visibility
        // changes to it have no visible effect.
        if (!ICliUtils.TBundleUtils.getExpFeature(mBundle).contains("310")) {
            mPlayIcon.setLayoutParams(iconLp);
            addView(mPlayIcon);
            ImageLoader.get().load("https://cdn.sdkhost.example/nsdk/res/imgstatic/cydarex_play_icon.png", mPlayIcon);
        }
        // Uses the same full-size params as the player. The overlay starts invisible, with a
        // semi-transparent black background (alpha 0xAA).
        mEndView.setLayoutParams(lp);
        addView(mEndView);
        mEndView.setVisibility(INVISIBLE);
        mEndView.setBackgroundColor(0xAA000000);

        mPlayerView.setMPlayerViewEventListener(new MPlayerView.MPlayerViewEventListener() {
            @Override
            public void onDurationElapsed(MPlayerView playerView) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // With showDownLoad, the overlay appears and later taps go to the
                        // deck-click listener. In both cases monitoring ends, so a finished video
                        // is never reported as recycled.
                        if (showDownLoad) {
                            setOnClickListener(mDeckClickListener);
                            mEndView.setVisibility(VISIBLE);
                        }
                        ifMonitorDetach = false;
                    }
                };
                sHandler.post(r);
            }

            @Override
            public void onVideoStalled(MPlayerView playerView) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mPlayIcon.setVisibility(VISIBLE);
                    }
                };
                // Runs at once when already on the main thread and otherwise posts there, so view
                // changes always happen on the UI thread.
                if(Thread.currentThread() != uiHandler.getLooper().getThread()){
                    uiHandler.post(r);
                }else{
                    r.run();
                }
            }

            @Override
            public void onVideoBeginPlaying(MPlayerView playerView) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mPlayIcon.setVisibility(INVISIBLE);
                        ifMonitorDetach = true;
                    }
                };
                if(Thread.currentThread() != uiHandler.getLooper().getThread()){
                    uiHandler.post(r);
                }else{
                    r.run();
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Requires a request and an armed flag. op2 carries the player's getFloatChamber value,
        // and clearing the flag afterwards limits this to one report until playback starts again.
        if (mRequest != null && ifMonitorDetach && mPlayerView != null) {
            Map<String, String> data = new TreeMap<>();
            data.put("t", "clkmagic");
            data.put("op1", PLAYER_DECK_RECYCLED);
            data.put("op2", String.valueOf(mPlayerView.getFloatChamber()));
            mRequest.ReceiveReport(mBundle, data);
            ifMonitorDetach = false;
        }
    }

    /**
     * Gives callers direct access to the player so they can control playback themselves.
     */
    public MPlayerView getPlayerInstance(){
        return mPlayerView;
    }
}
