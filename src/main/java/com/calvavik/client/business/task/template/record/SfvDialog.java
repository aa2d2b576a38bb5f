/*
 * Draws a recording volume meter onto a SurfaceView from a background thread. showDialog submits a
 * loop to a shared thread pool that redraws the surface every 500 ms. Each frame clears the
 * surface and draws a white frame and ten gray, capped bars mirrored around the centre. While
 * stateInt is -1, it then repaints the first QualizedVolumn bars in red. Callers set the level
 * through setData and the state through setData2, and the loop reads both fields each frame until
 * state 5 is seen or stopRecordUi clears isRunning.
 */
package com.calvavik.client.business.task.template.record;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.framework.ui.UIUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class SfvDialog {

	private Context mContext;
	private SurfaceView dlgSfv;

	private DialogOnTouchI dialogInterface;

	/**
	 * Frame size the drawing assumes, fixed at construction: the screen width from Environments
	 * and 130 dp in pixels. The bars centre on sfvWid / 2 and sfvHei / 2 - 17 dp.
	 */
	private int sfvWid;
	private int sfvHei;
	/**
	 * Number of bars lit red on each side, counting the centre bar. It indexes the ten-entry
	 * height table, so it belongs in 0 to 10.
	 */
	private int QualizedVolumn;
	/**
	 * Drawing state: -1 paints the lit bars, 5 stops the loop, and any other value shows only the
	 * gray bars.
	 */
	private int stateInt;
	private int distance = 15; //每条线之间的距离
	/**
	 * Volatile because stopRecordUi and showDialog write it on one thread while the pool thread's
	 * loop reads it.
	 */
	public volatile boolean isRunning;
	
	/**
	 * Shared by all instances. Each showDialog call submits one more drawing loop, and loops on
	 * one holder take turns through the synchronized block in canvas.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool();
	
	private Activity mActivity;
	private String TAG = "SfvThread";
	private boolean isBtnClicked = false;

	/**
	 * Sets isRunning so that a loop submitted straight through canvasRunnable starts running.
	 */
	SfvDialog(DialogOnTouchI mDialogInterface, Activity activity, Context context, SurfaceView mDlgSfv) {
		mContext = context;
		this.dialogInterface = mDialogInterface;
		this.mActivity = activity;
		sfvWid = Environments.getInstance().getScreenWidth();
		sfvHei =  UIUtil.dip2px(mContext, 130);
		this.dlgSfv = mDlgSfv;
		isRunning = true;
	}

	public void setData(int mQualizedVolumn) {
		QualizedVolumn = mQualizedVolumn;
	}
	
	public void setData2(int state) {
		stateInt = state;
	}

	protected void showDialog(final TextView timeText) { 
		
		// Places the surface above the window, so the translucent frames show over the views
		// beneath it.
		dlgSfv.setZOrderOnTop(true);
		final SurfaceHolder holder = dlgSfv.getHolder();
		
		// Resets the flag so the meter can be shown again after stopRecordUi or a state-5 stop.
		isRunning = true;
		//开启线程，不断刷新画面
		canvasRunnable(isRunning, holder);
	}
	
	/**
	 * The flag is passed by value, so later changes reach the running loop only through the field.
	 */
	public void canvasRunnable(final boolean isRunning, final SurfaceHolder holder) {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				canvas(isRunning, holder);
			}

		});
	}
	
	protected void stopRecordUi() {
		// Takes effect at the next loop check, so one more frame and up to 500 ms of sleep may
		// pass before the task ends.
		isRunning = false;

	}

	/**
	 * Runs on a pool thread. The loop checks both the parameter and the field, so it ends when
	 * the state-5 branch or stopRecordUi clears one. Exceptions are logged and the loop goes on.
	 */
	public void canvas(boolean isRunning, SurfaceHolder holder) {
		// The translucent format, together with the CLEAR fill below, keeps the area around the
		// bars see-through.
		holder.setFormat(PixelFormat.TRANSLUCENT);
		while (isRunning && this.isRunning) {
			try {
				// Locking on the holder keeps frames from two loops on the same surface from
				// interleaving. The sleep sits outside the block, so the lock is not held while
				// waiting.
				synchronized (holder) {
					// lockCanvas can return null while the surface is not ready. The frame is then
					// skipped, but the sleep still runs.
					Canvas c = holder.lockCanvas();
					if (c != null) {
						c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						Paint mPaint = new Paint();//new一个画笔
						mPaint.setColor(Color.WHITE);
						mPaint.setAntiAlias(true);
						mPaint.setTextSize(UIUtil.dip2px(mActivity, 14));

						Paint nPaint = new Paint();
						nPaint.setColor(Color.GRAY);
						nPaint.setAntiAlias(true);

						Paint mPaint1 = new Paint();
						mPaint1.setColor(Color.RED);
						mPaint1.setStrokeWidth(9);
						mPaint1.setAntiAlias(true);

						Paint nPaint1 = new Paint();
						nPaint1.setColor(Color.GRAY);
						nPaint1.setStrokeWidth(9);
						nPaint1.setAntiAlias(true);

						// Full bar heights in dp, by distance from the centre. Each bar reaches
						// half its value above and below the centre line using integer halving, so
						// 25 gives 12 dp each way.
						int[] height = new int[] { 25, 32, 40, 45, 50, 44, 38, 30, 36, 40 };//每条音量线的高度

						int lineCount = QualizedVolumn;
						/**画出圆角背景，边框*/
						c.drawArc(new RectF(0, 0, 0, 20), -200, -90, true, mPaint);
						c.drawArc(new RectF(sfvWid, 0, sfvWid, 20), 470, 90, true, mPaint);
						c.drawRect(new RectF(10, 0, 10, sfvHei-UIUtil.dip2px(mActivity, 50)), mPaint);
						c.drawRect(new RectF(0, 10, 10, sfvHei-UIUtil.dip2px(mActivity, 50)), mPaint); 
						c.drawRect(new RectF(sfvWid, 10, sfvWid, sfvHei-UIUtil.dip2px(mActivity, 50)), mPaint);  

						// Gray background: bar i sits distance * i dp left and right of the
						// centre, so bar 2 is 30 dp out. For i = 0 both sides land on the centre,
						// so that bar is drawn twice.
						for (int i = 0; i < 10; i++) {
							c.drawLine(sfvWid / 2 - UIUtil.dip2px(mActivity, (distance * i)), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17), sfvWid / 2 - UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)), nPaint1);

							// The half-disc caps have a radius of 4.5 px to match the 9 px stroke
							// width. A sweep of 180 starting at 180 degrees caps the top end, and
							// one starting at 0 degrees caps the bottom end.
							c.drawArc(new RectF(sfvWid / 2 - UIUtil.dip2px(mActivity, (distance * i)) - 4.5f, sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
									- UIUtil.dip2px(mActivity, (distance * i)) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
									- UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 180, 180, true, nPaint1);
							c.drawLine(sfvWid / 2 - UIUtil.dip2px(mActivity, (distance * i)), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17), sfvWid / 2 - UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)), nPaint1);
							c.drawArc(new RectF(sfvWid / 2 - UIUtil.dip2px(mActivity, (distance * i)) - 4.5f, sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
									- UIUtil.dip2px(mActivity, (distance * i)) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
									+ UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 0, 180, true, nPaint1);
							c.drawLine(sfvWid / 2 + UIUtil.dip2px(mActivity, (distance * i)), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17), sfvWid / 2 + UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)), nPaint1);
							c.drawArc(new RectF(sfvWid / 2 + UIUtil.dip2px(mActivity, (distance * i)) - 4.5f, sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
									+ UIUtil.dip2px(mActivity, (distance * i)) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
									- UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 180, 180, true, nPaint1);
							c.drawLine(sfvWid / 2 + UIUtil.dip2px(mActivity, (distance * i)), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17), sfvWid / 2 + UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)), nPaint1);
							c.drawArc(new RectF(sfvWid / 2 + UIUtil.dip2px(mActivity, (distance * i)) - 4.5f, sfvHei / 2
									- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
									+ UIUtil.dip2px(mActivity, (distance * i)) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
									+ UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 0, 180, true, nPaint1);

						}

						if (!isBtnClicked) {

							switch (stateInt) {

							// Clears both the local copy and the field, so the loop ends after
							// this gray-only frame is posted. It also moves stateInt off 5 so that
							// a later showDialog is not stopped again at once.
							case 5: // 停止
								isRunning = false;
								this.isRunning = false;
								stateInt = 100000;

								break;

							case -1:

								// Repaints the same shapes in red over the gray ones. Example:
								// lineCount 3 lights the centre bar plus bars 1 and 2 on each
								// side, five bars in all.
								for (int i = 0; i < lineCount; i++) {
									// Skipping the left copy at i = 0 leaves the centre bar drawn
									// once, by the right-side calls.
									if (i != 0) {
										c.drawLine(sfvWid / 2 - UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
												- UIUtil.dip2px(mActivity, 17), sfvWid / 2 - UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
												- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)), mPaint1);
										c.drawArc(new RectF(sfvWid / 2 - UIUtil.dip2px(mActivity, (distance * i)) - 4.5f, sfvHei / 2
												- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
												- UIUtil.dip2px(mActivity, (distance * i)) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
												- UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 180, 180, true, mPaint1);
										c.drawLine(sfvWid / 2 - UIUtil.dip2px(mActivity, (distance * i)), sfvHei / 2
												- UIUtil.dip2px(mActivity, 17), sfvWid / 2 - UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
												- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)), mPaint1);
										c.drawArc(new RectF(sfvWid / 2 - UIUtil.dip2px(mActivity, (distance * i)) - 4.5f, sfvHei / 2
												- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
												- UIUtil.dip2px(mActivity, (distance * i)) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
												+ UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 0, 180, true, mPaint1);
									}

									c.drawLine(sfvWid / 2 + UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
											- UIUtil.dip2px(mActivity, 17), sfvWid / 2 + UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
											- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)), mPaint1);
									c.drawArc(new RectF(sfvWid / 2 + UIUtil.dip2px(mActivity, (distance * i)) - 4.5f, sfvHei / 2
											- UIUtil.dip2px(mActivity, 17) - UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
											+ UIUtil.dip2px(mActivity, (distance * i)) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
											- UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 180, 180, true, mPaint1);
									c.drawLine(sfvWid / 2 + UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
											- UIUtil.dip2px(mActivity, 17), sfvWid / 2 + UIUtil.dip2px(mActivity, distance * i), sfvHei / 2
											- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)), mPaint1);
									c.drawArc(new RectF(sfvWid / 2 + UIUtil.dip2px(mActivity, distance * i) - 4.5f, sfvHei / 2
											- UIUtil.dip2px(mActivity, 17) + UIUtil.dip2px(mActivity, (height[i] / 2)) - 4.5f, sfvWid / 2
											+ UIUtil.dip2px(mActivity, distance * i) + 4.5f, sfvHei / 2 - UIUtil.dip2px(mActivity, 17)
											+ UIUtil.dip2px(mActivity, (height[i] / 2)) + 4.5f), 0, 180, true, mPaint1);
								}

								break;

							default:
								break;
							}

						}

					}
					if (c != null) {
						// Posting inside the synchronized block shows this frame before another
						// loop can lock the canvas.
						holder.unlockCanvasAndPost(c);//结束锁定画图，并提交改变。
					}

				}
				// Sets the 500 ms refresh rate, so the level and state are sampled only once per
				// frame.
				Thread.sleep(500);
			} catch (Exception e) {
				DebugLog.e(TAG, "", e);
			}
		}
	}

}
