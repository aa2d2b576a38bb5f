/*
 * Holds the bundle keys and display strings shared by this package's screens. The four resource
 * strings are read through MyApp when the class is first initialized, so the app object must
 * already exist then, and they keep those values for as long as the class stays loaded.
 */
package com.calvavik.client.business.task.template.imaq;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;

final class ConstFactory {
	
	private ConstFactory() {}
	
	public static final String KEY_USER_INFO = "userInfo";
	public static final String KEY_TASK_INFO = "taskInfo";
	public static final String KEY_GROUP = "group";
	public static final String KEY_INIT_INDEX = "initIndex";
	
	/**
	 * Page label with two numbered placeholders, for example "3 / 10" once filled.
	 */
	public static final String STR_PAGE = "{0} / {1}";

	public static final String STR_ADD_GROUP_INFO = MyApp.getApp().getResources().getString(R.string.image_str_add_group_info);
	
	public static final String STR_UPLOAD_ALL = MyApp.getApp().getResources().getString(R.string.image_str_upload_all);

	public static final String STR_ADD_GROUP = MyApp.getApp().getResources().getString(R.string.image_str_add_group);
	
	public static final String STR_UPLOAD_CURRENT_GROUP = MyApp.getApp().getResources().getString(R.string.image_str_upload_current_group);

}
