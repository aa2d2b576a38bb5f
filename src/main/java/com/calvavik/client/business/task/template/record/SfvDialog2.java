/*
 * Shows a dialog that cannot be cancelled and holds a SurfaceView, then repaints that surface from
 * a pooled background thread until the state value reaches 5. Callers construct the object and
 * call showDialog once to build the window and start the loop. After that they push a bar count
 * through setData and a state through setData2, and each frame reads these fields to decide what
 * to paint. The top panel shows a row of white bars that mirror each other about the centre, and
 * during recording some of them are painted blue. The bottom strip shows a stop label, a message
 * with green dots, or a save label. While the state is -1, a press and release on that strip marks
 * it pressed, then switches to state 4 and calls back through DialogOnTouchI, so the UI thread and
 * the paint thread share these fields.
 */
package com.calvavik.client.business.task.template.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.util.FileUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 录音时弹出的动画。
 */
 class SfvDialog2 {

    /**
     * Set true by the constructor and by showDialog. showDialog passes its value into the loop as
     * a parameter, so the running loop tests its own copy and does not read this field again.
     */
    public boolean isRunning;
    /**
     * Looked up from the dialog layout. Its holder is the surface the worker thread locks, draws
     * into and posts.
     */
    private SurfaceView dlgSfv;
    /**
     * Panel width in pixels, converted from 250 dp at construction. All horizontal geometry
     * derives from it, including the bar axis at sfvWid / 2.
     */
    private int sfvWid;
    /**
     * Panel height in pixels, converted from 200 dp. The bottom 50 dp of it is the button strip,
     * both for drawing and for the hit test in the touch listener.
     */
    private int sfvHei;
    /**
     * Number of bar positions on each side painted blue during state -1. Each frame reads it into
     * lineCount and uses it as an index bound into the ten-entry height table, so it must stay
     * within 0 to 10; 0 paints none.
     */
    private int QualizedVolumn;
    /**
     * Log tag used when a drawing pass throws.
     */
    private String TAG = "SfvThread";
    /**
     * Set by a press inside the strip during state -1 and cleared by a release inside it. While it
     * is set, each frame draws the gray pressed strip instead of the state content and the blue
     * bars.
     */
    private boolean isBtnClicked = false;
    /**
     * Receives dialogOnTouch when the strip is released while recording.
     */
    private DialogOnTouchI dialogInterface;
    /**
     * Created in showDialog. Within this class it is dismissed only by the drawing loop at state
     * 5.
     */
    private Dialog waitDialog;
    /**
     * Context used for dp conversions in the constructor and in the touch listener.
     */
    private Context mContext;
    /**
     * Owns the dialog window and supplies the dp and sp conversions inside the drawing loop.
     */
    private Activity mActivity;
    /**
     * Picks what the strip shows. -1 gives the stop label plus blue bars, 0 to 3 give the message
     * with one to four green dots, 4 gives the save label, and 5 closes the dialog and ends the
     * loop. Any other value draws only the empty strip. It is written by setData2 and by the touch
     * listener.
     */
    private int stateInt;

    /**
     * Static, so every instance shares it. A cached pool reuses an idle thread or starts a new
     * one, and the loop keeps its thread busy, so each showDialog call gets its own thread running
     * beside any earlier loop that has not yet ended.
     */
    private static final ExecutorService executorService = Executors
            .newCachedThreadPool();

    /**
     * The value is taken as a count of bar positions per side, not as a raw volume. It is picked
     * up when the next frame copies it into lineCount.
     */
    public void setData(int QualizedVolumn) {
        // Written from the caller's thread and read by the paint thread on its next pass.
        this.QualizedVolumn = QualizedVolumn;
    }

    /**
     * Takes effect on the next frame. Passing 5 makes that frame dismiss the dialog and stop the
     * loop, and passing 4 shows the save label.
     */
    public void setData2(int stateInt) {
        // Also overwritten by the touch listener, which sets 4 on a stop release, so a caller's
        // later call decides the final state.
        this.stateInt = stateInt;
    }

    /**
     * Only stores references and computes sizes. No window or thread exists until showDialog is
     * called.
     */
    SfvDialog2(DialogOnTouchI mDialogInterface, Activity activity,
            Context context) {
        mContext = context;
        dialogInterface = mDialogInterface;
        mActivity = activity;

        // dip2px turns the 250 dp by 200 dp panel size into device pixels, so all later drawing
        // maths can mix raw pixel offsets with converted dp offsets.
        sfvWid = UIUtil.dip2px(mContext, 250);
        sfvHei = UIUtil.dip2px(mContext, 200);

        // This value reaches the loop only through showDialog, which sets it true again before
        // handing it over.
        isRunning = true;
    }

    /**
     * Builds and shows the dialog, wires the touch handler, then starts the loop. findViewById
     * runs after setContentView, so the lookup finds the layout's surface, and the loop starts
     * last so the holder exists before it is locked.
     */
    protected void showDialog(TextView timeText) {
        // The style resource is applied at construction, and the window attributes are changed
        // afterwards.
        waitDialog = new Dialog(mActivity, R.style.SurfaceDialog);
        waitDialog.setContentView(R.layout.surface_dialog);
        WindowManager.LayoutParams lp = null;
        waitDialog.getWindow().setBackgroundDrawableResource(R.color.trans);
        // 使图片透明
        waitDialog.getWindow().setFormat(PixelFormat.RGBA_8888);
        // The attributes are read, edited and written back with setAttributes, which is what makes
        // the gravity and offset take effect on the window.
        lp = waitDialog.getWindow().getAttributes();
        // The gravity is a raw integer applied as it stands. lp.y below is an offset that the
        // window manager interprets relative to this gravity.
        lp.gravity = 88;
        int yy[] = new int[2];
        timeText.getLocationOnScreen(yy);
        // Shifts the window 10 px from the position chosen by the gravity.
        lp.y = 10;
        waitDialog.getWindow().setAttributes(lp);
        // Neither the back key nor an outside tap closes the dialog, so the dialog stays up until
        // state 5 reaches the drawing loop.
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.show();

        // The surface is looked up after show, from the content view set above.
        dlgSfv = (SurfaceView) waitDialog.findViewById(R.id.sfv);
        dlgSfv.setZOrderOnTop(true);
        // Runs on the UI thread and only writes isBtnClicked and stateInt, plus one callback. The
        // paint thread picks up these changes on its next frame.
        dlgSfv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Presses count only during recording state -1. In any other state the event is
                // ignored here but still consumed by the return below.
                if (stateInt == -1 && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // getY() is relative to the view, so a press counts only when it falls in
                    // the bottom 50 dp button strip.
                    if (event.getY() > 
                        (sfvHei - UIUtil.dip2px(mContext, 50))) {
                        // The next frame replaces the strip with the gray pressed version and the
                        // stop label at its pressed offset.
                        isBtnClicked = true;
                    }
                }
                // This fires on release only while recording (state -1). Setting state 4 keeps a
                // second release from calling dialogOnTouch again, makes the next frame show the
                // save label, and clearing isBtnClicked drops the pressed look.
                if (stateInt == -1 && event.getAction() == MotionEvent.ACTION_UP) {
                    // Uses the same strip test as the press. A release above the strip leaves both
                    // the state and the flag as they are.
                    if (event.getY() > 
                            (sfvHei - UIUtil.dip2px(mContext, 50))) {

                        isBtnClicked = false;
                        stateInt = 4;

                        // Writes a log line with the latest user info before the callback, so the
                        // entry is recorded even if the callback throws.
                        FileUtils.writeLogFileSdcardUser("点击结束任务！",
                                UserManager.getInstance().getLatestUserInfo());
                        // Called on the UI thread after stateInt is already 4, so the callback
                        // runs with the save state in place and may replace it through setData2.
                        dialogInterface.dialogOnTouch();
                    }
                }
                // Returning true consumes the down event, which is what lets the matching up event
                // be delivered to this listener.
                return true;
            }
        });

        // The holder is handed to the worker thread and also serves as the lock object for each
        // frame.
        SurfaceHolder holder = dlgSfv.getHolder();
        isRunning = true;
        // The boolean is passed by value, so the loop's stop condition from here on is its own
        // parameter, not the field.
        canvasRunnable(isRunning, holder);
    }

    /**
     * Submits one call of canvas to the shared pool and returns at once. The captured boolean and
     * holder are final copies, so the loop sees the values as they were at submission.
     */
    public void canvasRunnable(final boolean isRunning,
            final SurfaceHolder holder) {
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                // Runs on a pool thread until the loop ends, which keeps that thread busy for as
                // long as the dialog is drawn.
                canvas(isRunning, holder);
            }
        });
    }

    /**
     * Paint loop: each pass locks the canvas, clears it, redraws the whole panel from the current
     * fields, posts it and sleeps 5 ms. The isRunning parameter is the loop condition, so the loop
     * ends only in the state 5 branch, which sets it to false.
     */
    public void canvas(boolean isRunning, final SurfaceHolder holder) {
        // Together with setZOrderOnTop and the clear below, areas
        // left unpainted show what lies beneath the surface.
        holder.setFormat(PixelFormat.TRANSLUCENT);

        Canvas c;
        // Tests the parameter copy, which only the state 5 case changes.
        while (isRunning) {
            try {
                // Keeps the lock, draw and post sequence from interleaving with any other code
                // that synchronizes on this same holder.
                synchronized (holder) {
                    // lockCanvas returns null while the surface is not available, for example
                    // before it is created. That pass then draws nothing and the loop retries
                    // after the sleep.
                    c = holder.lockCanvas();
                    if (c != null) {
                        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 清除画布

                        // Paints are rebuilt on every frame. This dark paint is used for the
                        // message text in states 0 to 3.
                        Paint txtPaint = new Paint();
                        txtPaint.setColor(Color.parseColor("#333333"));
                        txtPaint.setAntiAlias(true);
                        txtPaint.setStrokeWidth(6);
                        txtPaint.setTextSize(UIUtil.dip2px(mActivity, 14));

                        // Translucent light gray, alpha cc, used for the strip in its unpressed
                        // state.
                        Paint txtmPaint = new Paint();
                        txtmPaint.setColor(Color.parseColor("#ccCFD4D8"));
                        txtmPaint.setAntiAlias(true);
                        txtmPaint.setStrokeWidth(6);

                        // Translucent gray, alpha cc, used for the whole top panel and its two
                        // rounded corners.
                        Paint mPaint = new Paint();
                        mPaint.setColor(Color.parseColor("#cc808080"));
                        mPaint.setAntiAlias(true);
                        mPaint.setTextSize(UIUtil.dip2px(mActivity, 14));

                        // Opaque gray used for the strip while the button is held.
                        Paint nPaint = new Paint();
                        nPaint.setColor(Color.GRAY);
                        nPaint.setAntiAlias(true);

                        // Green fill used for the progress dots in states 0 to 3.
                        Paint cPaint = new Paint(); // 绘制圆
                        cPaint.setColor(Color.parseColor("#66CC33"));
                        cPaint.setAntiAlias(true);

                        // Dark label paint sized in sp, used for the stop and save texts.
                        Paint dPaint = new Paint();
                        dPaint.setColor(Color.parseColor("#333333"));
                        dPaint.setAntiAlias(true);
                        dPaint.setStrokeWidth(8);
                        dPaint.setTextSize(UIUtil.sp2px(mActivity, 16));

                        Paint p1 = new Paint();// 声音线
                        // Stroke width 9 px. The cap arcs below use a box that reaches 4.5 px each
                        // side of the line end, half that width, so each rounded end matches the
                        // bar thickness.
                        p1.setColor(Color.parseColor("#ee6CC4FF"));
                        p1.setStrokeWidth(9);
                        p1.setAntiAlias(true);

                        Paint p2 = new Paint();// 默认声音线
                        // Near-opaque white. Every frame draws all positions with it first as the
                        // idle background for the blue bars.
                        p2.setColor(Color.parseColor("#eeffffff"));
                        p2.setStrokeWidth(9);
                        p2.setAntiAlias(true);

                        // Ten bar heights in dp, one per position counted outward from the centre.
                        // Each bar reaches height[i] / 2 dp above and below its axis with integer
                        // division, so 25 gives 12 dp each way and 45 gives 22.
                        int height[] = { 25, 32, 40, 45, 50, 44, 38, 30, 36,
                                40, };
                        // The level is read once per frame, so a setData call in the middle of
                        // drawing does not change how many bars this frame paints.
                        int lineCount = QualizedVolumn;
                        // Pie quarters in 20 px boxes round the top corners with a 10 px radius.
                        // Start -90 with sweep -90 covers the top-left quadrant, and start 270
                        // with sweep 90 covers the top-right quadrant.
                        c.drawArc(new RectF(0, 0, 20, 20), -90, -90, true,
                                mPaint);
                        c.drawArc(new RectF(sfvWid - 20, 0, sfvWid, 20), 270,
                                90, true, mPaint);
                        // The centre rect runs from x 10 to width minus 10, from the top down to
                        // the strip's upper edge at sfvHei minus 50 dp. With 200 dp of height that
                        // edge sits 150 dp down.
                        c.drawRect(
                                new RectF(10, 0, sfvWid - 10, sfvHei
                                        - UIUtil.dip2px(mActivity, 50)), mPaint);
                        // The side columns start at y 10 so they fill the space below the corner
                        // arcs without overlapping them.
                        c.drawRect(
                                new RectF(0, 10, 10, sfvHei
                                        - UIUtil.dip2px(mActivity, 50)), mPaint);
                        c.drawRect(
                                new RectF(sfvWid - 10, 10, sfvWid, sfvHei
                                        - UIUtil.dip2px(mActivity, 50)),
                                mPaint);

                        // For each i there are two bars at sfvWid / 2 minus and plus i times 10
                        // dp, both centred on the axis sfvHei / 2 minus 17 dp. For example, i = 4
                        // sits 40 dp either side and reaches 50 / 2 = 25 dp up and down.
                        for (int i = 0; i < 10; i++) {
                            // Left bar, upper half: from the axis up by half its height.
                            c.drawLine(
                                    (sfvWid / 2)
                                            - UIUtil.dip2px(mActivity,
                                                    (i) * 10),
                                    sfvHei
                                            / 2
                                            - UIUtil.dip2px(mActivity, 17),
                                    sfvWid / 2
                                            - UIUtil.dip2px(mActivity,
                                                    (i) * 10),
                                    sfvHei
                                            / 2
                                            - UIUtil.dip2px(mActivity, 17)
                                            - UIUtil.dip2px(mActivity,
                                                    height[i] / 2), p2);
                            // Start 180 with sweep 180 fills the upper half of a 9 px circle at
                            // the top end, which rounds off the bar.
                            c.drawArc(
                                    new RectF(
                                            (sfvWid / 2)
                                                    - UIUtil.dip2px(mActivity,
                                                            (i) * 10) - 4.5f,
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17)
                                                    - UIUtil.dip2px(mActivity,
                                                            height[i] / 2)
                                                    - 4.5f,
                                            (sfvWid / 2)
                                                    - UIUtil.dip2px(mActivity,
                                                            (i) * 10) + 4.5f,
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17)
                                                    - UIUtil.dip2px(mActivity,
                                                            height[i] / 2)
                                                    + 4.5f), 180, 180, true, p2);
                            // Left bar, lower half: from the axis down by the same amount.
                            c.drawLine(
                                    (sfvWid / 2)
                                            - UIUtil.dip2px(mActivity,
                                                    (i) * 10),
                                    sfvHei
                                            / 2
                                            - UIUtil.dip2px(mActivity, 17),
                                    sfvWid / 2
                                            - UIUtil.dip2px(mActivity,
                                                    (i) * 10),
                                    sfvHei
                                            / 2
                                            - UIUtil.dip2px(mActivity, 17)
                                            + UIUtil.dip2px(mActivity,
                                                    height[i] / 2), p2);
                            // Start 0 with sweep 180 fills the lower half circle that caps the
                            // bottom end.
                            c.drawArc(
                                    new RectF(
                                            (sfvWid / 2)
                                                    - UIUtil.dip2px(mActivity,
                                                            (i) * 10) - 4.5f,
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17)
                                                    + UIUtil.dip2px(mActivity,
                                                            height[i] / 2)
                                                    - 4.5f,
                                            (sfvWid / 2)
                                                    - UIUtil.dip2px(mActivity,
                                                            (i) * 10) + 4.5f,
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17)
                                                    + UIUtil.dip2px(mActivity,
                                                            height[i] / 2)
                                                    + 4.5f), 0, 180, true, p2);
                            // Right side, mirrored. When i is 0, the left and right positions are
                            // both the centre, so the middle white bar is painted twice.
                            c.drawLine((sfvWid / 2)
                                    + UIUtil.dip2px(mActivity, (i) * 10), sfvHei
                                    / 2
                                    - UIUtil.dip2px(mActivity, 17),
                            sfvWid / 2 + UIUtil.dip2px(mActivity, (i) * 10),
                            sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
                                    - UIUtil.dip2px(mActivity, height[i] / 2),
                            p2);
                            c.drawArc(new RectF((sfvWid / 2)
                                    + UIUtil.dip2px(mActivity, (i) * 10) - 4.5f,
                                    sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
                                            - UIUtil.dip2px(mActivity,
                                                    height[i] / 2) - 4.5f,
                                    (sfvWid / 2)
                                            + UIUtil.dip2px(mActivity, (i) * 10)
                                            + 4.5f, sfvHei / 2
                                            - UIUtil.dip2px(mActivity, 17)
                                            - UIUtil.dip2px(mActivity,
                                                    height[i] / 2) + 4.5f),
                                    180, 180, true, p2);
                            c.drawLine((sfvWid / 2)
                                    + UIUtil.dip2px(mActivity, (i) * 10), sfvHei
                                    / 2
                                    - UIUtil.dip2px(mActivity, 17),
                            sfvWid / 2 + UIUtil.dip2px(mActivity, (i) * 10),
                            sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
                                    + UIUtil.dip2px(mActivity, height[i] / 2),
                            p2);
                            c.drawArc(new RectF((sfvWid / 2)
                                    + UIUtil.dip2px(mActivity, (i) * 10) - 4.5f,
                                    sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
                                            + UIUtil.dip2px(mActivity,
                                                    height[i] / 2) - 4.5f,
                                    (sfvWid / 2)
                                            + UIUtil.dip2px(mActivity, (i) * 10)
                                            + 4.5f, sfvHei / 2
                                            - UIUtil.dip2px(mActivity, 17)
                                            + UIUtil.dip2px(mActivity,
                                                    height[i] / 2) + 4.5f), 0,
                                    180, true, p2);
                        }
                        // Pressed look: the whole strip in opaque gray with the stop label. It
                        // replaces the state content and the blue bars for as long as the flag is
                        // set.
                        if (isBtnClicked) {
                            // Bottom corners: start 90 with sweep 90 gives the bottom-left
                            // quadrant, and start 0 with sweep 90 gives the bottom-right, each
                            // with a 10 px radius.
                            c.drawArc(new RectF(0, sfvHei - 20, 20, sfvHei),
                                    90, 90, true, nPaint);
                            c.drawArc(new RectF(sfvWid - 20, sfvHei - 20,
                                    sfvWid, sfvHei), 0, 90, true, nPaint);
                            // A 10 px bottom row between the corners, followed by a full-width
                            // block from the strip top down to 10 px above the bottom, so together
                            // they fill the rounded strip.
                            c.drawRect(
                                    new RectF(10, sfvHei - 10, sfvWid - 10,
                                            sfvHei), nPaint);
                            c.drawRect(
                                    new RectF(0,
                                            sfvHei
                                                    - UIUtil.dip2px(mActivity,
                                                            50), sfvWid,
                                            sfvHei - 10), nPaint);
                            // The label starts 35 dp left of centre with its baseline 20 dp above
                            // the bottom.
                            c.drawText(
                                    MyApp.getApp().getResources()
                                            .getString(R.string.record_end),
                                    (sfvWid / 2) - UIUtil.dip2px(mActivity, 35),
                                    sfvHei - UIUtil.dip2px(mActivity, 20),
                                    dPaint);
                            c.drawArc(new RectF(0, sfvHei - 20, 20, sfvHei),
                                    90, 90, true, nPaint);
                            c.drawArc(new RectF(sfvWid - 20, sfvHei - 20,
                                    sfvWid, sfvHei), 0, 90, true, nPaint);
                        } else {
                            // The unpressed strip has the same shape as the pressed one, in
                            // translucent light gray, and the state content is then drawn over it.
                            c.drawRect(
                                    new RectF(10, sfvHei - 10, sfvWid - 10,
                                            sfvHei), txtmPaint);
                            c.drawRect(
                                    new RectF(0,
                                            sfvHei
                                                    - UIUtil.dip2px(mActivity,
                                                            50), sfvWid,
                                            sfvHei - 10), txtmPaint);
                            c.drawArc(new RectF(0, sfvHei - 20, 20, sfvHei),
                                    90, 90, true, txtmPaint);
                            c.drawArc(new RectF(sfvWid - 20, sfvHei - 20,
                                    sfvWid, sfvHei), 0, 90, true, txtmPaint);

                            // Draws the state content on top of the strip. Only -1 also repaints
                            // bars, in blue.
                            switch (stateInt) {
                            case -1:
                                // The stop label starts 30 dp left of centre, 5 dp further right
                                // than in the pressed version, on the same 20 dp baseline.
                                c.drawText(
                                        MyApp.getApp().getResources()
                                                .getString(R.string.record_end),
                                        (sfvWid / 2)
                                                - UIUtil.dip2px(mActivity, 30),
                                        sfvHei - UIUtil.dip2px(mActivity, 20),
                                        dPaint);
                                // Paints the first lineCount positions of each side blue over the
                                // white ones. Level 3 colours i = 0, 1 and 2, which is the centre
                                // bar plus two on each side, five bars in all.
                                for (int i = 0; i < lineCount; i++) {
                                    // At i = 0 the left bar would sit on the same x as the right
                                    // one, so only the right-side code paints the centre in blue.
                                    if (i != 0) {
                                        // Left upper half, same coordinates as the white pass but
                                        // with the blue paint.
                                        c.drawLine(
                                                (sfvWid / 2)
                                                        - UIUtil.dip2px(
                                                                mActivity,
                                                                (i) * 10),
                                                sfvHei
                                                        / 2
                                                        - UIUtil.dip2px(
                                                                mActivity, 17),
                                                sfvWid / 2
                                                        - UIUtil.dip2px(
                                                                mActivity,
                                                                (i) * 10),
                                                sfvHei
                                                        / 2
                                                        - UIUtil.dip2px(
                                                                mActivity, 17)
                                                        - UIUtil.dip2px(
                                                                mActivity,
                                                                height[i] / 2),
                                                p1);
                                        // Top cap of the left blue bar.
                                        c.drawArc(
                                                new RectF(
                                                        (sfvWid / 2)
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        (i) * 10)
                                                                - 4.5f,
                                                        sfvHei
                                                                / 2
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        17)
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        height[i] / 2)
                                                                - 4.5f,
                                                        (sfvWid / 2)
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        (i) * 10)
                                                                + 4.5f,
                                                        sfvHei
                                                                / 2
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        17)
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        height[i] / 2)
                                                                + 4.5f), 180,
                                                180, true, p1);
                                        // Left lower half in blue.
                                        c.drawLine(
                                                (sfvWid / 2)
                                                        - UIUtil.dip2px(
                                                                mActivity,
                                                                (i) * 10),
                                                sfvHei
                                                        / 2
                                                        - UIUtil.dip2px(
                                                                mActivity, 17),
                                                sfvWid / 2
                                                        - UIUtil.dip2px(
                                                                mActivity,
                                                                (i) * 10),
                                                sfvHei
                                                        / 2
                                                        - UIUtil.dip2px(
                                                                mActivity, 17)
                                                        + UIUtil.dip2px(
                                                                mActivity,
                                                                height[i] / 2),
                                                p1);
                                        // Bottom cap of the left blue bar.
                                        c.drawArc(
                                                new RectF(
                                                        (sfvWid / 2)
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        (i) * 10)
                                                                - 4.5f,
                                                        sfvHei
                                                                / 2
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        17)
                                                                + UIUtil.dip2px(
                                                                        mActivity,
                                                                        height[i] / 2)
                                                                - 4.5f,
                                                        (sfvWid / 2)
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        (i) * 10)
                                                                + 4.5f,
                                                        sfvHei
                                                                / 2
                                                                - UIUtil.dip2px(
                                                                        mActivity,
                                                                        17)
                                                                + UIUtil.dip2px(
                                                                        mActivity,
                                                                        height[i] / 2)
                                                                + 4.5f), 0,
                                                180, true, p1);
                                    }
                                    // The right side, or the centre bar when i is 0, upper half in
                                    // blue.
                                    c.drawLine(
                                            (sfvWid / 2)
                                                    + UIUtil.dip2px(mActivity,
                                                            (i) * 10),
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17),
                                            sfvWid / 2
                                                    + UIUtil.dip2px(mActivity,
                                                            (i) * 10),
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17)
                                                    - UIUtil.dip2px(mActivity,
                                                            height[i] / 2), p1);
                                    // Top cap of the right blue bar.
                                    c.drawArc(
                                            new RectF(
                                                    (sfvWid / 2)
                                                            + UIUtil.dip2px(
                                                                    mActivity,
                                                                    (i) * 10)
                                                            - 4.5f,
                                                    sfvHei
                                                            / 2
                                                            - UIUtil.dip2px(
                                                                    mActivity,
                                                                    17)
                                                            - UIUtil.dip2px(
                                                                    mActivity,
                                                                    height[i] / 2)
                                                            - 4.5f,
                                                    (sfvWid / 2)
                                                            + UIUtil.dip2px(
                                                                    mActivity,
                                                                    (i) * 10)
                                                            + 4.5f,
                                                    sfvHei
                                                            / 2
                                                            - UIUtil.dip2px(
                                                                    mActivity,
                                                                    17)
                                                            - UIUtil.dip2px(
                                                                    mActivity,
                                                                    height[i] / 2)
                                                            + 4.5f), 180, 180,
                                            true, p1);
                                    // Right lower half in blue.
                                    c.drawLine(
                                            (sfvWid / 2)
                                                    + UIUtil.dip2px(mActivity,
                                                            (i) * 10),
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17),
                                            sfvWid / 2
                                                    + UIUtil.dip2px(mActivity,
                                                            (i) * 10),
                                            sfvHei
                                                    / 2
                                                    - UIUtil.dip2px(mActivity,
                                                            17)
                                                    + UIUtil.dip2px(mActivity,
                                                            height[i] / 2), p1);
                                    // Bottom cap of the right blue bar.
                                    c.drawArc(
                                            new RectF(
                                                    (sfvWid / 2)
                                                            + UIUtil.dip2px(
                                                                    mActivity,
                                                                    (i) * 10)
                                                            - 4.5f,
                                                    sfvHei
                                                            / 2
                                                            - UIUtil.dip2px(
                                                                    mActivity,
                                                                    17)
                                                            + UIUtil.dip2px(
                                                                    mActivity,
                                                                    height[i] / 2)
                                                            - 4.5f,
                                                    (sfvWid / 2)
                                                            + UIUtil.dip2px(
                                                                    mActivity,
                                                                    (i) * 10)
                                                            + 4.5f,
                                                    sfvHei
                                                            / 2
                                                            - UIUtil.dip2px(
                                                                    mActivity,
                                                                    17)
                                                            + UIUtil.dip2px(
                                                                    mActivity,
                                                                    height[i] / 2)
                                                            + 4.5f), 0, 180,
                                            true, p1);
                                }
                                break;
                            // States 0 to 3 show the same message with state + 1 green dots, so 0
                            // shows one dot and 3 shows all four.
                            case 0:
                                // The message starts 100 dp left of centre, with its baseline 35
                                // dp above the bottom.
                                c.drawText(
                                        MyApp.getApp().getResources()
                                                .getString(R.string.error_msg03),
                                        (sfvWid / 2)
                                                - UIUtil.dip2px(mActivity, 100),
                                        sfvHei - UIUtil.dip2px(mActivity, 35),
                                        txtPaint);
                                // Dots have a 13 px radius and sit 15 dp above the bottom. Their x
                                // offsets from centre are -60, -20, +20 and +60 in raw pixels, not
                                // dp.
                                c.drawCircle((sfvWid / 2) - 60, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                break;
                            case 1:
                                // Same message and position as in state 0.
                                c.drawText(
                                        MyApp.getApp().getResources()
                                                .getString(R.string.error_msg03),
                                        (sfvWid / 2)
                                                - UIUtil.dip2px(mActivity, 100),
                                        sfvHei - UIUtil.dip2px(mActivity, 35),
                                        txtPaint);
                                c.drawCircle((sfvWid / 2) - 60, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                // The second dot sits 40 px to the right of the first.
                                c.drawCircle((sfvWid / 2) - 20, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                break;
                            case 2:
                                // Same message and position again.
                                c.drawText(
                                        MyApp.getApp().getResources()
                                                .getString(R.string.error_msg03),
                                        (sfvWid / 2)
                                                - UIUtil.dip2px(mActivity, 100),
                                        sfvHei - UIUtil.dip2px(mActivity, 35),
                                        txtPaint);
                                c.drawCircle((sfvWid / 2) - 60, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                c.drawCircle((sfvWid / 2) - 20, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                // The third dot sits just right of centre.
                                c.drawCircle((sfvWid / 2) + 20, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                break;
                            case 3:
                                // The last progress step uses the same message.
                                c.drawText(
                                        MyApp.getApp().getResources()
                                                .getString(R.string.error_msg03),
                                        (sfvWid / 2)
                                                - UIUtil.dip2px(mActivity, 100),
                                        sfvHei - UIUtil.dip2px(mActivity, 35),
                                        txtPaint);
                                c.drawCircle((sfvWid / 2) - 60, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                c.drawCircle((sfvWid / 2) - 20, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                c.drawCircle((sfvWid / 2) + 20, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                // The fourth dot mirrors the first one about the centre.
                                c.drawCircle((sfvWid / 2) + 60, sfvHei
                                        - UIUtil.dip2px(mActivity, 15), 13,
                                        cPaint);
                                break;
                            // Reached after a stop release inside the strip. It shows the save
                            // label at the pressed stop label's position.
                            case 4:
                                c.drawText(
                                        MyApp.getApp().getResources()
                                                .getString(R.string.save),
                                        (sfvWid / 2)
                                                - UIUtil.dip2px(mActivity, 35),
                                        sfvHei - UIUtil.dip2px(mActivity, 20),
                                        dPaint);
                                break;
                            case 5:
                                // Dismisses the dialog from the paint thread. This is the only
                                // place in the class that closes the dialog.
                                waitDialog.dismiss();
                                // This sets the parameter, the loop condition. The current canvas
                                // is still posted and the thread sleeps once more before the loop
                                // exits.
                                isRunning = false;
                                // Moves to a value no case handles, so any later frame drawn for
                                // this object shows only the blank strip and does not dismiss
                                // again.
                                stateInt = 100000;
                                break;
                            // Unlisted states draw the strip with no content.
                            default:
                                break;
                            }
                        }
                    }

                    // Posts only a canvas that was actually locked. Posting is what puts this
                    // frame on screen.
                    if (c != null) {
                        holder.unlockCanvasAndPost(c);
                    }
                }
                // Pause between frames. An interruption raises InterruptedException, which the
                // catch below logs, and the loop carries on.
                Thread.sleep(5);// 睡眠时间为5ms
            } catch (Exception e) {
                // An exception thrown during a pass is logged and the loop moves to the next pass,
                // so errors do not end drawing.
                DebugLog.e(TAG, "", e);
            }
        }
    }
}
