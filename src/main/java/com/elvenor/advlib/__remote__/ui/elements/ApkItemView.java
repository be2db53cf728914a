/*
 * Shows one Task as a vertical card: an app icon, a one-line name and a download button. The first
 * click reports the task's click URLs; every click then acts on the button's current label. The
 * label either toggles a download through DownloadUtil or, after a finish, opens the installed app
 * or starts installing the APK. While the view is attached, a receiver reports INSTALL_FINISH when
 * a newly added package matches the downloaded APK.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.ui.incite.DownloadUtil;
import com.elvenor.advlib.__remote__.ui.incite.HttpLite;
import com.elvenor.advlib.__remote__.ui.incite.ReportManager;
import com.elvenor.advlib.__remote__.ui.incite.RoundImageView;
import com.elvenor.advlib.__remote__.ui.incite.Task;

import java.util.List;

public class ApkItemView extends LinearLayout {
    /**
     * Public so that a caller can set the image and the name text.
     */
    public RoundImageView icon;
    public ExTextView name;
    /**
     * Empty until a download finishes, so no added package can match it before then.
     */
    private String mPackageName = "";
    /**
     * Path of the finished APK; set together with mPackageName in onFinish.
     */
    private String mPackagePath;
    /**
     * True between a start click and a pause, whether the pause comes from a click or from
     * onPause.
     */
    private boolean isStart;
    /**
     * Created on the first start click and reused afterwards, so every later download from this
     * view reports to the same listener.
     */
    private DownloadStateListener mListener;
    /**
     * Ensures reportClick runs only on this view's first click.
     */
    private boolean isReportClick = false;
    private Task mTask;

    /**
     * init only installs listeners that read mTask at click time, so setting mTask after init
     * still works.
     */
    public ApkItemView(Context context,Task task) {
        super(context);
        init(context);
        this.mTask = task;
    }

    /**
     * Paired with the unregister in onDetachedFromWindow, so the receiver is registered only while
     * the view is attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getContext() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addDataScheme("package");
            getContext().registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() != null) {
            getContext().unregisterReceiver(broadcastReceiver);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The data URI has the form package:<name>, so the part after the colon is the name;
            // "package:com.a.b" gives "com.a.b".
            String info = intent.getData().toString();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !TextUtils.isEmpty(info)) {
                String[] split = info.split(":");
                String packageName = split[1];
                // Installs of any other package are ignored.
                if (mPackageName.equals(packageName)) {
                    ReportManager.reportEvent(mTask, "INSTALL_FINISH");
                }
            }
        }
    };

    /**
     * Builds the children and a single click listener on the whole card; labels are compared by
     * exact text.
     */
    private void init(final Context context) {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setOrientation(VERTICAL);
        int widthPixels = ICliUtils.PixelUtils.dp2px(context, 72.0f);
        icon = new RoundImageView(context);
        icon.setRadius(0.2f);
        LayoutParams imgParams = new LayoutParams(widthPixels, widthPixels);
        addView(icon, imgParams);
        name = new ExTextView(context);
        name.setSingleLine(true);
        name.setTextColor(Color.parseColor("#333333"));
        name.setTextSize(16);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = ICliUtils.PixelUtils.dp2px(context, 8.0f);
        nameParams.bottomMargin = ICliUtils.PixelUtils.dp2px(context, 12.0f);
        addView(name, nameParams);
        int paddingTop = ICliUtils.PixelUtils.dp2px(context, 5.0f);
        final RoundRectButton downBtn = new RoundRectButton.Build(context)
                .textColor(Color.WHITE)
                .fillColor(Color.parseColor("#42C227"))
                .text("立即下载")
                .textSize(15)
                .padding(0, paddingTop, 0, paddingTop)
                .build();
        downBtn.setGravity(Gravity.CENTER);
        addView(downBtn);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTask != null) {
                    if (!isReportClick) {
                        reportClick();
                        isReportClick = true;
                    }
                    // The label doubles as state: the open label means a download has finished,
                    // and any other label (initial, waiting or a percentage) toggles the download.
                    String content = downBtn.getText().toString();
                    if ("立即打开".equals(content)) {
                        // If no APK path was recorded, a click on the open label does nothing.
                        if (!TextUtils.isEmpty(mPackagePath)) {
                            try {
                                PackageManager packageManager = context.getPackageManager();
                                if (null != packageManager) {
                                    // If the package is already installed, its launch intent is
                                    // used and OPEN_APP is reported. Otherwise the downloaded APK
                                    // is handed to the installer through ApkFileProvider, with
                                    // read permission granted on the URI.
                                    Intent intent = packageManager.getLaunchIntentForPackage(mPackageName);
                                    if (null != intent) {
                                        ReportManager.reportEvent(mTask, "OPEN_APP");
                                        context.startActivity(intent);
                                    } else {
                                        Intent install = new Intent(Intent.ACTION_VIEW);
                                        install.setDataAndType(ApkFileProvider.getUri(context, mPackagePath),
                                                "application/vnd.android.package-archive");
                                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        context.startActivity(install);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                BugMan.AsyncReportException(this, e.getMessage(), e);
                            }
                        }
                    } else {
                        // Pausing goes through the shared DownloadUtil, whose pauseDownload takes
                        // no URL, and the label returns to the initial text.
                        if (isStart) {
                            downBtn.setText("立即下载");
                            DownloadUtil.get().pauseDownload();
                            isStart = false;
                            ReportManager.reportEvent(mTask, "DOWNLOAD_PAUSE");
                        } else {
                            isStart = true;
                            ReportManager.reportEvent(mTask, "DOWNLOAD_START");
                            downBtn.setText("等待下载");
                            if (mListener == null) {
                                mListener = new DownloadStateListener() {
                                    @Override
                                    public void onProgress(final float progress) {
                                        // Progress from 0 to 1 becomes a rounded-up percentage:
                                        // 0.423 × 100 = 42.3, ceil gives 43, so the label reads
                                        // "43%".
                                        final String text = ((int) Math.ceil(progress * 100)) + "%";
                                        // All label changes from the listener go through post, so
                                        // they run on the view's thread.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                downBtn.setText(text);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onPause(String error) {
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                downBtn.setText("立即下载");
                                            }
                                        });
                                        // isStart is cleared at once, while the label reset waits
                                        // for the posted runnable to run.
                                        isStart = false;
                                    }

                                    @Override
                                    public void onFinish(String downLoadApkPath) {
                                        // The package name is read from the APK file so that both
                                        // the install broadcast and the open step can match it.
                                        mPackagePath = downLoadApkPath;
                                        mPackageName = ICliUtils.APKUtils.getPackageName(context, mPackagePath);
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                downBtn.setText("立即打开");
                                            }
                                        });
                                    }
                                };
                            }
                            // Passes the application context rather than the view's context.
                            DownloadUtil.get().startDownload(context.getApplicationContext(), mTask.getUrl(), mListener);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a GET to each click URL of the task; successes are ignored and each failure is
     * reported against the task. A null list sends nothing.
     */
    private void reportClick() {
        List<String> clks = mTask.getClk();
        if (clks != null) {
            for (String clk : clks) {
                HttpLite.get().doGet(clk, null, new HttpLite.HttpCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {

                    }

                    @Override
                    public void onFail(Exception e) {
                        ReportManager.reportException(mTask, e);
                    }
                });
            }
        }
    }

    /**
     * Implemented once per view inside the click listener in init, where each callback posts its
     * label change.
     */
    public interface DownloadStateListener {
        /**
         * 下载进度回调
         *
         * @param progress 0 - 1
         */
        void onProgress(float progress);

        /**
         * 下载暂停回调
         */
        void onPause(String error);

        /**
         * 下载完成回调
         */
        void onFinish(String downLoadApkPath);
    }

}
