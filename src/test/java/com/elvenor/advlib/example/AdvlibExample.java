/*
 * Parses two inline ad replies with SnippetUtils.serverResponseParse inside a Robolectric Activity
 * and draws the results, printing what each view shows. The first reply becomes an app list
 * through CydaRexApkList, and the second becomes a tip view and a player deck. Both replies share
 * one AdRequest and one vertical LinearLayout. Each view is read back by child position, so the
 * printed lines depend on the view trees those classes build.
 */
package com.elvenor.advlib.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.coreutils.SnippetUtils;
import com.elvenor.advlib.__remote__.framework.PlayerDeck;
import com.elvenor.advlib.__remote__.ui.banner.BannerStyle.cydarex.CydaRexApkList;
import com.elvenor.advlib.__remote__.ui.elements.AddWXView;
import com.elvenor.advlib.__remote__.ui.incite.Task;
import com.elvenor.advlib.core.ICliBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's example: two ad replies parsed and shown in an Activity. */
@RunWith(RobolectricTestRunner.class)
public class AdvlibExample {
    /**
     * The replies use single-quoted JSON, and motivate_snippet is itself a JSON text quoted inside
     * the reply. Its two items become the grid rows printed below.
     */
    static final String APK_LIST = "{'success':true,'search_id':'demo-1','ads':{'material_type':1,'exp_style':1,"
            + "'native_material':{'type':8,'ext':'{}','motivate_snippet':"
            + "\"{'items':[{'name':'Notes'},{'name':'Maps'}]}\"}}}";
    /**
     * This reply adds exp_feature, interaction_type 2 and an ext holding wx_name. It also carries
     * a video_snippet whose url and duration are read back below as content_url and
     * video_duration.
     */
    static final String VIDEO = "{'success':true,'search_id':'demo-2','ads':{'material_type':1,'exp_style':1,"
            + "'exp_feature':'202,400','native_material':{'type':4,'interaction_type':2,"
            + "'ext':\"{'wx_name':'advlib_demo'}\",'video_snippet':\"{'url':'http://cdn.example/ad.mp4','duration':15}\"}}}";

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout);
        AdRequest request = new AdRequest(new Bundle());

        ICliBundle apps = SnippetUtils.serverResponseParse("apps", APK_LIST, request);
        new CydaRexApkList(0).draw(layout, apps, null, request);
        // The grid sits three levels down: the layout's first child, then that child's first
        // child, then the GridView. ApkListTest reads the same path as a HorizontalScrollView
        // holding a strip.
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getChildAt(0);
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("apk item: " + ((Task) grid.getItemAtPosition(i)).name);
        }

        ICliBundle video = SnippetUtils.serverResponseParse("video", VIDEO, request);
        System.out.println("video: " + video.content_url + ", " + video.video_duration + " s, exp_feature "
                + video.tbundle.getString("exp_feature"));
        // The tip's third child is the TextView printed next, which ApkListTest's sibling test
        // shows holding an id taken from wx_name.
        AddWXView tip = AddWXView.generator(request, activity, video);
        layout.addView(tip);
        System.out.println("WeChat tip shows: " + ((TextView) tip.getChildAt(2)).getText());

        // The layout is passed as the deck's banner, and true is the showDownload flag. The video
        // path is set only after the deck is added, in the same order PlayerDeckTest uses.
        PlayerDeck deck = PlayerDeck.generator(layout, video, request, true);
        layout.addView(deck);
        deck.getPlayerInstance().setVideoPath(video.content_url);
        System.out.println("views in the layout: " + layout.getChildCount());
    }
}
