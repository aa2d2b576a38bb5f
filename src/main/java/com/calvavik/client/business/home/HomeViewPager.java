/*
 * Builds a looping image banner. The constructor starts an asynchronous request, and its callback
 * stores the returned list and posts message 1 to myHandler, so show() builds the pager, dot
 * indicators and image views on the thread that created this view. With more than one entry, a
 * background thread posts message 10 to circleHandler every THREAD_CIRCLE_TIME milliseconds, and
 * each message moves the pager one page forward, while onPageSelected keeps the dots in step.
 * Tapping an image opens a web fragment or a task activity, chosen by the entry's type. Detaching
 * from the window ends the loop and drops the handler, views and pager.
 */
package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.task.TaskActivity;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.framework.net.RequestFinishCallback;
import com.calvavik.client.framework.net.RequestServerManager;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.drawable.ShapeFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

class HomeViewPager extends RelativeLayout implements ViewPager.OnPageChangeListener {

    private static final String TAG = HomeViewPager.class.getSimpleName();
    /**
     * Delay in milliseconds between automatic page advances, read by the loop thread on each pass.
     */
    private int THREAD_CIRCLE_TIME = 3000;
    /**
     * Volatile because the loop thread reads it while onDetachedFromWindow clears it from another
     * thread; once it is false the loop ends after its current sleep.
     */
    private volatile boolean isRunning = true;
    private ViewPager viewPager;
    private HomeFragment homeFragment;
    private Context context;
    /**
     * Starts as a fresh Viewpager and is replaced by the request callback before show() reads its
     * list.
     */
    private Viewpager ListViewPager = new Viewpager();

    /**
     * Page views that the adapter reuses in a cycle; for two entries it holds four views, so each
     * entry appears twice.
     */
    private ImageView[] mImageViews;
    /**
     * One dot per entry; it stays null with fewer than two entries, which onPageSelected checks
     * before using it.
     */
    private ImageView[] indicators;
    /**
     * The loop thread reads this field before each send, so setting it to null on detach stops
     * further posts.
     */
    private Handler circleHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    if (viewPager != null) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Message 1 comes only from the request callback and runs show() on this handler's thread
     * rather than on the callback's thread.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public HomeViewPager(Context mContext, HomeFragment mHomeFragment) {
        super(mContext);

        this.context = mContext;
        this.homeFragment = mHomeFragment;
        // Nothing is shown until the callback delivers the list and show() runs.
        requestViewPager();
    }

    /**
     * Each call adds another pager and indicator row as children, on top of any added earlier.
     */
    public void show() {
        viewPager = new ViewPager(context);
        addView(viewPager, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicatorParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = UIUtil.dip2px(context, 5);
        indicatorParams.rightMargin = UIUtil.dip2px(context, 5);
        LinearLayout indicatorLayout = new LinearLayout(context);
        addView(indicatorLayout, indicatorParams);

        List<Integer> imgList = new ArrayList<Integer>();
        List<ViewpagerInfo> viewpager = ListViewPager.getListViewPager();
        int length = viewpager.size();
        // With zero or one entry only the empty pager and indicator row are added: no adapter, no
        // dots and no auto-advance thread.
        if (length > 1) {
            indicators = new ImageView[length];
            for (int i = 0; i < indicators.length; i++) {
                ImageView imageView = new ImageView(context);

                // Dot size and margins are raw pixels, unlike the bottom margin above, which is
                // converted from dip.
                LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(25, 25);
                lay.setMargins(10, 0, 10, 0);
                imageView.setLayoutParams(lay);
                indicators[i] = imageView;
                // The first dot starts focused to match the starting page; later changes come from
                // onPageSelected.
                if (i == 0) {
                    indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
                } else {
                    indicators[i].setBackgroundResource(R.drawable.page_indicator);
                }

                indicatorLayout.addView(imageView);
            }

            // The pager keeps the current page and its neighbours attached, and with only two
            // views one view would be needed in two places at once; four views map to entries 0,
            // 1, 0, 1 through i % length.
            mImageViews = new ImageView[length == 2 ? 4 : length];
            for (int i = 0; i < mImageViews.length; i++) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                mImageViews[i] = imageView;

                // Always true here, since length > 1 was checked above.
                if (viewpager.size() > 0) {
                    // Example: with two entries and four views, i = 3 gives entry 3 % 2 = 1.
                    final ViewpagerInfo info = viewpager.get(i % length);
                    final int type = info.getType();
                    imageView.setOnClickListener(new OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // Type 1 opens a web fragment carrying the whole entry, type 2 uses
                            // the entry's url field as a task id for TaskActivity, and any other
                            // type does nothing.
                            if (type == 1) {
                                Bundle params = new Bundle();
                                params.putSerializable("viewpagerInfo", info);
                                ViewPagerWebview viewpagerWeb = new ViewPagerWebview();
                                viewpagerWeb.setArguments(params);

                                homeFragment.addFragment(viewpagerWeb);
                            } else if (type == 2) {
                                Bundle params = new Bundle();
                                params.putString("taskId", info.getUrl());
                                Activity activity = homeFragment.getActivity();
                                Intent intent = new Intent(activity, TaskActivity.class);
                                intent.putExtra("params", params);
                                activity.startActivity(intent);
                            }
                        }
                    });

                    String imageUrl = viewpager.get(i % length).getImg();

                    // The loaded image is handed to MyImageLoadingListener together with this
                    // TaskInfo.
                    TaskInfo taskInfo = new TaskInfo();
                    taskInfo.setTaskId(1124);

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .build();
                    options.getImageScaleType();
                    // Loading is asynchronous; the listener runs once the bitmap has finished
                    // loading.
                    ImageLoader.getInstance().displayImage(imageUrl, imageView, options,
                            new MyImageLoadingListener(taskInfo));
                }
            }
            // The adapter reports Integer.MAX_VALUE pages, so the automatic advance can keep
            // moving forward without wrapping back to zero.
            viewPager.setAdapter(new MyAdapter());
            viewPager.setOnPageChangeListener(this);
            // start far from zero so the pager can be swiped in both directions
            viewPager.setCurrentItem(((mImageViews.length) * 100));

            // advances the pager one page every THREAD_CIRCLE_TIME ms until detached
            new Thread("circleHandler") {

                @Override
                public void run() {
                    // Each pass sleeps first, so the first advance comes THREAD_CIRCLE_TIME ms
                    // after show(); an interrupt is logged and the loop goes on while isRunning is
                    // true.
                    while (isRunning) {
                        try {
                            Thread.sleep(THREAD_CIRCLE_TIME);
                            // Copied to a local so the null check and the send use the same
                            // reference even if detach clears the field in between.
                            Handler handler = circleHandler;
                            if (handler != null) {
                                handler.sendEmptyMessage(10);
                            }
                        } catch (InterruptedException e) {
                            DebugLog.e(TAG, "", e);
                        }
                    }
                }

            }.start();
        }
    }


    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        if (indicators == null) {
            return;
        }
        for (int i = 0; i < indicators.length; i++) {
            // The position is taken modulo the dot count, e.g. with 3 entries position 300 gives
            // dot 0 and 301 gives dot 1. The starting position is always a multiple of the entry
            // count (3 × 100, or 4 × 100 for two entries), so it selects dot 0.
            if (i == arg0 % indicators.length) {
                indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
            } else {
                indicators[i].setBackgroundResource(R.drawable.page_indicator);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        DebugLog.d(TAG, "onDetachedFromWindow()");
        super.onDetachedFromWindow();
        // The thread may still be sleeping here, but with circleHandler cleared below it has
        // nothing to post to.
        removeAllViews();
        isRunning = false;
        if (circleHandler != null) {
            // Drops any advance message already queued, so the pager is not moved after detach.
            circleHandler.removeCallbacksAndMessages(null);
            circleHandler = null;
        }
        if (indicators != null){
            for (ImageView view : indicators){
                view.setBackgroundDrawable(null);
            }
            indicators=null;
        }
        if (mImageViews!=null){
            for (ImageView view : mImageViews){
                view.setBackgroundDrawable(null);
            }
            mImageViews=null;
        }
        viewPager=null;

    }

    /**
     * Serves an effectively endless page count by cycling through mImageViews.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;

        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            // Each page is identified by its ImageView, which instantiateItem returns as the key.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class forwards to the View-based overload below, where the real work
            // happens.
            return super.instantiateItem(container, position);
        }

        /**
         * Empty, so views stay in the container until instantiateItem reuses them, which is why
         * that method detaches a view first.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Example: with 3 views, position 302 gives index 2. The branch below handles the
            // negative remainder that Java's % gives for a negative position.
            int index = position % mImageViews.length;
            if (index < 0) {
                index = index + mImageViews.length;
            }
            ImageView view = mImageViews[index];
            // A view may still be attached from an earlier position. The same view must be
            // detached first, or addView throws because it already has a parent.
            ViewParent vp = view.getParent();
            if (vp != null) {
                ViewGroup parent = (ViewGroup) vp;
                parent.removeView(view);
            }
            ((ViewGroup) container).addView(view);

            return (view);

        }

    }

    private void requestViewPager() {
        // The callback only stores the result and posts message 1, leaving all view work to
        // myHandler.
        RequestServerManager.asyncRequest(0, new RequestViewpager(), new RequestFinishCallback<Viewpager>() {

            @Override
            public void onFinish(Viewpager viewPage) {
                ListViewPager = viewPage;
                Message message = new Message();
                message.what = 1;
                myHandler.sendMessage(message);
            }
        });
    }

    /**
     * Saves each loaded bitmap through TaskManagerToZkt under the task id of the TaskInfo given at
     * construction.
     */
    class MyImageLoadingListener extends SimpleImageLoadingListener {

        private TaskInfo taskInfo;

        MyImageLoadingListener(TaskInfo taskInfo) {
            this.taskInfo = taskInfo;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            DebugLog.i(TAG, "onLoadingComplete() loadedImage = " + loadedImage);
            TaskManagerToZkt.saveToFile(taskInfo.getTaskId(), ShapeFactory.toRoundCorner(loadedImage, 0));

        }

    }

}
