/*
 * Draws a banner that turns the bundle's JSON content into a single row of app items the user can
 * scroll sideways. The content is parsed into Task objects, and each is tagged with a fixed source
 * type. The tasks go to an ApkGridView adapter, with one grid column per task. The grid sits in a
 * LinearLayout inside a HorizontalScrollView, which is added to the father view.
 */
package com.elvenor.advlib.__remote__.ui.banner.BannerStyle.cydarex;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.ui.banner.BannerStyle.BannerStyle;
import com.elvenor.advlib.__remote__.ui.incite.ApkGridView;
import com.elvenor.advlib.__remote__.ui.incite.JsonUtils;
import com.elvenor.advlib.__remote__.ui.incite.Task;
import com.elvenor.advlib.core.ICliBundle;

import java.util.List;

public class CydaRexApkList extends BannerStyle {
    public CydaRexApkList(int channelFlag) {
        super(channelFlag);
    }

    @Override
    protected int drawStyle(int flag, View father, ICliBundle bundle, View replace, AdRequest ar) {
        // Nothing is drawn unless both bundle and father are non-null and father is a
        // LinearLayout; the method returns 0 in every case.
        if (!(bundle == null || father == null)) {
            LinearLayout newad = null;
            if (father instanceof LinearLayout) {
                newad = (LinearLayout) father;
            }
            if (newad != null) {
                Context context = father.getContext();
                String content = bundle.content;
                try {
                    // Each column is 72dp wide with 24dp between columns, converted to pixels for
                    // the current screen density.
                    int widthPixels = ICliUtils.PixelUtils.dp2px(context, 72.0f);
                    int padding = ICliUtils.PixelUtils.dp2px(context, 24.0f);
                    List<Task> tasks = JsonUtils.parseJsonToBeanList(content, Task.class);
                    for (Task task : tasks) {
                        task.setSourceType("sdk_incite_first");
                    }
                    HorizontalScrollView scrollView = new HorizontalScrollView(context);
                    scrollView.setHorizontalScrollBarEnabled(false);
                    LinearLayout linearLayout = new LinearLayout(context);
                    scrollView.addView(linearLayout);
                    ApkGridView apkGridView = new ApkGridView(context);
                    apkGridView.setNumColumns(tasks.size());
                    apkGridView.setColumnWidth(widthPixels);
                    apkGridView.setHorizontalSpacing(padding);
                    ApkGridView.ApkAdapter apkAdapter = new ApkGridView.ApkAdapter(context, tasks);
                    // The grid gets an explicit width of tasks × (column + spacing), so it lays
                    // out as one row that can be wider than the screen and scroll. For 5 tasks
                    // that is 5 × (72 + 24) = 480dp.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tasks.size() * (widthPixels + padding), LinearLayout.LayoutParams.MATCH_PARENT);
                    apkGridView.setAdapter(apkAdapter);
                    linearLayout.addView(apkGridView, params);
                    newad.addView(scrollView);
                } catch (Exception e) {
                    // Parse or layout failures are only printed; the scroll view is added last, so
                    // father then receives nothing.
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }
}
