/*
 * Custom view that records finger strokes for handwriting capture. Each stroke is stored twice, as
 * a Path for onDraw and as a list of Points for export, in two lists kept index for index. undo
 * removes the last entry from both lists and clear empties them. getAllPathPointList hands out the
 * live point list, which the fragment reads when it checks and saves a drawing.
 */
package com.calvavik.client.business.task.template.handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.calvavik.client.base.DebugLog;

import java.util.ArrayList;

class HandWriteView extends View{
	private static final String TAG = HandWriteView.class.getSimpleName();
	private Paint paint;
	private static final int BACKGROUND_COLOR = Color.WHITE;// 背景色
	private static final int BRUSH_COLOR = Color.BLACK;// 画笔颜色
	private Path path;
	private float cur_x, cur_y;
	/**
	 * 每一笔点的坐标
	 */
	private ArrayList<Point> mPathPointList;
	/**
	 * 所有笔的点坐标集合
	 */
	private ArrayList<ArrayList<Point>> mAllPathPointList = new ArrayList<ArrayList<Point>>();
	/**
	 * Parallel to mAllPathPointList: entry i is the drawn form of stroke i, which lets undo remove
	 * the same index from both lists.
	 */
	private ArrayList<Path> mPathList= new ArrayList<Path>();
	
	public HandWriteView(Context context) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);// 抗锯齿
		paint.setDither(true);// 防抖动
		paint.setStrokeWidth(6);// 设置笔的粗细
		paint.setStrokeJoin(Paint.Join.ROUND); // 圆润
		paint.setStrokeCap(Paint.Cap.ROUND);// 圆形笔头
		paint.setStyle(Paint.Style.STROKE);// 空心
		paint.setColor(BRUSH_COLOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DebugLog.d(TAG, "onDraw()");
		canvas.drawColor(BACKGROUND_COLOR);
		for(int i=0; i < mPathList.size(); i++){
			canvas.drawPath(mPathList.get(i), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		DebugLog.d(TAG, "onTouchEvent()");
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		// A new stroke starts both lists and draws a tiny curve to (x+1, y+1), so a single tap
		// still leaves a visible dot.
		case MotionEvent.ACTION_DOWN:
			cur_x = x;
			cur_y = y;
			Point p = new Point();
			p.setPathPoint(x, y);
			mPathPointList = new ArrayList<Point>();
			mPathPointList.add(p);
			mAllPathPointList.add(mPathPointList);
			path = new Path();
			path.moveTo(cur_x, cur_y);
			path.quadTo(cur_x, cur_y, x+1, y+1);
			mPathList.add(path);
			break;
		case MotionEvent.ACTION_MOVE:
			// The previous point is the control point and the new point is the end point, which
			// smooths the line between touch samples.
			path.quadTo(cur_x, cur_y, x, y);
			cur_x = x;
			cur_y = y;
			Point p1= new Point();
			p1.setPathPoint(x, y);
			mPathPointList.add(p1);
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
		invalidate();
		// Returning true keeps the move events of the gesture coming to this view after the
		// touch-down.
		return true;
	}
	
	/**
	 * 撤销
	 */
	public void undo(){
		int size = mPathList.size(); 
		if(size > 0){
			int lastIndex = size-1;
			mPathList.remove(lastIndex);
			mAllPathPointList.remove(lastIndex);
			invalidate();
		}
	}
	
	/**
	 * 清除画布
	 */
	public void clear(){
		if(mPathList != null)
			mPathList.clear();
		if(mAllPathPointList != null)
			mAllPathPointList.clear();
		if (mPathPointList != null)
			mPathPointList.clear();
		invalidate();
	}
	
	/**
	 * Returns the field itself rather than a copy, so a later clear or undo changes what the
	 * caller is holding.
	 */
	public ArrayList<ArrayList<Point>> getAllPathPointList(){
		return mAllPathPointList;
	}
	
}
