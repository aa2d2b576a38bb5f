/*
 * An expandable side menu for the home screen. The constructor installs a MenuAdapter that builds
 * four top-level rows (back to home, all tasks, about, settings) and registers this view as both
 * the group and the child click listener. Group clicks dispatch on the group id, which is the
 * MenuItem id returned by getGroupId, not on the row position. Child clicks dispatch on child
 * position alone, whatever the group. The HomeFragment reference receives every click action and
 * is held only until the view detaches.
 */
package com.calvavik.client.business.home;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.setting.AboutFragment;
import com.calvavik.client.business.setting.SettingFragment1;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.toast.CustomToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽屉菜单MenuDrawer
 * 
 */
class HomeMenu extends ExpandableListView implements ExpandableListView.OnGroupClickListener,
		ExpandableListView.OnChildClickListener {

	private static final String TAG = HomeMenu.class.getSimpleName();

	/**
	 * Receives page, list and fragment requests from the click handlers; it is set in the
	 * constructor and cleared in onDetachedFromWindow.
	 */
	private HomeFragment homeFragment;

	public HomeMenu(Context context, HomeFragment homeFragment) {
		super(context);
		this.homeFragment = homeFragment;
		// Setting the adapter first means the groups exist before the listeners are attached. A
		// null group indicator removes the default expand arrow from each row.
		setAdapter(new MenuAdapter(context));
		setGroupIndicator(null);
		// A transparent cache color hint stops the list from painting a solid color while
		// scrolling, so the white background shows through.
		setCacheColorHint(Color.TRANSPARENT);
		setBackgroundResource(R.color.white);
		setOnGroupClickListener(this);
		setOnChildClickListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		homeFragment = null;
		// getChildCount counts only the rows currently attached, so only those rows have their
		// icon drawable released and their children removed.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			ViewGroup child = (ViewGroup) getChildAt(i);
			ImageView icon = (ImageView) child.findViewById(R.id.icon);
			icon.setImageDrawable(null);
			child.removeAllViews();
		}
	}

	/**
	 * Holds one group row: the id that onGroupClick switches on, the icon, the label, and optional
	 * child labels, where null means the group has no children.
	 */
	private static class MenuItem {
		private Drawable icon;
		private String text;
		private int id;
		private List<String> children;

		public MenuItem(int id, Drawable icon, String text) {
			this.id = id;
			this.icon = icon;
			this.text = text;
		}

		public MenuItem(int id, Drawable icon, String text,
						ArrayList<String> children) {
			this(id, icon, text);
			// The list is stored by reference, so later changes to the caller's list show up in
			// the menu.
			this.children = children;
		}

		public Drawable getIcon() {
			return icon;
		}

		public String getText() {
			return text;
		}

		public int getId() {
			return id;
		}

		public List<String> getChildren() {
			return children;
		}
	}

	private class MenuAdapter extends BaseExpandableListAdapter {

		/**
		 * These are group ids, not positions. For example, About sits at position 2 in menuItems
		 * but carries id 5, and that id selects its case in onGroupClick.
		 */
		private static final int ID_GROUP_BACK_TO_HOME = 0;
		private static final int ID_GROUP_ALL_TASK = 1;
		private static final int ID_GROUP_NEARBY_TASK = 2;
		private static final int ID_GROUP_REALTIME_TASK = 3;
		private static final int ID_GROUP_TASK_CLASSIFY = 4;
		private static final int ID_GROUP_ABOUT = 5;
		private static final int ID_GROUP_SETTING = 6;

		/**
		 * Matched against childPosition in onChildClick, so they depend on the order of a group's
		 * children list.
		 */
		private static final int CHILD_INDEX_TASK_BIAOZHU = 0;
		private static final int CHILD_INDEX_TASK_COLLECT = 1;
		private static final int CHILD_INDEX_TASK_IMAGE = 2;
		private static final int CHILD_INDEX_TASK_MY = 3;
		private static final int CHILD_INDEX_TASK_OTHER = 4;

		/**
		 * The insertion order in the constructor is the display order of the groups.
		 */
		private List<MenuItem> menuItems;

		public MenuAdapter(Context context) {
			Resources res = context.getResources();
			this.menuItems = new ArrayList<MenuItem>();
			menuItems.add(new MenuItem(ID_GROUP_BACK_TO_HOME, res
					.getDrawable(R.drawable.back_to_home), "返回主页"));
			menuItems.add(new MenuItem(ID_GROUP_ALL_TASK, res
					.getDrawable(R.drawable.ic_task), "所有任务"));
			menuItems.add(new MenuItem(ID_GROUP_ABOUT, res
					.getDrawable(R.drawable.ic_aboutus), "关于我们"));
			menuItems.add(new MenuItem(ID_GROUP_SETTING, res
					.getDrawable(R.drawable.ic_setting), "系统设置"));
		}

		@Override
		public int getGroupCount() {
			return menuItems.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group built without children reports 0, so the list has nothing to expand for it.
			List<String> children = menuItems.get(groupPosition).getChildren();
			return children == null ? 0 : children.size();
		}

		@Override
		public MenuItem getGroup(int groupPosition) {
			return menuItems.get(groupPosition);
		}

		@Override
		public String getChild(int groupPosition, int childPosition) {
			List<String> children = menuItems.get(groupPosition).getChildren();
			// Returns null instead of throwing when the group has no children list.
			return children == null ? null : children.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// The int id is widened to long here; onGroupClick casts it back to int to select its
			// switch case.
			return menuItems.get(groupPosition).getId();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are simply positions, which is consistent with hasStableIds returning
			// false.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call instead of reusing convertView, so each group
			// view carries its own icon reference, later released on detach.
			View group = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item, parent, false);
			MenuItem menuItem = getGroup(groupPosition);
			ImageView icon = (ImageView) group.findViewById(R.id.icon);
			icon.setImageDrawable(menuItem.getIcon());
			TextView text = (TextView) group.findViewById(R.id.text);
			text.setText(menuItem.getText());
			return group;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			TextView child = null;
			// A child TextView is built only when the group has children; otherwise null is
			// returned.
			int childrenCount = getChildrenCount(groupPosition);
			if (childrenCount > 0) {
				Context context = parent.getContext();
				// The 70dp left padding indents child labels past the group icon; 5dp is used
				// above and below.
				int paddingLeft = UIUtil.dip2px(context, 70);
				int paddingTB = UIUtil.dip2px(context, 5);
				child = new TextView(context);
				child.setTextSize(18);
				child.setTextColor(Color.WHITE);
				child.setPadding(paddingLeft, paddingTB, 0, paddingTB);
				child.setText(getChild(groupPosition, childPosition));
			}
			return child;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			/*
			 * Guard against an exception when the observer was not
			 * previously registered.
			 */
			try {
				super.unregisterDataSetObserver(observer);
			} catch (Exception e) {
				DebugLog.e(TAG, "unregisterDataSetObserver()", e);
			}
		}

	}

	/**
	 * Returning true consumes the click, so the list does not expand or collapse the group. Only
	 * the task-classify case returns false. An id with no matching case also returns true and does
	 * nothing.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		DebugLog.i(TAG, "onGroupClick()");
		boolean ret = true;
		switch ((int) id) {
			case MenuAdapter.ID_GROUP_BACK_TO_HOME:
				break;
			case MenuAdapter.ID_GROUP_ALL_TASK:
				// The page index is set to 1 before the task list is requested with arguments 0,
				// 0.
				homeFragment.setPageIndex(1);
				homeFragment.requestTaskList(0, 0);
				break;
			case MenuAdapter.ID_GROUP_NEARBY_TASK:
				// The nearby and realtime cases only show the setting_unopened string in a toast
				// for 1500.
				CustomToast.makeText(getContext(), R.string.setting_unopened, 1500).show();
				break;
			case MenuAdapter.ID_GROUP_REALTIME_TASK://最新任务
				CustomToast.makeText(getContext(), R.string.setting_unopened, 1500).show();
				break;
			case MenuAdapter.ID_GROUP_TASK_CLASSIFY://任务分类
				// let the list expand or collapse the group
				return false;
			case MenuAdapter.ID_GROUP_ABOUT:
				// Each click adds a new fragment instance through the home fragment.
				homeFragment.addFragment(new AboutFragment());
				break;
			case MenuAdapter.ID_GROUP_SETTING:
				homeFragment.addFragment(new SettingFragment1());
				break;
		}
		return ret;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		DebugLog.i(TAG, "onChildClick()");
		// Only the first two child positions issue requests, with a second argument of 1 or 2. The
		// other positions fall through without action, and the click is always consumed.
		switch (childPosition) {
			case MenuAdapter.CHILD_INDEX_TASK_BIAOZHU:
				homeFragment.requestTaskList(0, 1);
				break;
			case MenuAdapter.CHILD_INDEX_TASK_COLLECT:
				homeFragment.requestTaskList(0, 2);
				break;
			case MenuAdapter.CHILD_INDEX_TASK_IMAGE:
				break;
			case MenuAdapter.CHILD_INDEX_TASK_MY:
				break;
			case MenuAdapter.CHILD_INDEX_TASK_OTHER:
				break;
			default:
				break;
		}
		return true;
	}
}
