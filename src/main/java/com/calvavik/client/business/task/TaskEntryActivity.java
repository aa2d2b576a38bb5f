package com.calvavik.client.business.task;

import android.content.Intent;
import android.os.Bundle;

import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.task.template.handwriting.SignatureAgreementFragment;
import com.calvavik.client.business.task.template.imaq.message.CollectionPictureActivity;
import com.calvavik.client.business.task.template.thirdupload.OBDTUploadActivity;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadActivity;
import com.calvavik.client.framework.ui.fragment.BaseFragmentActivity;
import com.calvavik.client.framework.ui.fragment.FragmentMediator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes into the flow for the task's template and configuration. For templates 5, 6 and 8 and
 * for HTML5 tasks it starts another activity and finishes itself.
 */
public class TaskEntryActivity extends BaseFragmentActivity {

	private UserInfo  userInfo;
	private TaskInfo taskInfo;
	private int entryTag = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a "params" bundle, the state is restored from the saved instance state.
		Bundle bundle = getIntent().getBundleExtra("params");
		if (bundle == null) {
			userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
			taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
			entryTag = savedInstanceState.getInt("entryTag");
		} else {
			taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
			userInfo = (UserInfo) bundle.getSerializable("userInfo");
			// Falls back to the current user when the caller passed none.
			if(userInfo==null){
				userInfo = UserManager.getInstance().getUserInfo();
			}
			entryTag = bundle.getInt("entryTag");
		}
		taskEntry();
	}

	public void taskEntry () {
		String config = taskInfo.getRecordConfigure();
		JSONObject configurationJsonObject = null;
		Bundle params = new Bundle();
		params.putSerializable("userInfo", userInfo);
		params.putSerializable("taskInfo", taskInfo);
		FragmentMediator fragmentMediator = getFragmentMediator();
		
		// This path marks a signature that has already been uploaded. Its absence is what triggers
		// the agreement screen.
		String taskDir = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
		String fileName = TaskManagerToZkt.getInstance().getFileName(userInfo,
				taskInfo, "" + taskInfo.getSeriesNumber());
		File fileHnd = new File(taskDir + "/" + fileName + ".hnd.enc.uploaded");
		
		
		try {
			// The agreement is shown only when "isSignature" is true and entryTag is 1.
			configurationJsonObject = config == null ? null : new JSONObject(config);
			// show the signature agreement first if the signature has not been uploaded yet
			if(configurationJsonObject != null && configurationJsonObject.optBoolean("isSignature") && 
					(entryTag == 1) && 
					(!fileHnd.exists())){
				SignatureAgreementFragment hand = new SignatureAgreementFragment();
				hand.setArguments(params);
				fragmentMediator.addFragment(TaskEntryActivity.this, hand);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// Templates 6, 5 and 8 close this activity after handing off. All others stay open to host
		// a fragment, or close after launching the HTML5 flow.
		if( taskInfo.getTemplate()==TaskType.UPLOADFILE ){
			Intent intent  = new Intent( this , ThirdUploadActivity.class);
			intent.putExtra("params", params);
			this.startActivity(intent);
			this.finish();
		} else  if( taskInfo.getTemplate()==TaskType.OBD ){
			Intent intent  = new Intent( this , OBDTUploadActivity.class);
			intent.putExtra("params", params);
			this.startActivity(intent);
			this.finish();
		} else if( taskInfo.getTemplate()==TaskType.MESSAGE_PICTURE ) { //图片采集流程
			Intent intent = new Intent(this,CollectionPictureActivity.class);
			intent.putExtra("params", params);
			this.startActivity(intent);
			this.finish();
		} else  {
			try {
				if( config == null || "".equals(config)) {
					TaskFormFragment upload = new TaskFormFragment();
					upload.setArguments(params);
					fragmentMediator.addFragment(TaskEntryActivity.this, upload);
				}
					
				// When isHtml5 is true, Html5TaskActivity opens with taskType 1 and this activity
				// finishes. Otherwise the form fragment is added.
				if (configurationJsonObject.has("isHtml5")) {
					boolean isHTML5 = configurationJsonObject.getBoolean("isHtml5");
					if (isHTML5) {
						params.putInt("taskType", 1);
						Intent intent = new Intent(this, Html5TaskActivity.class);
						intent.putExtra("params", params);
						this.startActivity(intent);
						this.finish();
					} else {
						TaskFormFragment upload = new TaskFormFragment();
						upload.setArguments(params);
						fragmentMediator.addFragment(TaskEntryActivity.this, upload);
					}
				} else {
					TaskFormFragment upload = new TaskFormFragment();
					upload.setArguments(params);
					fragmentMediator.addFragment(TaskEntryActivity.this, upload);
				}
			}  catch (Exception e) { 
			}
		}
	}
}
