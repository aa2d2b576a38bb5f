/*
 * Base fragment for a task template screen. It takes user, task and template info from its
 * arguments or from saved state, then reads the template JSON for a title and an "actions" array.
 * Each action becomes a button in a two-column table placed below a given view id. A click passes
 * the button's ActionInfo to checkAction and then to doAction; both are hooks for subclasses.
 * getAction turns the class name in an ActionInfo into an action instance.
 */
package com.calvavik.client.business.task.template;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.calvavik.client.R;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.action.ActionInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.ui.UIUtil;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.util.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayTemplate extends BaseFragment implements View.OnClickListener {

	/**
	 * These keys serve both as fragment argument keys and as saved-state keys, so the puts in
	 * onSaveInstanceState and the gets in onCreate must stay in step.
	 */
	public static final String KEY_USER_INFO = "userInfo";

	public static final String KEY_TASK_INFO = "taskInfo";

	public static final String KEY_TEMPLATE_INFO = "templateInfo";

	private UserInfo userInfo;

	private TaskInfo taskInfo;

	private TemplateInfo templateInfo;

	private static final String TAG = DisplayTemplate.class.getSimpleName();

	@Override
	protected boolean needAnimation() {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_USER_INFO, userInfo);
		outState.putSerializable(KEY_TASK_INFO, taskInfo);
		// Template info is stored as a Parcelable, while user and task info are Serializable; the
		// matching getters in onCreate must use the same kinds.
		outState.putParcelable(KEY_TEMPLATE_INFO, templateInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// A fragment created without arguments depends on savedInstanceState, which must be
		// non-null here for these reads to succeed.
		if (bundle == null) {
			userInfo = (UserInfo) savedInstanceState
					.getSerializable(KEY_USER_INFO);
			taskInfo = (TaskInfo) savedInstanceState
					.getSerializable(KEY_TASK_INFO);
			templateInfo = (TemplateInfo) savedInstanceState
					.getParcelable(KEY_TEMPLATE_INFO);
		} else {
			userInfo = (UserInfo) bundle.getSerializable(KEY_USER_INFO);
			taskInfo = (TaskInfo) bundle.getSerializable(KEY_TASK_INFO);
			templateInfo = (TemplateInfo) bundle.getParcelable(KEY_TEMPLATE_INFO);
		}
	}

	/**
	 * If the template JSON cannot be parsed or has no "title", the error is logged and the title
	 * text is left unchanged.
	 */
	protected final void setTitle(TemplateInfo templateInfo) {
		try {
			String json = templateInfo.getJson();
			JSONObject jsonObject = new JSONObject(json);
			String title = jsonObject.getString("title");
			DebugLog.d(TAG, "title = " + title);
			setTitleText(title);
		} catch (Exception e) {
			DebugLog.e(TAG, "onViewCreated()", e);
		}
	}

	/**
	 * Parses the template's "actions" array into ActionInfo objects, then lays them out as buttons
	 * in a table below the view with id belowId inside parent.
	 */
	protected final void addActionButtons(ViewGroup parent, int belowId,
			TemplateInfo templateInfo) {
		List<ActionInfo> actionInfos = new ArrayList<ActionInfo>();
		try {
			JSONObject jsonObject = new JSONObject(templateInfo.getJson());
			JSONArray jsonArray = jsonObject.getJSONArray("actions");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject actionObject = jsonArray.getJSONObject(i);
				ActionInfo actionInfo = new ActionInfo();
				if (actionObject.has("class")) {
					try {
						actionInfo.setClazz(actionObject.getString("class"));
					} catch (Exception e) {
						DebugLog.e(TAG, "addActionButtons()", e);
					}
				}
				if (actionObject.has("execTemplateId")) {
					try {
						actionInfo.setExecTemplateId(actionObject
								.getString("execTemplateId"));
					} catch (Exception e) {
						DebugLog.e(TAG, "addActionButtons()", e);
					}
				}

				List<String> checkWidgets = new ArrayList<String>();
				if (actionObject.has("checkWidgets")) {
					try {
						String checkWidgetsStr = actionObject
								.getString("checkWidgets");
						// checkWidgets is a pipe-separated list; for example "a| b ||c" splits
						// into "a", " b ", "" and "c", and after trimming and dropping blanks it
						// gives a, b and c.
						String ids[] = checkWidgetsStr.split("\\|");
						if (ids != null && ids.length > 0) {
							for (int j = 0; j < ids.length; j++) {
								String id = ids[j].trim();
								if (!TextUtils.isEmpty(id)) {
									checkWidgets.add(id);
								}
							}
						}
					} catch (Exception e) {
						DebugLog.e(TAG, "addActionButtons()", e);
					}
				}
				actionInfo.setCheckWidgets(checkWidgets);

				// "text" is required: getString throws if it is missing, and the outer catch then
				// ends parsing, keeping only the actions added before this entry.
				actionInfo.setText(actionObject.getString("text"));
				actionInfos.add(actionInfo);
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "addActionButtons()", e);
		}

		int size = actionInfos.size();
		if (size > 0) {
			Context context = parent.getContext();
			TableLayout actionTable = new TableLayout(context);
			// The second column is stretchable, so it takes up the spare width of the table.
			actionTable.setColumnStretchable(1, true);
			LayoutParams layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.addRule(RelativeLayout.BELOW, belowId);
			int width = UIUtil.dip2px(context, 20);
			layoutParams.leftMargin = width;
			layoutParams.rightMargin = width;
			layoutParams.topMargin = UIUtil.dip2px(context, 25);
			parent.addView(actionTable, layoutParams);

			int columnNum = 2;
			// For example, 3 actions give 3/2+1 = 2 rows, holding buttons 0 and 1, then button 2;
			// for an even count, the last row gets no buttons because of the index check below.
			int rowNum = size / columnNum + 1;
			for (int i = 0; i < rowNum; i++) {
				TableRow row = new TableRow(context);
				actionTable.addView(row);
				for (int j = 0; j < columnNum; j++) {
					int index = i * columnNum + j;
					if (index < size) {
						LinearLayout layout = new LinearLayout(context);
						// This padding is in raw pixels, unlike the margins above, which are
						// converted from dip.
						layout.setPadding(30, 30, 30, 30);
						layout.setGravity(Gravity.CENTER);
						row.addView(layout);
						Button button = createActionButton(context,
								actionInfos.get(index));
						layout.addView(button);
					}
				}
			}
		}
	}

	private Button createActionButton(Context context, ActionInfo actionInfo) {
		Button button = new Button(context);
		button.setText(actionInfo.getText());
		// The ActionInfo is stored as the tag so that onClick can recover which action was
		// pressed.
		button.setTag(actionInfo);
		button.setTextSize(17);
		button.setTextColor(Color.WHITE);
		button.setBackgroundResource(R.drawable.state_list_rounded_rectangle);
		button.setOnClickListener(this);
		return button;
	}

	@Override
	public final void onClick(View view) {
		ActionInfo actionInfo = (ActionInfo) view.getTag();
		DebugLog.d(TAG, "actionInfo = " + actionInfo);
		if (checkAction(actionInfo)) {
			doAction(actionInfo);
		}
	}

	/**
	 * The default accepts every action; subclasses override this to stop doAction from running.
	 */
	protected boolean checkAction(ActionInfo actionInfo) {
		return true;
	}

	/**
	 * The default does nothing; FormTemplate overrides this to validate its widgets and execute
	 * the action.
	 */
	protected void doAction(ActionInfo actionInfo) {

	}

	/**
	 * Action class names given under com.calvavik.client.business.task are loaded from the
	 * ...task.template package instead. The cast is unchecked, so T must match what the action
	 * expects.
	 */
	@SuppressWarnings("unchecked")
	protected final <T> IAction<T> getAction(ActionInfo actionInfo) {
		// For example, a class name of com.calvavik.client.business.task.Foo is instantiated as
		// com.calvavik.client.business.task.template.Foo.
		return (IAction<T>) Helper.newInstance(actionInfo
				.getClazz().replace("com.calvavik.client.business.task",
						"com.calvavik.client.business.task.template"));
	}

	protected final TemplateInfo getTemplateInfo() {
		return templateInfo;
	}

	protected final UserInfo getUserInfo() {
		return userInfo;
	}

	public final TaskInfo getTaskInfo() {
		return taskInfo;
	}

}
