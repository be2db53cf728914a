/*
 * Extends the Ch4omeLite landing page with optional overlays and coin rewards, each switched on by
 * a feature code. dataReady splits the bundle's comma-separated "exp_feature" string into
 * mExperiments. Each show/start helper then checks for its own code and, if it is present, adds an
 * overlay or changes a setting. The replacement web and chrome clients installed at init hide
 * those overlays when the page becomes visible, finishes or reaches full progress, and they show
 * the error view on failure or when the countdown times out. After a page finishes, the
 * "exp_style" value decides when addCoin sends its reward requests, whose replies are shown as
 * toasts.
 */
package com.elvenor.advlib.__remote__.framework.Ch4omeFw;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.ui.elements.LoadingProgress;
import com.elvenor.advlib.__remote__.ui.elements.WebErrorView;
import com.elvenor.advlib.__remote__.ui.elements.WebLoadingView;
import com.elvenor.advlib.__remote__.ui.elements.WebTimeLoadingView;
import com.elvenor.advlib.__remote__.ui.incite.AddCoinToast;
import com.elvenor.advlib.__remote__.ui.incite.AppStoreFragment;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ResponseBody;
import com.elvenor.advlib.__remote__.ui.incite.ToastUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lite 版落地页
 */

public class ExCh4omeLite extends Ch4omeLite implements WebTimeLoadingView.LoadTimeoutListener {

    public ExCh4omeLite(Context context) {
        super(context);
    }

    public ExCh4omeLite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExCh4omeLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each overlay below stays null unless its feature code is enabled, so every use of one is
     * null-guarded.
     */
    private LoadingProgress mLoadingProgress;
    private WebLoadingView mLoadingView;
    private WebTimeLoadingView mTimeLoadingView;
    private WebErrorView mErrorView;
    /**
     * Holds the feature codes from "exp_feature". It stays null when the bundle has none, so every
     * helper checks for null before calling contains.
     */
    private List<String> mExperiments;

    @Override
    protected void onCh4omeLiteInit() {
        super.onCh4omeLiteInit();
        // These clients wrap the inherited ones so the overlay hooks below run alongside the base
        // page handling.
        setWebChromeClient(new ExADChromeClient());
        setWebViewClient(new ExADWebViewClient());
    }

    @Override
    protected void dataReady() {
        super.dataReady();
        if (null != databundle) {
            String experiment = databundle.getString("exp_feature");
            if (!TextUtils.isEmpty(experiment)) {
                // Entries are matched exactly: "101,105" gives ["101","105"], while "101, 105"
                // leaves " 105", which matches no code.
                String[] arr = experiment.split(",");
                mExperiments = Arrays.asList(arr);
            }
        }
        // The overlays are added in this order, so later ones draw above earlier ones. The error
        // view sits on top of the countdown view, which sits above the loading frame, which sits
        // above the progress ring.
        showLoadingProgress();
        showLoadingFrame();
        showLoadingTime();
        showErrorView();
        startImageLazyLoad();
        bannerTitleAsCh4omeTitle();
    }

    private void bannerTitleAsCh4omeTitle() {
        // Code "106" pins the title to the bundle's "title" value (empty if absent) and stops page
        // titles from replacing it.
        if (mExperiments != null && mExperiments.contains("106")) {
            setAllowWebPageChangeTitle(false);
            pageTitle = databundle.getString("title", "");
            setGrantContentTitle(pageTitle);
        }
    }

    private void startImageLazyLoad() {
        // Code "105" holds network images back until onPageFinished turns them on again.
        if (mExperiments != null && mExperiments.contains("105")) {
            getSettings().setBlockNetworkImage(true);
        }
    }

    private void showErrorView() {
        // Code "104" adds a full-size error view that stays hidden until a load error or the
        // countdown timeout shows it.
        if (mExperiments != null && mExperiments.contains("104")) {
            AbsoluteLayout.LayoutParams errorParams =new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
            mErrorView = new WebErrorView(getContext());
            mErrorView.setVisibility(View.GONE);
            // The retry button restores the loading overlays, restarts the countdown, hides the
            // error, reports the reload and loads current_url again.
            mErrorView.setReloadClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.VISIBLE);
                    }
                    if (mTimeLoadingView != null) {
                        mTimeLoadingView.reStart();
                    }
                    if (mErrorView != null) {
                        mErrorView.setVisibility(View.GONE);
                    }
                    Ch4omeLiteAsyncReport(current_url, "REPORT_LANDPAGE_RELOAD", "NONE");
                    loadUrl(current_url);
                }
            });
            // The second button hides the error, restarts the loading overlays, reports the tap
            // and loads a fixed ad-slot request instead of the failed page.
            mErrorView.setAdClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mErrorView != null) {
                        mErrorView.setVisibility(View.GONE);
                    }
                    if (mLoadingView != null) {
                        mLoadingView.setVisibility(View.VISIBLE);
                    }
                    if (mTimeLoadingView != null) {
                        mTimeLoadingView.reStart();
                    }
                    Ch4omeLiteAsyncReport(current_url, "REPORT_USER_CLICK_MAKEUP_AD", "NONE");
                    loadUrl("http://cfg.adhost.example/reqhd?adslotid=7946320");
                }
            });
            addView(mErrorView,errorParams);
        }
    }

    private void showLoadingTime() {
        // Code "102" adds a full-size countdown view that calls onTimeout when it expires. It
        // starts counting as soon as it is added.
        if (mExperiments != null && mExperiments.contains("102")) {
            AbsoluteLayout.LayoutParams loadTimeParams =new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
            mTimeLoadingView = new WebTimeLoadingView(getContext());
            addView(mTimeLoadingView,loadTimeParams);
            mTimeLoadingView.setTimeoutListener(this);
            mTimeLoadingView.startCountDown();
        }
    }

    private void showLoadingFrame() {
        boolean isShow = false;
        // Codes "103" and "108" add the same loading frame, one for API levels above LOLLIPOP_MR1
        // (22) and one for levels at or below it, so only one of them can apply on a given device.
        if (mExperiments != null && mExperiments.contains("103") && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        } else if (mExperiments != null && mExperiments.contains("108") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        }
        if (isShow) {
            AbsoluteLayout.LayoutParams loadParams =new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
            mLoadingView = new WebLoadingView(getContext());
            addView(mLoadingView,loadParams);
        }
    }

    private void showLoadingProgress() {
        boolean isShow = false;
        // Codes "101" and "107" split the progress ring by API level in the same way: above
        // LOLLIPOP_MR1, and at or below it.
        if (mExperiments != null && mExperiments.contains("101") && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        } else if (mExperiments != null && mExperiments.contains("107") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isShow = true;
        }
        if (isShow) {
            mLoadingProgress = new LoadingProgress(getContext());
            int width = ICliUtils.PixelUtils.dp2px(getContext(), 60.0F);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;

            // Centres the 60 dp square horizontally in screen pixels and puts its bottom edge at
            // mid-height. For example, with a width of 180 px on a 1080x1920 screen, x =
            // (1080-180)/2 = 450 and y = 960-180 = 780.
            AbsoluteLayout.LayoutParams progressParams = new AbsoluteLayout.LayoutParams(width, width, (screenWidth-width)/2,(screenHeight/2-width));
            addView(mLoadingProgress, progressParams);
        }
    }

    @Override
    public void onTimeout() {
        // The error view appears over the countdown only when code 104 built one; the loading
        // views are left as they are.
        if (mErrorView != null) {
            mErrorView.setVisibility(View.VISIBLE);
        }
    }

    // 加币
    private void addCoin() {
        if (databundle != null) {
            Map map = (Map) databundle.getSerializable("activation_url");
            // The key is the autoboxed Integer 0, which maps to a String[] of reward request URLs.
            // Each URL goes through addCoinSecret and is requested on its own, so one toast can
            // appear per URL.
            if (map != null && map.containsKey(0)) {
                String[] content = (String[]) map.get(0);
                if (content != null) {

                    for (String addCoin : content) {
                        addCoin = AppStoreFragment.addCoinSecret(addCoin);
                        // doGet & 回调
                        HttpLite.get().doGet(addCoin, null, new HttpLite.HttpCallback<ResponseBody>() {
                            @Override
                            public void onSuccess(final ResponseBody responseBody) {
                                if (responseBody != null) {
                                    final int code = responseBody.getCode();
                                    // post runs the toast on the view's UI thread, whatever thread
                                    // delivers the reply.
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            int coin = getCoin();
                                            // Code 1 shows the reward amount and code 2 shows the
                                            // already-claimed message; any other code shows
                                            // nothing.
                                            if (code == 1) {
                                                AddCoinToast addCoinToast = new AddCoinToast(getContext());
                                                addCoinToast.show(coin);
                                            } else if (code == 2) {
                                                ToastUtils.showLong(getContext(), "不能重复领取金币");
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    // 获取金币
    private int getCoin() {
        int coin = 0;
        if (null != databundle) {
            Bundle incite = databundle.getBundle("incite");
            if (incite != null) {
                coin = incite.getInt("coin");
                // A coin_type of 1 multiplies the reward by 6, so 10 becomes 60. With no "incite"
                // bundle the reward is 0.
                if (databundle.getInt("coin_type") == 1) {
                    coin *= 6;
                }
            }
        }
        return coin;
    }

    class ExADWebViewClient extends Ch4omeLite.ADWebViewClient {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Hides the frame and the countdown as soon as the page is first drawn, before the
            // base client handles the event.
            if (mLoadingView != null) {
                mLoadingView.setVisibility(GONE);
            }
            if (mTimeLoadingView != null) {
                mTimeLoadingView.setVisibility(GONE);
            }
            super.onPageCommitVisible(view, url);
        }

        @Override
        protected void showErrorPage() {
            // Without code 104 nothing is shown here and the base version is not called. The blank
            // placeholder loaded below is recognised and skipped in onPageFinished.
            if (mErrorView != null) {
                mErrorView.setVisibility(View.VISIBLE);
                loadData("<title> </title>", "text/html", null);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE) {
                mLoadingView.setVisibility(View.GONE);
            }

            // Undoes the code-105 image block once the page has loaded.
            view.getSettings().setBlockNetworkImage(false);
            // Skips the placeholder page loaded by showErrorPage, so an error page never triggers
            // a reward.
            if (null != databundle && !"data:text/html; charset=UTF-8,<title> </title>".equals(url)) {

                int style = databundle.getInt("exp_style", 0);
                // These three styles reward 3 s after the load. While addCoinTimer is set, later
                // page loads do not schedule another timer.
                if (style == 510127 || style == 530127 || style == 910127) {
                    // 页面加载完成 3 秒后加币
                    if (addCoinTimer == null) {
                        addCoinTimer = new Timer();
                        addCoinTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer thread; addCoin posts its toasts back to the
                                // UI thread.
                                addCoin();
                            }
                        }, 3000);
                    }
                } else if (style == 531127) {
                    // 页面加载完成即加币
                    addCoin();
                } else if (style == 532127) {
                    // 提示阅读，滑到底部时加币
                    int coin = getCoin();
                    ToastUtils.showLong(getContext(), "看完文章  领取" + coin + "金币", 20);
                    // 监听 WebView 滑动
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        setOnScrollChangeListener(new View.OnScrollChangeListener() {
                            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                // For example, content 1000 at scale 2 gives a height of 2000 px.
                                // With a 1500 px view scrolled by 500, distance is also 2000, so
                                // the reward fires.
                                float height = getContentHeight() * getScale();
                                float distance = getHeight() + getScrollY();
                                // The scaled content height may be fractional, so the bottom is reached once
                                // less than one pixel is left. The coin is claimed once per finished page.
                                if (height - distance < 1) {

                                    addCoin();
                                    setOnScrollChangeListener(null);

                                }
                            }
                        });
                    }
                }
            }
            super.onPageFinished(view, url);
        }
    }


    class ExADChromeClient extends ADWebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Without code 101 or 107 there is no ring, and the progress is only passed on to the
            // base client.
            if (mLoadingProgress != null) {
                mLoadingProgress.setProgress(newProgress);
                if (newProgress == 100) {
                    // Hides the ring 200 ms after progress reaches 100, so the full ring is
                    // briefly visible first.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingProgress != null) {
                                mLoadingProgress.setVisibility(View.GONE);
                            }
                        }
                    }, 200);
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
