package com.calvavik.client.business.task.template.callrecorder;

import com.calvavik.client.MyApp;
import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.Environments;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.TemplateInfo;
import com.calvavik.client.business.task.template.action.IAction;
import com.calvavik.client.framework.data.KV;
import com.calvavik.client.framework.phone.PhoneManager;
import com.calvavik.client.framework.ui.fragment.BaseFragment;
import com.calvavik.client.framework.ui.toast.CustomToast;
import com.calvavik.client.framework.util.FileUtils;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Saves the filled-in widgets and the phone recording registration, then closes the activity.
 */
public final class PhoneRecordAction implements IAction<KV> {

    private final static String TAG = PhoneRecordAction.class.getSimpleName();

    @Override
    public void execute(
            UserInfo userInfo,
            TaskInfo taskInfo,
            TemplateInfo templateInfo,
            ArrayList<KV> widgets,
            BaseFragment fragment
    ) {
    	String lastTaskPath = UserManager.getUserDir(userInfo) + "/lastTask.txt";
    	String dir = TaskManagerToZkt.getTaskDir(userInfo, taskInfo);
      	 File file = new File(TaskManagerToZkt.getTaskDir2(userInfo, taskInfo), "info.txt");
      	 // Widget values go to info.txt in the four-digit series folder, where the recordings'
      	 // metadata and the upload read them. PhoneRecordHandler opens PhoneRecordFragment only
      	 // once this file exists.
      	 IOUtil.writeFile(file, KV.toJson(widgets).toString(), false);
      	 
        File dir2 = 
        		new File(Environments.getInstance().getMyDir(), "tmp/audio/telephone/");
        dir2.mkdirs();
        String prefix = PhoneRecordHandler.makePrefix(userInfo, taskInfo);
        
        // register.dat holds the task dir and the file name prefix. If put fails, the error is
        // only logged and the file is still written.
        JSONObject obj = new JSONObject();
        try {
			obj.put("taskDir", dir);
			obj.put("prefix", prefix);
		} catch (Exception e) {
			 DebugLog.d(TAG, "execute()", e);
		}
        IOUtil.writeFile(new File(dir2, "register.dat"), obj.toString(), false);	
        
      	 // lastTask.txt is written by PhoneRecordHandler.handle, so listening starts only for a
      	 // task opened through it.
      	 if(new File(lastTaskPath).exists()){
       	 PhoneManager.getInstance().init(MyApp.getApp());
       	 FileUtils.writeLogFileSdcardUser("进入任务，注册电话监听", userInfo);
         CustomToast.makeText(fragment.getActivity(), "您已经注册成功，开始监听电话了", 3000)
               .show();
      	 }

        // The activity closes whether or not listening started.
        fragment.getActivity().finish();
    }
}
