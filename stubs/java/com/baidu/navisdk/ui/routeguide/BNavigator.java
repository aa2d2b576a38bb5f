package com.baidu.navisdk.ui.routeguide;

/**
 * Stand-in for the Baidu navi SDK's BNavigator (the SDK can't be had here): it guides no route and
 * keeps only the night-mode flag that the tree's BNavigator$4 sets through access$4300. It has no
 * anonymous class, since the tree's BNavigator$4 holds that binary name.
 */
public class BNavigator {
	private boolean nightMode;

	static void access$4300(BNavigator navigator, boolean nightMode) {
		navigator.nightMode = nightMode;
	}
}
