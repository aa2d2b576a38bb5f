package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.qr.QRCode;
import com.calvavik.client.framework.qr.activity.CaptureActivity;
import com.calvavik.client.framework.share.ShareDialog;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.adapter.Item;
import com.calvavik.client.framework.ui.adapter.ItemAdapter;
import com.calvavik.client.framework.ui.dialog.CustomDialog;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A small popup dialog from the home title, half the screen width. It holds a white list of plain
 * text items, and the constructor adds one item, scan. A click at position 0 starts
 * CaptureActivity for a result and records a qr_code stat event. A click at position 1 opens a
 * ShareDialog anchored at the bottom. Any click dismisses the dialog, which fades in and out over
 * 300 ms.
 */
public final class HomeTitleDialog extends CustomDialog implements AdapterView.OnItemClickListener {

    /**
     * Supplies the activity used to start screens and the root view for sharing.
     */
    private HomeFragment homeFragment;

    public HomeTitleDialog(HomeFragment homeFragment) {
        super(homeFragment.getActivity());
        this.homeFragment = homeFragment;
        Activity activity = homeFragment.getActivity();
        // The item label comes from the application's resources, while the divider drawable comes
        // from the activity's resources.
        Resources resoures = MyApp.getApp().getResources();
        ArrayList<StringItem> items = new ArrayList<StringItem>();
        items.add(new StringItem(resoures.getString(R.string.home_menu_scanned)));
        StringItemAdapter adapter = new StringItemAdapter(items);

        ListView gv = new ListView(activity);
        gv.setCacheColorHint(Color.TRANSPARENT);
        gv.setDividerHeight(1);
        gv.setDivider(activity.getResources().getDrawable(R.drawable.item_divider));
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(this);
        gv.setBackgroundColor(Color.WHITE);
        
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        setContentView(gv, lp);
        // The window width is half the screen width; for example, 1080 gives 540.
        setWindowWidth(Environments.getInstance().getScreenWidth() / 2);
        // set background dimmed
        this.setDim(0.1f);
    }

    /**
     * Holds only a title, which the adapter reads directly to fill each row.
     */
    private static final class StringItem implements Item {
        private String title;

        private StringItem(String title) {
            this.title = title;
        }
    }

    private static final class StringItemAdapter extends ItemAdapter<StringItem> {

        protected StringItemAdapter(List<StringItem> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built for every row, ignoring convertView, and given 10dp padding
            // on all sides.
            TextView tv = new TextView(parent.getContext());
            tv.setText(this.getItem(position).title);
            tv.setTextSize(18);
            tv.setTextColor(Color.BLACK);
            int padding = UIUtil.dip2px(parent.getContext(), 10);
            tv.setPadding(padding, padding, padding, padding);
            return tv;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = this.homeFragment.getActivity();
        switch (position) {
            case 0:
                Intent intent = new Intent(activity, CaptureActivity.class);
                // The scan result returns to the activity's onActivityResult with this request
                // code, so the check there must use the same value.
                activity.startActivityForResult(intent, QRCode.REQUEST_SCAN);

                // The event records the action, the OS version and the phone model as key-value
                // pairs under the event id qr_code.
                Properties pro = new Properties();
                pro.put("action", "scan");
                pro.put("os_version", Environments.getInstance().getOSVersionName());
                pro.put("phone_model", Environments.getInstance().getPhoneModel());
                StatService.trackCustomKVEvent(activity, "qr_code", pro);

                break;
            case 1:
                ShareDialog shareDialog = new ShareDialog(this.homeFragment.getActivity(), this.homeFragment.getRootView());
                shareDialog.show(Gravity.BOTTOM, 0, 0, 0);
                break;
            default:
                break;
        }
        // Dismissal runs after every branch, including positions that match no case.
        this.dismiss();
    }

    @Override
    protected Animation getDefaultInAnimation() {
        AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        // fillAfter keeps the dialog fully opaque once the fade-in ends; the fade-out does not set
        // it.
        inAnimation.setFillAfter(true);
        inAnimation.setDuration(300);
        return inAnimation;
    }

    @Override
    protected Animation getDefaultOutAnimation() {
        AlphaAnimation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setDuration(300);
        return outAnimation;
    }

}
