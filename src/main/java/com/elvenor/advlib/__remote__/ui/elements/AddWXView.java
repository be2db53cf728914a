/*
 * Builds a small clickable view: a 40dp icon on the left, with two stacked outlined text lines to
 * its right, the lower one showing an id. A tap copies the id to the clipboard, opens the app for
 * package com.tencent.mm when a launch intent exists, and then runs any appended runnables. All
 * generator overloads end in the Bundle one, which picks one whitespace-separated name at random
 * and starts a pulsing animation. The handler-based overloads add a runnable so each click posts
 * four delayed messages, which become stay-time reports.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.framework.Ch4omeFw.Ch4omeLite;
import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.core.ICliBundle;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AddWXView
  extends ViewGroup
{
  public static final String ON_BANNER = "ON_BANNER";
  public static final String ON_LANDPAGE = "ON_LANDPAGE";
  public static final String REPORT_USER_WXICON_ONCLICK = "REPORT_USER_WXICON_ONCLICK";
  private ImageView mIcon;
  private TextView mTitle;
  private int mTitleHeight;
  private int mTitleWidth;
  private TextView mWx;
  private int mWxHeight;
  private int mWxWidth;
  /**
   * Holds the runnables that the click listener runs after its clipboard and launch step.
   */
  private ICliUtils.RunnableGroup mRunnableGroup = new ICliUtils.RunnableGroup();
  /**
   * Shown until a constructor argument or setText supplies an id; the click listener copies
   * whatever value this field holds.
   */
  private String mWxId = "WXid expected";

  public AddWXView(Context context)
  {
    super(context);
    init(context);
  }

  public AddWXView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  public AddWXView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context);
  }

  public AddWXView(Context context, String wxid)
  {
    super(context);
    this.mWxId = wxid;
    init(context);
  }

  /**
   * Updates both the stored id and the displayed text. Every constructor calls init, which creates
   * mWx, so the update applies after construction.
   */
  public void setText(String text)
  {
    if (this.mWx != null)
    {
      this.mWxId = text;
      this.mWx.setText(text);
    }
  }

  /**
   * Wraps the request in a main-thread handler that maps message codes 1, 5000, 10000 and 15000 to
   * report names. Each report goes out through ReceiveReport with op2 set to "NONE", and other
   * codes are dropped. Returns null if any argument is null.
   */
  public static AddWXView generator(final AdRequest request, Context context, final ICliBundle bundle)
  {
    if ((request != null) && (context != null) && (bundle != null))
    {
      Handler handler = new Handler(Looper.getMainLooper())
      {
        public void handleMessage(Message msg)
        {
          if ((msg != null) && (request != null))
          {
            Map<String, String> data = new TreeMap<>();
            data.put("op2", "NONE");
            switch (msg.what)
            {
            case 1:
              data.put("op1", "REPORT_ICON_STAYINWX_MEANTIME");
              break;
            case 5000:
              data.put("op1", "REPORT_ICON_STAYINWX_SHORT");
              break;
            case 10000:
              data.put("op1", "REPORT_ICON_STAYINWX");
              break;
            case 15000:
              data.put("op1", "REPORT_ICON_STAYINWX_LONG");
              break;
            default:
              return;
            }
            request.ReceiveReport(bundle, data);
          }
        }
      };
      // The ICliBundle's tbundle is the Bundle that carries exp_feature and the nested "weixin"
      // settings.
      return generator(handler, context, bundle.tbundle);
    }
    return null;
  }

  /**
   * Uses the same code-to-name mapping as the request overload, but each report goes to the
   * Ch4omeLite view through Ch4omeLiteAsyncReport.
   */
  public static AddWXView generator(final Ch4omeLite webview, Context context, Bundle bundle)
  {
    if ((webview != null) && (context != null) && (bundle != null))
    {
      Handler handler = new Handler(Looper.getMainLooper())
      {
        public void handleMessage(Message msg)
        {
          if (msg != null)
            switch (msg.what)
            {
            default:
              break;
            case 1:
              webview.Ch4omeLiteAsyncReport("REPORT_ICON_STAYINWX_MEANTIME", "NONE");
              break;
            case 5000:
              webview.Ch4omeLiteAsyncReport("REPORT_ICON_STAYINWX_SHORT", "NONE");
              break;
            case 10000:
              webview.Ch4omeLiteAsyncReport("REPORT_ICON_STAYINWX", "NONE");
              break;
            case 15000:
              webview.Ch4omeLiteAsyncReport("REPORT_ICON_STAYINWX_LONG", "NONE");
              break;
            }
        }
      };
      return generator(handler, context, bundle);
    }
    return null;
  }

  /**
   * Builds the view from the bundle and, if one was made, attaches a runnable. On every click that
   * runnable schedules messages 1, 5000, 10000 and 15000, each delayed by that many milliseconds.
   * Each click schedules its own set, so two clicks produce two reports per code.
   */
  public static AddWXView generator(final Handler handler, Context context, Bundle bundle)
  {
    if ((handler != null) && (context != null) && (bundle != null))
    {
      AddWXView view = generator(context, bundle);
      if (view != null)
        view.appendRunnableAfterOnClick(new Runnable()
        {
          public void run()
          {
            // A fresh Message is obtained for each send because one message object cannot be
            // queued twice.
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessageDelayed(message, 1L);
            message = Message.obtain();
            message.what = 5000;
            handler.sendMessageDelayed(message, 5000L);
            message = Message.obtain();
            message.what = 10000;
            handler.sendMessageDelayed(message, 10000L);
            message = Message.obtain();
            message.what = 15000;
            handler.sendMessageDelayed(message, 15000L);
          }
        });
      return view;
    }
    return null;
  }

  public static AddWXView generator(Context context, ICliBundle bundle)
  {
    return bundle != null ? generator(context, bundle.tbundle) : null;
  }

  /**
   * Null runnables are skipped; the rest accumulate and all of them run on every click.
   */
  public void appendRunnableAfterOnClick(Runnable... runnables)
  {
    for (Runnable every : runnables)
    {
      if (every != null)
        this.mRunnableGroup.append(every);
    }
  }

  /**
   * bundle is dereferenced at once, so it must not be null here. Returns null unless exp_feature
   * contains "400", the "weixin" bundle exists and wx_name is non-empty. For example, wx_name "a b
   * c" splits on runs of whitespace into three names, and nextInt(3) picks one.
   */
  public static AddWXView generator(Context context, Bundle bundle)
  {
    if (bundle.getString("exp_feature", "").contains("400"))
    {
      bundle = bundle.getBundle("weixin");
      if (bundle != null)
      {
        String wxNameList = bundle.getString("wx_name", "");
        if (!TextUtils.isEmpty(wxNameList))
        {
            String[] wxNameArray = wxNameList.split("\\s+");
            if (wxNameArray.length > 0)
            {
                String wxName = null;
                // Seeded with the current time, so calls made in different milliseconds can pick
                // different names.
                Random random = new Random(System.currentTimeMillis());
                int id = random.nextInt(wxNameArray.length);
                try
                {
                  wxName = wxNameArray[id];
                }
                catch (Exception e)
                {
                  wxName = wxNameArray[0];
                  e.printStackTrace();
                  BugMan.AsyncReportException(AddWXView.class, String.valueOf(e.getMessage()), e);
                }
                AddWXView awx = new AddWXView(context, wxName);
                // Pulsing starts as soon as the view is created, before it is attached anywhere.
                awx.startAnimator();
                return awx;
            }
        }
      }
    }
    return null;
  }

  /**
   * Adds the children in the order icon, title, id; onMeasure and onLayout reach them through
   * fields, not child indexes.
   */
  private void init(Context context)
  {
    this.mIcon = new ImageView(context);
    int iconSize = ICliUtils.PixelUtils.dp2px(context, 40.0F);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(iconSize, iconSize);
    addView(this.mIcon, layoutParams);
    ImageLoader.get().load("https://cdn.example/nsdk/res/imgstatic/wxnine.png", this.mIcon);
    // Both text lines are StrokeTextViews with an outline width of 4: the title is white with a
    // black outline, and the id is red with a white outline.
    this.mTitle = new StrokeTextView(context, Color.BLACK, 4);
    this.mTitle.setTextColor(Color.WHITE);
    this.mTitle.setText("\u70b9\u51fb\u6dfb\u52a0\u5fae\u4fe1:");
    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    addView(this.mTitle, layoutParams);
    this.mWx = new StrokeTextView(context, Color.WHITE, 4);
    this.mWx.setTextColor(Color.RED);
    this.mWx.setText(this.mWxId);
    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    addView(this.mWx, layoutParams);
    setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        try
        {
          ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
          // Nothing is copied or launched when the id is empty, but the appended runnables still
          // run.
          if ((cm != null) && (!TextUtils.isEmpty(mWxId)))
          {
            cm.setText(mWxId);
            // When no launch intent is found, the id is still on the clipboard but there is no
            // toast and no app switch.
            Intent i = ICliUtils.APKUtils.getTargetAppNameEntry(getContext(), "com.tencent.mm");
            if (i != null)
            {
              Toast.makeText(getContext(), "\u5df2\u4e3a\u60a8\u590d\u5236\u5fae\u4fe1\u53f7\u5e76\u8df3\u8f6c\u81f3\u5fae\u4fe1", Toast.LENGTH_LONG).show();
              getContext().startActivity(i);
            }
          }
          // Runs after the launch attempt whether or not the app was opened, so stay-time reports
          // are scheduled either way.
          mRunnableGroup.run();
        }
        catch (Exception e)
            {
                // An exception in the clipboard or launch step lands here before
                // mRunnableGroup.run, so the appended runnables are skipped for that click.
                BugMan.AsyncReportException(AddWXView.this, String.valueOf(e.getMessage()), e);
                e.printStackTrace();
            }
      }
    });
  }

  /**
   * Scales the whole view 1.0 → 1.2 → 1.0 on both axes over one second, repeating without end; the
   * animators are not stored, so nothing here can stop them.
   */
  public void startAnimator()
  {
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1.0F, 1.2F, 1.0F);
    scaleX.setRepeatCount(ValueAnimator.INFINITE);
    ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1.0F, 1.2F, 1.0F);
    scaleY.setRepeatCount(ValueAnimator.INFINITE);
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(scaleX, scaleY);
    animatorSet.setDuration(1000L);
    animatorSet.start();
  }

  /**
   * Measures both text views with spec 0 (UNSPECIFIED) and ignores the parent's specs. Width is
   * the wider text line plus the icon width, and height is the icon height. At 3x density the icon
   * is 120px, so lines of 200px and 150px give 320 × 120.
   */
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Icon size comes from the layout params that init set to 40dp, not from a measure pass.
    int iconWidth = this.mIcon.getLayoutParams().width;
    int iconHeight = this.mIcon.getLayoutParams().height;
    this.mTitle.measure(0, 0);
    this.mTitleWidth = this.mTitle.getMeasuredWidth();
    this.mTitleHeight = this.mTitle.getMeasuredHeight();
    this.mWx.measure(0, 0);
    this.mWxWidth = this.mWx.getMeasuredWidth();
    this.mWxHeight = this.mWx.getMeasuredHeight();
    setMeasuredDimension(Math.max(this.mTitleWidth, this.mWxWidth) + iconWidth, iconHeight);
  }

  /**
   * Uses the sizes cached by the last onMeasure; the id line starts directly below the title, and
   * both begin at the icon's right edge.
   */
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    int iconWidth = this.mIcon.getLayoutParams().width;
    int iconHeight = this.mIcon.getLayoutParams().height;
    this.mIcon.layout(0, 0, iconWidth, iconHeight);
    this.mTitle.layout(iconWidth, 0, iconWidth + this.mTitleWidth, this.mTitleHeight);
    this.mWx.layout(iconWidth, this.mTitleHeight, iconWidth + this.mWxWidth, this.mTitleHeight + this.mWxHeight);
  }
}
