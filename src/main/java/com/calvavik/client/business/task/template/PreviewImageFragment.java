package com.calvavik.client.business.task.template;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Full-screen preview of task pictures with one check box per page. Pictures left unchecked are
 * removed from the list and their files deleted when the fragment finishes.
 */
public class PreviewImageFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Fixed view id, so the pager can be placed BELOW the check box in the RelativeLayout.
     */
    private final static int ID_CHECK_BOX = 1594556768;

    private final static int ID_GALLERY = 1594556769;

    private UserInfo userInfo;

    private TaskInfo taskInfo;

    private ArrayList<PictureTemplate.Picture> pictures;

    private int initIndex;

    private int currentPage;

    private CheckBox checkBox;

    private TextView textView;

    /**
     * Check state per picture, keyed by the Picture itself. It is filled in onCreateView and read
     * when paging and in finish.
     */
    private Map<PictureTemplate.Picture, Boolean> checkedMap;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
        outState.putParcelableArrayList("pictures", pictures);
        outState.putInt("initIndex", initIndex);
        outState.putInt("currentPage", currentPage);
        boolean[] checked = new boolean[pictures.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = checkedMap == null || !Boolean.FALSE.equals(checkedMap.get(pictures.get(i)));
        }
        outState.putBooleanArray("checked", checked);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments take precedence over saved state. Saved state is read only when no arguments
        // were set, so it must be non-null then.
        Bundle bundle = getArguments();
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
            pictures = savedInstanceState.getParcelableArrayList("pictures");
            initIndex = savedInstanceState.getInt("initIndex");
        } else {
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
            pictures = bundle.getParcelableArrayList("pictures");
            initIndex = bundle.getInt("initIndex");
        }
        // A missing list becomes an empty one, so later size() calls do not fail.
        if (pictures == null) {
            pictures = new ArrayList<PictureTemplate.Picture>();
        }
    }

    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        RelativeLayout rootView = super.onCreateView(inflater, container, savedInstanceState);
        Context context = getActivity();
        int lrTopMargin = UIUtil.dip2px(context, 20);
        int bottomMargin = UIUtil.dip2px(context, 30);

        checkBox = new CheckBox(context);
        checkBox.setId(ID_CHECK_BOX);
        // This is set before the listener is attached, so this first change writes nothing to
        // checkedMap, which does not exist yet.
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedMap.put(pictures.get(currentPage), isChecked);
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = UIUtil
                .dip2px(context, 20);
        appendView(checkBox, layoutParams);

        textView = new TextView(context);
        textView.setTextSize(20);
        textView.setTextColor(Color.BLACK);
        // initIndex is 1-based. With initIndex 3 and six pictures the label reads "3 / 5", and the
        // pager opens at item 2.
        if (savedInstanceState != null) {
            initIndex = savedInstanceState.getInt("currentPage", initIndex - 1) + 1;
        }
        updatePage(initIndex);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = bottomMargin;
        appendView(textView, layoutParams);

        ViewPager viewPager = new ViewPager(context);
        viewPager.setId(ID_GALLERY);
        viewPager.setOnPageChangeListener(this);
        List<ImageView> views = new ArrayList<ImageView>();
        checkedMap = new HashMap<PictureTemplate.Picture, Boolean>();
        boolean[] checked = savedInstanceState == null ? null : savedInstanceState
                .getBooleanArray("checked");
        // Pages and check entries cover every picture except the last, matching the total shown by
        // updatePage.
        for (int i = 0; i < pictures.size() - 1; i++) {
            checkedMap.put(pictures.get(i), checked == null || i >= checked.length || checked[i]);
            ImageView view = new ImageView(context);
            views.add(view);
        }
        viewPager.setAdapter(new ImageAdapter(views));
        viewPager.setCurrentItem(initIndex - 1);
        if (checked != null && currentPage < checked.length) {
            checkBox.setChecked(checked[currentPage]);
        }
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.BELOW, ID_CHECK_BOX);
        layoutParams.leftMargin = lrTopMargin;
        layoutParams.rightMargin = lrTopMargin;
        layoutParams.bottomMargin = 2 * bottomMargin;
        appendView(viewPager, layoutParams);

        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int postion) {
        // currentPage must change before setChecked, because setChecked fires the listener, which
        // stores the value under pictures.get(currentPage).
        currentPage = postion;
        checkBox.setChecked(checkedMap.get(pictures.get(postion)));
        updatePage(postion + 1);
    }

    private void updatePage(int index) {
        // The shown total uses the same size() - 1 count as the pages.
        textView.setText(MessageFormat.format("{0} / {1}", index, pictures.size() - 1));
    }

    @Override
    public void finish() {
        // Unchecked pictures are removed from the list and deleted from disk. The loop iterates
        // checkedMap while removing from pictures, so the collection being iterated is not
        // changed.
        boolean isRemoved = false;
        for (PictureTemplate.Picture p : checkedMap.keySet()) {
            if (!checkedMap.get(p)) {
                pictures.remove(p);
                p.getPicFile().delete();
                isRemoved = true;
            }
        }
        // The caller gets isRemoved, which is true if at least one picture was dropped, together
        // with the remaining list.
        Bundle result = new Bundle();
        result.putBoolean("isRemoved", isRemoved);
        result.putParcelableArrayList("pictures", pictures);
        setResult(result);
        super.finish();
    }

    /**
     * Pages reuse the ImageViews built in onCreateView, one per position, instead of creating new
     * ones.
     */
    private class ImageAdapter extends PagerAdapter {

        private List<ImageView> views;

        private DisplayImageOptions options;

        private ImageAdapter(List<ImageView> views) {
            this.views = views;
            // The logo is shown when a picture has no URI or fails to load.
            options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_logo)
                    .showImageOnFail(R.drawable.ic_logo).build();
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // The picture is loaded again from its local file each time the page is instantiated.
            ImageView view = views.get(position);
            ImageLoader.getInstance().displayImage(
                    Uri.fromFile(pictures.get(position).getPicFile()).toString(), view, options);
            ((ViewPager) container).addView(view);
            return view;
        }

        /**
         * Removes the same view that instantiateItem added, so it can be added again when the page
         * comes back.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }
    }
}
