package com.calvavik.client.business.task.template.record;

/**
 * Single-method callback; callers decide when dialogOnTouch fires.
 */
interface DialogOnTouchI {
	public void dialogOnTouch();
}
