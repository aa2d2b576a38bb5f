/*
 * Binds a list of entries to rows that show two tag texts, an example image loaded from the
 * entry's link, and either the chosen image file or an "add" placeholder. A tap on the
 * chosen-image slot is reported through UpdateCallback with that row's entry. updateView lets a
 * caller refresh a single row without rebuilding the list. The fallback image for empty or failed
 * loads is the task's own image file when it exists on disk.
 */
package com.calvavik.client.business.task.template.imaq.example;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ExampleChooseImageAdapter extends BaseAdapter {

    private List<ExampleChooseImageInfo> list = new ArrayList<ExampleChooseImageInfo>();
    private Context con;
    private LayoutInflater inflater;
    /**
     * Receives the row's entry when its chosen-image slot is tapped.
     */
    private UpdateCallback updatecallback;
    private TaskInfo mTaskInfo;

    ExampleChooseImageAdapter(List<ExampleChooseImageInfo> listFiles, TaskInfo taskinfo, Context context,
                              UpdateCallback callback) {
        list = listFiles;
        con = context;
        mTaskInfo = taskinfo;
        updatecallback = callback;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces only the backing list; the caller must notify the adapter before the list redraws.
     */
    public void setData(List<ExampleChooseImageInfo> listFiles) {
        list = listFiles;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is created or recovered only when the position lies inside a non-empty list.
        ViewHolder holder = null;
        if (position < list.size() && list.size() > 0) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.example_choose_item,
                        null);
                holder.tag1 = (TextView) convertView.findViewById(R.id.example_choose_tag1);
                holder.tag2 = (TextView) convertView.findViewById(R.id.example_choose_tag2);
                holder.exampleImage = (ImageView) convertView.findViewById(R.id.example_choose_image);
                holder.resourcesImage = (ImageView) convertView.findViewById(R.id.example_choose_image_resources);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        }
        final ExampleChooseImageInfo info = list.get(position);
        // Stores the row index on the entry, which then travels with it into the click callback.
        info.setListPosition(position);
        // A fresh listener is set on every bind, so a recycled row reports its current entry
        // rather than the one it showed before.
        holder.resourcesImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updatecallback.updataImage(info);
            }
        });
        setData(holder, info);
        return convertView;
    }

    /**
     * 更新该条目的显示
     */
    public void updateView(View view, ExampleChooseImageInfo info) {
        if (view != null) {

            // Looks up the row's child views again into its existing holder and rebinds them; a
            // null view is ignored.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.tag1 = (TextView) view.findViewById(R.id.example_choose_tag1);
            holder.tag2 = (TextView) view.findViewById(R.id.example_choose_tag2);
            holder.exampleImage = (ImageView) view.findViewById(R.id.example_choose_image);
            holder.resourcesImage = (ImageView) view.findViewById(R.id.example_choose_image_resources);

            setData(holder, info);

        }
    }

    /**
     * Builds display options on every bind. If the task's image file exists, it is decoded and
     * used for both empty-link and failed loads; otherwise the default task drawable is used. The
     * same options serve the example image and the chosen image.
     */
    private void setData(ViewHolder holder, ExampleChooseImageInfo info) {
        if (info != null) {
            // Appending an empty string turns a null tag into the text "null" instead of failing.
            holder.tag1.setText(info.getTag1()+"");
            holder.tag2.setText(info.getTag2()+"");
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            String path = TaskManagerToZkt.getTaskImage(mTaskInfo.getTaskId());
            File f = new File(path);
            if (f.exists()) {
                Drawable d = Drawable.createFromPath(path);
                builder.showImageForEmptyUri(d);
                builder.showImageOnFail(d);
            } else {
                builder.showImageForEmptyUri(R.drawable.ic_defult_task);
                builder.showImageOnFail(R.drawable.ic_defult_task);
            }
            DisplayImageOptions options = builder.build();
            ImageLoader.getInstance().displayImage(info.getLink(), holder.exampleImage, options);
            String str = info.getChooseFilePath();
            // A non-empty chosen path is loaded through a file URI and stretched to fill the slot;
            // a null or empty path shows the add placeholder resource.
            if (str != null && !"".equals(str)) {
                holder.resourcesImage.setScaleType(ImageView.ScaleType.FIT_XY);
                Uri uri = Uri.fromFile(new File(str));
                ImageLoader.getInstance().displayImage(uri.toString(), holder.resourcesImage, options);
            } else {
                holder.resourcesImage.setImageResource(R.drawable.addimge_add);
            }
        }
    }


    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        public TextView tag1,tag2;
        public ImageView exampleImage, resourcesImage;

    }
}
