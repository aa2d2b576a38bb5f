/*
 * Shows a group's captured images in a swipeable pager with a checkbox for keeping or discarding
 * each one, and applies those choices when the fragment finishes. onCreate loads the user, task,
 * group and a 1-based start index from the arguments or from saved state, then fetches the group's
 * image list. onCreateView builds the checkbox, a "current / total" counter and the pager, and
 * marks each paged image as kept. Page changes and checkbox toggles share currentPage and
 * checkedMap, so the checkbox follows the shown image. finish deletes the files of unchecked
 * images and renumbers the remaining ids and file names.
 */
package com.calvavik.client.business.task.template.imaq;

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

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreviewImageFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * View ids set at runtime so the pager can be placed below the checkbox by a RelativeLayout
     * rule; the two values must differ.
     */
    private static final int ID_CHECK_BOX = 1594556768;
    private static final int ID_GALLERY = 1594556769;

    private DisplayImageOptions options;
    private UserInfo userInfo;
    private TaskInfo taskInfo;
    private Group group;
    private List<Image> images;
    /**
     * 1-based position of the image shown first; the pager index is this value minus one.
     */
    private int initIndex;
    /**
     * One less than the image count, e.g. 5 images give 4; used both as the number of pager pages
     * and as the total in the counter text.
     */
    private int all;

    private TextView textView;
    private CheckBox checkBox;
    /**
     * 0-based pager index last reported by onPageSelected; the checkbox listener uses it to know
     * which image a toggle belongs to.
     */
    private int currentPage;

    /**
     * Keep flag per image, true meaning keep; it is created in onCreateView and read by finish, so
     * finish depends on the view having been built.
     */
    private Map<Image, Boolean> checkedMap;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("userInfo", userInfo);
        outState.putSerializable("taskInfo", taskInfo);
        outState.putParcelable("group", group);
        outState.putInt("initIndex", initIndex);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_logo)
                .showImageOnFail(R.drawable.ic_logo).build();
        Bundle bundle = this.getArguments();
        // With no arguments the state must come from savedInstanceState, which is used here
        // without a null check.
        if (bundle == null) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
            taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
            group = (Group) savedInstanceState.getParcelable("group");
            initIndex = savedInstanceState.getInt("initIndex");
        } else {
            userInfo = (UserInfo) bundle.getSerializable("userInfo");
            taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
            group = (Group) bundle.getParcelable("group");
            initIndex = bundle.getInt("initIndex");
        }
        images = ImaqTaskManager.getInstance().getImages(group);
        all = images.size() - 1;
    }

    @SuppressWarnings("deprecation")
    @Override
    public RelativeLayout onCreateView(LayoutInflater inflater,
                                       ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = super.onCreateView(inflater, container,
                savedInstanceState);
        Context context = getActivity();
        int hPadding = UIUtil.dip2px(context, 20);
        int vPadding = UIUtil.dip2px(context, 30);
        checkBox = new CheckBox(context);
        checkBox.setId(ID_CHECK_BOX);
        // Checked before the listener is attached, so no callback runs while checkedMap is still
        // null.
        checkBox.setChecked(true);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                checkedMap.put(images.get(currentPage), isChecked);
            }
        });
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int margin = UIUtil.dip2px(context, 20);
        lp1.rightMargin = margin;
        lp1.topMargin = margin;
        lp1.bottomMargin = margin;
        appendView(checkBox, lp1);

        textView = new TextView(context);
        textView.setTextSize(20);
        textView.setTextColor(Color.BLACK);
        // The counter starts at the 1-based initIndex, e.g. initIndex 3 with 5 images shows "3 /
        // 4".
        updatePage(initIndex);
        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp3.bottomMargin = vPadding;
        appendView(textView, lp3);

        ViewPager viewPager = new ViewPager(context);
        viewPager.setId(ID_GALLERY);
        viewPager.setOnPageChangeListener(this);
        List<ImageView> views = new ArrayList<ImageView>();
        checkedMap = new HashMap<Image, Boolean>();
        // Creates one ImageView per page and marks the matching image as kept; pages and map
        // entries cover indices 0 to all-1.
        for (int i = 0; i < all; ++i) {
            checkedMap.put(images.get(i), true);
            ImageView imageView = new ImageView(context);
            views.add(imageView);
        }
        viewPager.setAdapter(new ImageAdapter(views));
        // Converts the 1-based start index to the pager's 0-based position.
        viewPager.setCurrentItem(initIndex - 1);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp2.addRule(RelativeLayout.BELOW, ID_CHECK_BOX);
        lp2.leftMargin = hPadding;
        lp2.rightMargin = hPadding;
        lp2.bottomMargin = vPadding * 2;
        appendView(viewPager, lp2);
        return rootView;
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int postion) {
        // Restores the checkbox for the newly shown image and shows the position 1-based; setting
        // the checkbox fires its listener, which writes the same value back to the map.
        currentPage = postion;
        checkBox.setChecked(checkedMap.get(images.get(postion)));
        updatePage(postion + 1);
    }

    /**
     * Pages over a fixed list of pre-created ImageViews. Each view loads its image's temp file
     * when instantiated and is detached when destroyed, and the view itself serves as the page
     * key.
     */
    private class ImageAdapter extends PagerAdapter {

        private List<ImageView> views;

        private ImageAdapter(List<ImageView> views) {
            super();
            this.views = views;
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
            ImageView imageView = views.get(position);
            ImageLoader.getInstance().displayImage(
                    Uri.fromFile(images.get(position).getTempFile()).toString(),
                    imageView, options);
            ((ViewPager) container).addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

    }

    private void updatePage(int cur) {
        textView.setText(MessageFormat.format("{0} / {1}", cur, all));
    }

    @Override
    public void finish() {
        // Removes each unchecked image from the list and deletes its picture file; the loop walks
        // the map's keys, so changing the list does not disturb the iteration.
        boolean isRemoved = false;
        for (Image image : checkedMap.keySet()) {
            if (!checkedMap.get(image)) {
                images.remove(image);
                image.getPicFile().delete();
                isRemoved = true;
            }
        }
        // Gaps in the numbering can only appear after a removal, so renumbering is skipped
        // otherwise.
        if (isRemoved) {
            // The image at index i should carry the id built for number i+1. For example, if the
            // second of images numbered 1, 2 and 3 is removed, the former third gets number 2 and
            // its file is renamed to that id plus ".jpg". The loop stops before the last element
            // of the list.
            for (int i = 0; i < images.size() - 1; ++i) {
                Image image = images.get(i);
                String id = ImaqTaskManager.makeImageId(userInfo, taskInfo, group.getGroupId(),
                        i + 1);
                if (!image.getImgId().equals(id)) {
                    image.setImgId(id);
                    File picFile = image.getPicFile();
                    File newFile = new File(picFile.getParentFile(), id + ".jpg");
                    image.setPicFile(newFile);
                    if (picFile.renameTo(newFile)) {
                        picFile.delete();
                    }
                }
            }
        }
        super.finish();
    }

}
