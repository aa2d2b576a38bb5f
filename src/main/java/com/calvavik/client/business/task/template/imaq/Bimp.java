package com.calvavik.client.business.task.template.imaq;

import java.util.ArrayList;
import java.util.List;

/**
 * State the picture screens share: the paths chosen or taken for the current group (drr), the
 * show screen's current image list (current) and whether the album grid still has to return to
 * the show screen (act_bool).
 */
public final class Bimp {

	private Bimp() {
	}

	public static List<String> drr = new ArrayList<String>();

	public static List<Image> current = new ArrayList<Image>();

	public static boolean act_bool = true;
}
