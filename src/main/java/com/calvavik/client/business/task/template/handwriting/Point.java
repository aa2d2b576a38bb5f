package com.calvavik.client.business.task.template.handwriting;

/**
 * One touch point of a stroke. Its string carries its own separator ("x,y;"), since a stroke's
 * points are joined with nothing between them.
 */
final class Point {

	private float x;
	private float y;

	public void setPathPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public String getPathPointStr() {
		return x + "," + y + ";";
	}
}
