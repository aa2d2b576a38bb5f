/*
 * Builds a dialog as wide as the screen that shows a QR code above a caption. The QR code encodes
 * a fixed URL with the app logo and is rendered at 200 dp. The constructor creates the bitmap once
 * and keeps it in a field. A long press on the image writes that bitmap as a JPEG into the app's
 * directory and shows the saved path in a toast.
 */
package com.calvavik.client.business.home;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.qr.encoding.EncodingHandler;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.dialog.CustomDialog;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.util.BitmapUtil;
import com.google.zxing.WriterException;

public final class DownloadDialog extends CustomDialog implements OnLongClickListener {
    /**
     * Null if QR encoding failed, in which case the image view is left empty.
     */
    private Bitmap bitmap;

    public DownloadDialog(Activity context) {
        super(context);
        setWindowWidth(Environments.getInstance().getScreenWidth());

        int padding = UIUtil.dip2px(context, 15.0);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setGravity(Gravity.CENTER);
        // The right padding is 0 while the other three sides get 15 dp.
        root.setPadding(padding, padding, 0, padding);
        setContentView(root);

        String qrCodeText = "http://a.app.qq.com/o/simple.jsp?pkgname=com.calvavik.client";
        Resources res = context.getResources();
        Bitmap logoBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.ic_logo)).getBitmap();
        try {
            // An encoding error is only logged, and bitmap stays null.
            bitmap = EncodingHandler.generateQRCode(logoBitmap, qrCodeText, UIUtil.dip2px(context, 200.0));
        } catch (WriterException e) {
            DebugLog.e(getClass().getSimpleName(), "", e);
        }

        ImageView imageView = new ImageView(context);
        // CENTER shows the bitmap at its own size without scaling.
        imageView.setScaleType(ScaleType.CENTER);
        imageView.setOnLongClickListener(this);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        root.addView(imageView);

        TextView textView = new TextView(context);
        textView.setText(R.string.home_mobile_scanner);
        textView.setTextSize(18);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding, padding, padding, 0);
        root.addView(textView);
    }

    @Override
    public boolean onLongClick(View v) {
        // Every save writes to the same file name, so a later save replaces the earlier file.
        String filePath = Environments.getInstance().getMyDir() + "/zhongketang.jpg";
        // Quality 100 is the highest JPEG quality, so the code image is compressed as little as
        // possible.
        boolean isSuccess = BitmapUtil.saveBitmapToFile(bitmap, filePath, 100, CompressFormat.JPEG);
        if (isSuccess) {
            String msg = MyApp.getApp().getString(R.string.home_save_qr_code)  + filePath;
            CustomToast.makeText(getActivity(), msg, 4000L).show();
        }
        // Returns true so the long press is consumed whether or not the save worked. On failure no
        // message is shown.
        return true;
    }
}
