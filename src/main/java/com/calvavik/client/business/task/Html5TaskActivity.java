/*
 * Shows one task's web page in a WebView and links that page to the native app. onCreate gets the
 * user and task from the launching intent's "params" bundle, or from the state saved by
 * onSaveInstanceState when that bundle is absent. It writes the task object to disk, registers a
 * JavaScript bridge, adds a thin progress bar and loads either the step page or the requirement
 * page. A page asks for an image through the openFileChooser overloads, which store its callback
 * and open a content picker. onActivityResult then copies the picked content into a jpg file and
 * passes the URI back to the page. Links load only when their host matches the loaded page, and
 * the back key walks the WebView history before it closes the activity.
 */
package com.calvavik.client.business.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvavik.client.MyApp;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.framework.util.ClickChecker;
import com.calvavik.client.framework.util.IOUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * html5类型的任务activity
 */
public final class Html5TaskActivity extends Activity  {
	private WebView web;
	/**
	 * Replaced in onCreate by the task's step or requirement address, without the time query.
	 * MyWebViewClient compares link hosts against this field's host.
	 */
	private String urlAddress = "http://files.taskhub.example/templates/app_pics/info.html";
	private UserInfo userInfo;
	private TaskInfo taskInfo;
	/**
	 * A value of 1 selects the step page and any other value selects the requirement page. It is
	 * saved and restored under "taskType".
	 */
	private int type = 1;
	private ProgressBar progressbar;

	/**
	 * Static, so every instance in the process shares it. onActivityResult builds a path only
	 * while it is null or empty, and reuses any value already set.
	 */
	public static String imageFilePath="";
	private TextView mTitleText;
	private ImageView mBackBtn;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads when the intent carries no "params"
		// bundle.
		outState.putSerializable("userInfo", userInfo);
		outState.putSerializable("taskInfo", taskInfo);
		outState.putInt("taskType", type);
	}
	/**
	 * Holds the page's pending file-chooser callback. It is cleared once a value is delivered, so
	 * each callback gets exactly one answer.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Static counter that names copied images "image1.jpg", "image2.jpg" and so on. The numbering
	 * continues across activity instances within one process.
	 */
	private static int count = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The copy runs for any result that carries an intent, whatever its request code. With
		// count at 3 and no preset path, the file is "<task image temp dir>/image3.jpg".
		if(intent != null){
			String id = "image"+count;
			String fileName = "/"+id+".jpg";
			if(imageFilePath == null || "".equals(imageFilePath)){
				imageFilePath = TaskManagerToZkt.getTaskImageTempDir(userInfo,taskInfo)+fileName;
			}
			File tempFile = new File(imageFilePath);
			InputStream is=null;

			try {
				// Opens the returned content URI through the application's content resolver, and
				// IOUtil.writeFile copies the stream into tempFile.
				is=MyApp.getApp().getContentResolver().openInputStream(intent.getData());
				IOUtil.writeFile(is,tempFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			// If openInputStream threw, is stays null, which is why close is guarded.
			try {
				if (is!=null)
					is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			count++;
		}
		if (requestCode == FILECHOOSER_RESULTCODE) {
			// A result that no page callback is waiting for is dropped here, after any copy above.
			if (null == mUploadMessage)
				return;
			// When the picker is cancelled or returns nothing, the page gets null so it learns no
			// file was chosen.
			Uri result = intent == null || resultCode != RESULT_OK ? null
					: intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html5_activity_web);

		// On a fresh launch the user comes from the UserManager singleton, not from the bundle.
		Bundle bundle = getIntent().getBundleExtra("params");
		if (bundle == null) {
			userInfo = (UserInfo) savedInstanceState.getSerializable("userInfo");
			taskInfo = (TaskInfo) savedInstanceState.getSerializable("taskInfo");
			type = savedInstanceState.getInt("taskType");
		} else {
			userInfo = UserManager.getInstance().getUserInfo();
			taskInfo = (TaskInfo) bundle.getSerializable("taskInfo");
			type = bundle.getInt("taskType");
		}
		// The task is saved as ".taskInfo" under both task directories, and only when both the
		// user and the task are known.
		if (taskInfo != null && userInfo!=null) {
			String path = TaskManagerToZkt.getTaskDir(userInfo, taskInfo)+"/.taskInfo";
			String path2 = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo)+"/.taskInfo";
			MyApp.getApp().getSetting().saveObject(path, taskInfo);
            MyApp.getApp().getSetting().saveObject(path2, taskInfo);
		}
		web = (WebView) findViewById(R.id.webView1);
		initView();

		TaskFormPostData taskData = new TaskFormPostData(MyApp.getApp(), web,
				taskInfo, userInfo, this);
		// Exposes TaskFormPostData to page scripts under the name "zkt". It is registered before
		// loadUrl so the first page can reach it.
		web.addJavascriptInterface(taskData, "zkt");
		// A 10-pixel, full-width bar placed at (0,0) as a child of the WebView, so it sits over
		// the top of the page.
		progressbar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		Drawable draw=getResources().getDrawable(R.drawable.progress_style);
        progressbar.setProgressDrawable(draw);
        AbsoluteLayout.LayoutParams layout = new AbsoluteLayout.LayoutParams(
        		AbsoluteLayout.LayoutParams.MATCH_PARENT, 10, 0, 0);   
        progressbar.setLayoutParams(layout);
        web.addView(progressbar);
		web.getSettings().setJavaScriptEnabled(true);
		// The current time is added as a "time" query parameter, which gives each load a distinct
		// URL.
		long time = System.currentTimeMillis();
		// type 1 opens the step page, anything else the requirement page
		if (type == 1) {
			urlAddress = taskInfo.getStep();
		} else {
			urlAddress = taskInfo.getTaskRequirement();
		}
			web.loadUrl(urlAddress + "?time=" + time);
			web.setWebViewClient(new MyWebViewClient());
			web.setWebChromeClient(new WebChromeClient() {
				
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// At 100 the bar hides, and the next load's first progress event makes it
					// visible again.
					if (newProgress == 100) {
		                progressbar.setVisibility(View.GONE);
		            } else {
		                if (progressbar.getVisibility() == View.GONE)
		                	progressbar.setVisibility(View.VISIBLE);
		                progressbar.setProgress(newProgress);
		            }
					super.onProgressChanged(view, newProgress);
				}
				public void openFileChooser(ValueCallback<Uri> uploadMsg,
						String acceptType, String capture) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					Html5TaskActivity.this.startActivityForResult(
							Intent.createChooser(i, "完成操作需要使用"),
							FILECHOOSER_RESULTCODE);
		
				}
		
				public void openFileChooser(ValueCallback<Uri> uploadMsg,
						String acceptType) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					Html5TaskActivity.this.startActivityForResult(
							Intent.createChooser(i, "完成操作需要使用"),
							FILECHOOSER_RESULTCODE);
				}
		
				public void openFileChooser(ValueCallback<Uri> uploadMsg) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setType("image/*");
					Html5TaskActivity.this.startActivityForResult(
							Intent.createChooser(i, "完成操作需要使用"),
							FILECHOOSER_RESULTCODE);
				}
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// A title of 10 or more characters is cut to its first 9 plus "……". For
					// example, a 12-character title shows 9 characters and the ellipsis.
					if (title.length() >= 10) {
						title = title.substring(0,9);
						title = title+"……";
					}
					mTitleText.setText(title);
				}
			});
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
			web.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Returning true in every case means the WebView never navigates by itself. Links whose host
	 * is missing or different from urlAddress's host are ignored, and same-host links are loaded
	 * explicitly.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String host = Uri.parse(url).getHost();
			if (host != null && host.equals(Uri.parse(urlAddress).getHost())) {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	void initView(){
		mTitleText = (TextView) findViewById(R.id.html5_task_title);
		mBackBtn = (ImageView) findViewById(R.id.html5_task_back);
		mBackBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mBackBtn.setBackgroundResource(R.color.btn_red);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			// One ClickChecker per listener, so rapid repeated taps are ignored before finish
			// runs.
			ClickChecker clickChecker = new ClickChecker();
			@Override
			public void onClick(View v) {
				if (clickChecker.isClickTooMuch()) return;
				finish();
			}
		});
	}
}
