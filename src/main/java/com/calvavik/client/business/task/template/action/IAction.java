package com.calvavik.client.business.task.template.action;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.framework.ui.fragment.BaseFragment;

import java.util.ArrayList;

/**
 * One action run from a template. T is the widget type, which is KV for PhoneRecordAction.
 */
public interface IAction<T> {

    void execute(UserInfo userInfo, TaskInfo taskInfo, TemplateInfo templateInfo,
                 ArrayList<T> widgets, BaseFragment fragment);

}
