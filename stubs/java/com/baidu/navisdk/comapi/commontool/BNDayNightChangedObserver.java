package com.baidu.navisdk.comapi.commontool;

import com.baidu.navisdk.comapi.base.BNSubject;

/**
 * Stand-in for the Baidu navi SDK's day/night observer (the SDK can't be had here).
 */
public interface BNDayNightChangedObserver {
	void update(BNSubject subject, int what, int arg, Object obj);
}
