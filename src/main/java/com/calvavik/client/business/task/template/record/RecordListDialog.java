/*
 * Shows a full-screen dialog that lists the recordings whose MP3 file exists on disk, taken from
 * RecordingFragemnt's static list when the dialog is built. Each row shows a record's queue
 * sentence and question text. Its replay button plays that record's MP3 through one MediaPlayer
 * shared by every row. Tapping a row closes the dialog and passes the row position to the listener
 * given to setOnSelectedListenner. That position indexes the dialog's own filtered list, not
 * RecordingFragemnt's list.
 */
package com.calvavik.client.business.task.template.record;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.ui.dialog.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class RecordListDialog extends CustomDialog {
    private  ListView recordListView;
    /**
     * Holds only records whose MP3 path is set and whose file exists. It is filled once in the
     * constructor, so recordings made later appear only in a newly built dialog.
     */
    private ArrayList<RecordInfo> mTaskInfoDataList = new ArrayList<RecordInfo>();
    private TaskInfoAdapter adapter;
    private ImageView back;
    private FrameLayout cityView;
    /**
     * May stay null, in which case a row tap only closes the dialog.
     */
    private OnSelectedListenner onSelectedListenner;
    private TextView dialog;

    public RecordListDialog(Activity context) {
        super(context);
        // Width and height come from the screen size in Environments, so the dialog covers the
        // whole screen.
        this.setWindowWidth(Environments.getInstance().getScreenWidth());
        this.setWindowHeight(Environments.getInstance().getScreenHeight());
        // 设置模态对话框透明度
        this.setDim(0.2F);
        // 加载布局文件
        final View view = LayoutInflater.from(context).inflate(R.layout.record_list, null);

        // The content view is set before the list lookup below, because that lookup searches the
        // dialog's own view tree.
        setContentView(view);
        recordListView = (ListView) this.findViewById(R.id.record_list_listview);
         back = (ImageView)view.findViewById(R.id.choose_city_back);


        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();

            }
        });
        // 添加点击事件
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The dialog is dismissed before the listener runs; the position is an index into
                // mTaskInfoDataList.
                dismiss();
                if (onSelectedListenner != null) {
                    onSelectedListenner.onSelected(position);
                }
            }
        });
        // Filters RecordingFragemnt's static list as it stands now. Three records with one MP3
        // deleted give a two-row list, and records with a null MP3 path are dropped.
        for(RecordInfo info :RecordingFragemnt.mTaskInfoDataList){
            String mp3  = info.getRecordMp3Path();
            String wav = info.getRecordUploadPath();
            if(mp3!=null){

                File file = new File(mp3);
                if(file.exists()){
                    mTaskInfoDataList.add(info);
                }
            }

        }
        // The adapter and the dialog share one list instance, so setData below hands the adapter
        // the same list again.
        adapter = new TaskInfoAdapter(getActivity(), mTaskInfoDataList);
        recordListView.setAdapter(adapter);
        adapter.setData(mTaskInfoDataList);
    }

    /**
     * 设置dialog的监听事件
     *
     * @param onSelectedListenner
     */
    public void setOnSelectedListenner(OnSelectedListenner onSelectedListenner) {
        this.onSelectedListenner = onSelectedListenner;
    }
    /**
     * Adapter over RecordInfo rows that reuses item views through a ViewHolder kept in each view's
     * tag.
     */
    class TaskInfoAdapter extends BaseAdapter {

        public TaskInfoAdapter(Context con,
                               List<RecordInfo> list) {
            this.list = list;
            this.con = con;
            inflater = LayoutInflater.from(con);
        }
        /**
         * Replaces the backing list and asks the attached list view to redraw.
         */
        public void setData(List<RecordInfo> listRecord){
            this.notifyDataSetChanged();
            this.list = null;
            list = listRecord;
            this.notifyDataSetChanged();

        }

        //获取总条数
        @Override
        public int getCount() {
            // Needs a non-null list, which the constructor and setData both supply.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the RecordInfo, so callers index the list
            // themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Positions past the end return the recycled view unchanged, which can be null.
            if (position >= list.size() || list.size() <= 0)
                return convertView;

            // 设置列表数据
            ViewHolder holder;
            // A row view is inflated only when none is recycled, and its three child views are
            // cached in the holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.record_list_item,
                        null);

                holder.nameTv = (TextView) convertView
                        .findViewById(R.id.record_list_name);
                holder.contentTv = (TextView) convertView
                        .findViewById(R.id.record_list_content);
                holder.replayBtn = (ImageView) convertView
                        .findViewById(R.id.record_list_replay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            //设置数据
            final RecordInfo recordInfo = list.get(position);
            holder.nameTv.setText(recordInfo.getQueueSentence());
            holder.contentTv.setText(recordInfo.getQuestionStr());



            // A new listener on every bind, so a recycled row plays the record it now shows. All
            // listeners share one MediaPlayer.
            holder.replayBtn.setOnClickListener(new MyOnClickListener(recordInfo));
            return convertView;
        }

        List<RecordInfo> list;
        LayoutInflater inflater;
        Context con;

        // 内部类
        public class ViewHolder {
            public TextView nameTv;
            public TextView contentTv;
            public ImageView replayBtn;
        }

    }



    /**
     * Each listener is bound to one record. The static player is shared by all instances, so a
     * click resets and replaces whatever another row was playing.
     */
    private static final class MyOnClickListener implements View.OnClickListener{
        private RecordInfo info;

        private static MediaPlayer mediaPlayer;
        private  MyOnClickListener(RecordInfo recordInfo){
           this.info = recordInfo;
        }

        public void onClick(View v) {
            try {

                File file = new File(info.getRecordMp3Path());
                // The player is created lazily. Its completion callback releases it and clears the
                // field, so the next click builds a fresh player.
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            // The field is cleared only if it still points to the finished player,
                            // so a newer player is kept.
                            if (mediaPlayer == mp) {
                                mediaPlayer = null;
                            }
                        }
                    });
                }
                // reset returns the player to idle, so it accepts a new data source even while
                // playing.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(MyApp.getApp(), Uri.fromFile(file));
                // prepare is synchronous and blocks the calling thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置dialog的监听事件
     *
     */
    public interface OnSelectedListenner {
        /**
         * Receives the index in the dialog's filtered list.
         */
        public void onSelected(int position);
    }
    @Override
    protected Animation getDefaultInAnimation() {
        // Slide-in animation, loaded anew on each call.
        return AnimationUtils.loadAnimation(getContext(), R.anim.push_left_in);
    }

    @Override
    protected Animation getDefaultOutAnimation() {
        // Slide-out animation used when the dialog closes.
        return AnimationUtils.loadAnimation(getContext(), R.anim.back_right_out);
    }


}
