/*
 * Shows live vehicle readings from an OBD gateway service and logs them to a daily CSV file for
 * the current task. Tapping start binds either the Bluetooth gateway service or a mock one. Once
 * connected, a handler loop keeps queuing the enabled commands whenever the service queue is
 * empty, and each finished job comes back through stateUpdate, which parses the values into the
 * shared cmdResults row. A 500 ms timer turns speed over time into distance, posts it to the
 * screen through the handler, and appends the row to the CSV while the car is moving. Location
 * fixes fill the position slots of the same row, and the day's distance is kept in private
 * preferences between sessions.
 */
package com.calvavik.client.obd.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calvavik.client.R;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.business.task.TaskManagerToZkt;
import com.calvavik.client.business.task.template.thirdupload.ThirdUploadActivity;
import com.calvavik.client.obd.config.ObdConfig;
import com.calvavik.client.obd.io.AbstractGatewayService;
import com.calvavik.client.obd.io.CSVWriterUtils;
import com.calvavik.client.obd.io.MockObdGatewayService;
import com.calvavik.client.obd.io.ObdCommandJob;
import com.calvavik.client.obd.io.ObdGatewayService;
import com.calvavik.client.obd.io.ObdProgressListener;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.enums.AvailableCommandNames;
import com.google.inject.Inject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * The activity instance is the lock for distance tracking: the timer task and updateDistance both
 * synchronize on it, so lastchange and lasttime are updated together.
 */
@SuppressLint("SimpleDateFormat")
public class ObdActivity extends RoboActivity implements ObdProgressListener {
	private static final String TAG = "TAG";
	static {
		// Runs once when the class loads, before any instance is injected.
		RoboGuice.setUseAnnotationDatabases(false);
	}

	private static final int NO_BLUETOOTH_ID = 0;
	private static final int BLUETOOTH_DISABLED = 1;
	private static final int NO_ORIENTATION_SENSOR = 8;
	private static final int NO_GPS_SUPPORT = 9;
	/**
	 * Request code sent with the enable-Bluetooth intent and matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1234 ;
	private static final int SAVE_TRIP_NOT_AVAILABLE = 11;
	@InjectView(R.id.obd_distance_show)
	private TextView tvDistance;//里程
	@InjectView(R.id.obd_speed_show)
	private TextView tvSpeed;//速度
	@InjectView(R.id.obd_fuelconsumption_show)
	private TextView tvFuel;//油耗
	@InjectView(R.id.obd_time_show)
	private TextView tvTime;//时间
	@InjectView(R.id.obd_connection)
	private TextView tvState;//连接
	@InjectView(R.id.obd_main_start)
	private TextView tvStart;//开始
	@Inject
	private SharedPreferences prefs;
	
	private boolean isServiceBound;//service绑定
	private AbstractGatewayService service;
	private float distance;
	private Timer mTimer;
	private TaskInfo taskInfo;
	private UserInfo userInfo;
	private SimpleDateFormat dateFormat;
	private boolean isStarted;//开始标识
	private int speed=1;
	private double maf=1;
	private boolean timering=false;
	private double ratio=1;
	private float lastchange;
	private long lasttime;
	private long lasttile;
	private boolean isConnecting;
	/**
	 * One CSV row, filled slot by slot: 0 speed, 1 fuel figure, 2 timestamp, 3 to 5 latitude,
	 * longitude and altitude, 6 engine runtime, 7 coolant, 8 intake temperature, 9 air flow, and
	 * 10 to 26 the other commands in handleResult; slots never filled stay null.
	 */
	private String[] cmdResults=new String[30];
	private DecimalFormat format;
	private String fuelco;
	/**
	 * Static, so the 500 ms debounce window is shared by every instance of this activity.
	 */
	private static long lastClickTime;
	
	/**
	 * Whether Bluetooth was already on when the activity was created; onDestroy turns the adapter
	 * off only when this is false.
	 */
	private static boolean bluetoothDefaultIsEnable = false;
	
	/**
	 * Maps a command's display name to its enum constant name, for example a name matching SPEED's
	 * value becomes "SPEED"; if nothing matches, the text is returned unchanged.
	 */
	public static String LookUpCommand(String txt) {
	    for (AvailableCommandNames item : AvailableCommandNames.values()) {
	        if (item.getValue().equals(txt)) return item.name();
	    }
	    return txt;
	  }
	
	/**
	 * Created with the activity, so handleMessage runs on that thread; the timer thread sends
	 * distance strings here instead of touching the view itself.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			tvDistance.setText(msg.obj.toString());
		}
		
	};
	
	public void updateTextView(final TextView view, final String txt) {
	    new Handler().post(new Runnable() {
	      public void run() {
	        view.setText(txt);
	      }
	    });
	  }

	int posLen = 6;

 /**
  * Called by the gateway service for each finished job. Errors show the lowercased error text,
  * unsupported commands store a fixed message, and only successful results are parsed into the
  * row, and only while the service is bound.
  */
 @Override
	  public void stateUpdate(final ObdCommandJob job) {
	    final String cmdName = job.getCommand().getName();
	    String cmdResult = "";
	    final String cmdID = LookUpCommand(cmdName);
	  
	    if (job.getState().equals(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR)) {
	      cmdResult = job.getCommand().getResult();
	      if (cmdResult != null&&isServiceBound) {
	        tvState.setText(cmdResult.toLowerCase());
	      }
	    } else if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED)) {
	      cmdResult = getString(R.string.status_obd_no_support);
	    } else {
	      cmdResult = job.getCommand().getFormattedResult();
	      if(isServiceBound){
	    	  tvState.setText(getString(R.string.status_obd_data));//正在获取数据
	    	  handleResult(cmdID,cmdResult);
	      }
	    }

	    // Every outcome is recorded under the enum-style id; mQueueCommands clears this map at the
	    // start of each new round.
	    commandResult.put(cmdID, cmdResult);
}
 public class MyLocationListener implements BDLocationListener {
	 
	 @Override
	public void onReceiveLocation(BDLocation location) {
		 // Fills the position slots of the shared row as strings; later fixes overwrite earlier
		 // ones.
		 cmdResults[3]=""+location.getLatitude();
			 cmdResults[4]=""+location.getLongitude();
			 cmdResults[5]=""+location.getAltitude();
	 }
	 
 }
 
 /**
  * Formats the fuel figure to two decimals from air flow and speed. Example: maf 10 and speed 50
  * give 10*3600/1000 = 36, 36/0.725 ≈ 49.66, 49.66/50 ≈ 0.99, so "0.99". Callers only use it when
  * speed > 1.
  */
 private String getFuelCo(){
	 return String.format("%.2f%s", maf*3600/1000/0.725/speed,"");
 }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_obd_main);
		// The launching intent must carry a "params" bundle; the same two objects are passed on
		// unchanged when submitting.
		taskInfo=(TaskInfo) getIntent().getBundleExtra("params").getSerializable("taskInfo");
		userInfo=(UserInfo) getIntent().getBundleExtra("params").getSerializable("userInfo");
		dateFormat=new SimpleDateFormat("yyyyMMdd");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter!=null){
			// Remembers the adapter's starting state so that onDestroy can restore it.
			bluetoothDefaultIsEnable = btAdapter.isEnabled();
		}
		
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // gpsEnble is set to true in its declaration, so this branch runs unless that changes. The
        // location client is created and its listener registered here, but it is started only by
        // startLiveData.
        if (gpsEnble) {
          if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent gpsIntent = new Intent();  
            gpsIntent.setClassName("com.android.settings",  
            "com.android.settings.widget.SettingsAppWidgetProvider");   
            gpsIntent.addCategory("android.intent.category.ALTERNATIVE");   
            gpsIntent.setData(Uri.parse("custom:3"));   
            try {   
                // If the broadcast is cancelled, the stack trace is printed and startup goes on
                // without GPS being switched on.
                PendingIntent.getBroadcast(this, 0, gpsIntent, 0).send();   
            } catch (PendingIntent.CanceledException e) {   
                e.printStackTrace();   
            }   
          }
          mLocationClient = new LocationClient(getApplicationContext());
          this.initLocation();
          mLocationClient.registerLocationListener(myListener);    //注册监听函数
        }
        // Has to run after setContentView because it writes to the injected distance view.
        initDistance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "Entered onStart...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the timer first folds the unrecorded time into lastchange, so that saveDistance
		// stores it.
		updateTimerState(-1);
		// Stops the polling loop so it does not keep posting after the activity is gone.
		handler.removeCallbacks(mQueueCommands);
		saveDistance();
		if (isServiceBound) {
			doUnbindService();
		}
		if(mLocationClient!=null&&mLocationClient.isStarted()){
			mLocationClient.stop();
		}	
		 BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		     if (btAdapter != null) {
				  // Switches Bluetooth off only if it was off at creation and is on now, which is
				  // the case after onResume turned it on.
				  if(btAdapter.isEnabled()&&! bluetoothDefaultIsEnable) {
					   btAdapter.disable();
					  } 
			  } 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		 // Leaving the screen always ends collection: the timer stops, location stops and the
		 // service is unbound.
		 stopLiveData();
		Log.d(TAG, "Pausing..");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Resuming..");
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// preRequisites decides which service doBindService binds. When the preference allows it,
		// a disabled adapter is enabled here, and the flag becomes whatever enable() returns.
		preRequisites = btAdapter != null && btAdapter.isEnabled();
		if (!preRequisites && prefs.getBoolean("enable_bluetooth_preference", false)) {
			preRequisites = btAdapter != null && btAdapter.enable();
		}
	}

	
	
	private void updateConfig() {
		startActivity(new Intent(this, ConfigActivity.class));
	}
	private boolean gpsEnble=true;
	public LocationClient mLocationClient = null;
	  public BDLocationListener myListener = new MyLocationListener(); 
	 
	   boolean mGpsIsStarted = false;
	   private void startLiveData() {
	    Log.d(TAG, "Starting live data..");
	    // Created lazily on the first start and kept afterwards.
	    if(format==null){
	    	format=new DecimalFormat("0.000");
	    }
	    // Binding runs asynchronously. Until onServiceConnected sets service, the polling loop
	    // finds it null and only reschedules itself.
	    doBindService();
	    if (mLocationClient != null&&!mLocationClient.isStarted()) {
	        mLocationClient.start();
	      }
	   
	    // Removing before posting keeps repeated starts from running two polling loops at once.
	    handler.removeCallbacks(mQueueCommands);
	    handler.post(mQueueCommands);
	  }

	  private void stopLiveData() {
	    Log.d(TAG, "Stopping live data..");
	    // Cancels the timer and folds the elapsed time into lastchange before the service goes
	    // away.
	    updateTimerState(-1);
	    isStarted=false;
	    if (mLocationClient != null&&mLocationClient.isStarted()) {
	      mLocationClient.stop();
	    }
	    
	    doUnbindService();
	    final String devemail = prefs.getString("dev_email", null);
	    if (devemail != null) {
	      // listener is created but never attached to a dialog
	      new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	          switch (which) {
	          case DialogInterface.BUTTON_POSITIVE:
	            ObdGatewayService.saveLogcatToFile(getApplicationContext(), devemail);
	            break;
	          default:
	            break;
	          }
	        }
	      };
	    }
	  }

	
	
	
	private void queueCommands() {
	    if (isServiceBound) {
	      // Queues each configured command unless its preference, keyed by the command name, has
	      // been set to false; a missing preference counts as enabled.
	      for (ObdCommand Command : ObdConfig.getCommands()) {
		        if (prefs.getBoolean(Command.getName(), true))
		          service.queueJob(new ObdCommandJob(Command));
		      }
	    }
	  }
	public Map<String, String> commandResult = new HashMap<String, String>();
	private final Runnable mQueueCommands = new Runnable() {
	    public void run() {
	      // A new round is queued only after the service has drained the previous one, so slow
	      // adapters never build up a backlog.
	      if (service != null && service.isRunning() && service.queueEmpty()) {
	        queueCommands();

	        // Clearing happens after queuing; results from the new round arrive later through
	        // stateUpdate.
	        commandResult.clear();
	        // Starts the distance timer at most once, because updateTimerState ignores the request
	        // while timering is true.
	        updateTimerState(1);
	      }

	      // run again in period defined in preferences
	      handler.postDelayed(mQueueCommands, ConfigActivity.getObdUpdatePeriod(prefs));
	    }
	  };
	
	private Sensor orientSensor = null;
	private boolean preRequisites = true;
	
	  private ServiceConnection serviceConn = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	      Log.d(TAG, className.toString() + " service is bound");
	      isServiceBound = true;
	      // The binder is cast to the gateway binder type; both the real service and the mock
	      // service are bound through this connection.
	      service = ((AbstractGatewayService.AbstractGatewayServiceBinder) binder).getService();
	      service.setContext(ObdActivity.this);

	      Log.d(TAG, "Starting live data");
	      try {
	        // Opens the connection. On success the start button turns into a stop button and
	        // isConnecting is released so that taps work again.
	        service.startService();
	        isConnecting=false;
	        tvStart.setText("停止采集");
	        isStarted=true;
	        if (preRequisites) {
	        	//正在连接设备---
	        	tvState.setText(getString(R.string.status_bluetooth_connected));
	        }
	      } catch (IOException ioe) {
	        Log.e(TAG, "Failure Starting live data");
	        tvStart.setText("开始采集");
	        isConnecting=false;
	        tvState.setText(getString(R.string.status_bluetooth_error_connecting));
	        // On a failed start the service is unbound again, which also resets the button and the
	        // flags.
	        doUnbindService();
	      }
	    }

	    @Override
	    protected Object clone() throws CloneNotSupportedException {
	    	return super.clone();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	      Log.e(TAG, " service is unbound");
	      isServiceBound = false;
	    }
	  };


	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		switch (id) {
		case NO_BLUETOOTH_ID:
			build.setMessage(getString(R.string.text_no_bluetooth_id));
			return build.create();
		case BLUETOOTH_DISABLED:
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The enable request goes out as a side effect, and the dialog that comes back is
			// empty; the result arrives in onActivityResult.
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return build.create();
		case NO_ORIENTATION_SENSOR:
			build.setMessage(getString(R.string.text_no_orientation_sensor));
			return build.create();
		case NO_GPS_SUPPORT:
			build.setMessage(getString(R.string.text_no_gps_support));
			return build.create();
		case SAVE_TRIP_NOT_AVAILABLE:
			build.setMessage(getString(R.string.text_save_trip_not_available));
			return build.create();

		}
		// Unknown ids give no dialog.
		return null;
	}

	private void doBindService() {
		if (!isServiceBound) {
			Log.d(TAG, "Binding OBD service..preRequisites-->"+preRequisites);
			// With Bluetooth ready, the real gateway service is bound; otherwise the mock service
			// is bound, so the screen still runs without an adapter.
			if (preRequisites) {
				tvState.setText(getString(R.string.status_bluetooth_connecting));
				Intent serviceIntent = new Intent(this, ObdGatewayService.class);
				bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
			} else {
				tvState.setText(getString(R.string.status_bluetooth_disabled));
				 Intent serviceIntent = new Intent(this, MockObdGatewayService.class);
					bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void doUnbindService() {
		isConnecting=false;
		isStarted=false;
		// isConnecting and isStarted are reset even when nothing is bound, so every stop or
		// failure path leaves the start button usable.
		if (isServiceBound) {
			if (service.isRunning()) {
				service.stopService();
				if (preRequisites) {
					tvState.setText(getString(R.string.status_bluetooth_ok));
				}
			}
			Log.d(TAG, "Unbinding OBD service..");
			// Stops the service before unbinding, then marks the screen as disconnected.
			unbindService(serviceConn);
			isServiceBound = false;
			tvState.setText(getString(R.string.status_obd_disconnected));
			tvStart.setText("开始采集");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only the enable-Bluetooth request is handled; isConnecting is released whatever the
		 // user chose.
		 if (requestCode == REQUEST_ENABLE_BT) {
			 isConnecting=false;
			 if(resultCode ==RESULT_OK){
				//正在连接设备---
	        	tvState.setText(getString(R.string.status_bluetooth_connected));
	        	tvStart.setText("停止采集");
	        	isStarted=true;
			 }else{
				  Toast.makeText(this, R.string.text_bluetooth_disabled, Toast.LENGTH_LONG).show();
			 }
         
        } 
	        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Requests a high-accuracy fix about every second, with GPS on, and must run after
	 * mLocationClient has been created.
	 */
	private void initLocation(){
	    LocationClientOption option = new LocationClientOption();
	    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
	    option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
	    option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
	    option.setOpenGps(true);
	    option.setLocationNotify(true);
	    option.setIgnoreKillProcess(false);
	    option.SetIgnoreCacheException(false);
	    mLocationClient.setLocOption(option);
	}
	
	
	/**
	 * A click within 500 ms of the last accepted click counts as fast. Fast clicks do not move
	 * lastClickTime, so a burst of taps is measured against the first tap that was accepted.
	 */
	public static synchronized boolean isFastClick() {  
		
        long time = System.currentTimeMillis();     
        boolean isFast = false;
        if (time - lastClickTime < 500) {  
            isFast = true;
        }else{
        	lastClickTime = time;
        }
         
        return isFast;  
        
    }

	public void click(View view) {
		// Fast taps are ignored for every button on this screen.
		if(!isFastClick()){
			switch (view.getId()) {
		
			case R.id.obd_main_back: {
				finish();
				break;
			}
			case R.id.obd_main_setting: {
				updateConfig();
				break;
			}
			case R.id.obd_main_start:{

				Log.i("IML", "isConnecting-->"+isConnecting);
				// isConnecting blocks a second start or stop until binding succeeds, fails or is
				// undone; doUnbindService clears it at once on the stop path.
				if(!isConnecting){
					isConnecting=true;
					if(isStarted){
						//停止采集---
						tvStart.setText("开始采集");
						stopLiveData();
					}else{
						tvStart.setText("正在准备");
						startLiveData();	
					}
				}
				
				break;
			}
			case R.id.obd_main_submit:{
				// Passes the same task and user objects on to the upload screen.
				Intent data=new Intent(ObdActivity.this,ThirdUploadActivity.class);
				Bundle bundle=new Bundle();
				bundle.putSerializable("taskInfo", taskInfo);
				bundle.putSerializable("userInfo", userInfo);
				data.putExtra("params", bundle);
				startActivity(data);
				break;
			}
			}
		}
	}
	/**
	 * -1 cancels and drops the timer and folds pending time into lastchange, 0 only cancels it,
	 * and 1 schedules the 500 ms sampling task if none is running.
	 */
	private void updateTimerState(int state) {
		switch (state) {
		case -1:
			if (mTimer != null) {
				mTimer.cancel();
				mTimer=null;
				updateDistance();
			}
			timering=false;
			break;
		case 0:
			if (mTimer != null) {
				mTimer.cancel();
			}
			break;
		case 1:
			// timering keeps repeated rounds from scheduling the task again on a timer that is
			// already running.
			if(!timering){
				if (mTimer == null) {
					mTimer = new Timer();
					lasttime=System.currentTimeMillis();
				}
				mTimer.schedule(new TimerTask() {
					public void run() {
						synchronized (ObdActivity.this) {
							// Distance in km equals elapsed hours times speed in km/h. Example:
							// 500 ms at 72 gives 0.5/3600*72 = 0.01 km, so about ten ticks pass
							// before the 0.1 km threshold is crossed.
							lastchange +=1.0f*(System.currentTimeMillis()-lasttime)/1000/60/60*speed;
							Log.i("IML", "lastchange-->"+lastchange+" lasttime-->"+(System.currentTimeMillis()-lasttime));
							// Small amounts pile up in lastchange, and only steps above 0.1 km are
							// added to distance and shown.
							if(lastchange>0.1){
								distance+=lastchange;
								Message msg = Message.obtain();
								msg.obj=distance+"km";
								handler.sendMessage(msg);
								lastchange=0;
							}
							lasttime=System.currentTimeMillis();
						}
						// A row is written only while moving faster than 1 and with a positive
						// fuel figure; fuelco has to parse as a double here.
						if(speed>1&&fuelco!=null&&Double.parseDouble(fuelco)>0){
							lasttime=System.currentTimeMillis();
							cmdResults[2]=new SimpleDateFormat("yyyyMMdd-HH:mm:ss").format(new Date());
							// Rows are appended to one file per user, task, series number and
							// calendar day, in the directory returned for that task.
							String savefile = TaskManagerToZkt.getTaskDir2(userInfo, taskInfo);
							CSVWriterUtils.getInstance().writerFromString(savefile, userInfo.getUserId()+"_"+taskInfo.getTaskId()+"_"+
									taskInfo.getSeriesNumber()+"_"+dateFormat.format(new Date())+".csv",cmdResults);
						}
					}
				},0,500);
				timering=true;
			}
			
			break;
		}

	}

	
	private void handleResult(String cmId,String cmdResult) {
		// Null ids or results are ignored, so error jobs whose result is null are skipped.
		if(cmId==null||cmdResult==null){
			return;
		}
		if(cmId.equals("SPEED")){
			// Keeps the text before the first 'k', so "60km/h" becomes "60". The result must
			// contain a 'k'.
			final String valueStr = cmdResult.substring(0, cmdResult.indexOf('k'));
			tvSpeed.setText(valueStr);
			cmdResults[0]=valueStr;
			// Text that is empty or only whitespace counts as speed 0 instead of failing to parse.
			int nowSpeed = Integer.parseInt(!TextUtils.isGraphic(valueStr)?"0":valueStr);
			// When speed changes, the time spent at the old speed is added to lastchange first, so
			// each period is counted at the speed it actually had.
			if(nowSpeed!=speed){
				synchronized (this) {
					updateDistance();
					lasttime=System.currentTimeMillis();
				}
			}
			speed=nowSpeed;
			// The fuel figure is updated only when both speed and air flow are above 1, which also
			// keeps the divisor in getFuelCo well above zero.
			if(speed>1&&maf>1){
				 fuelco = getFuelCo();
				 tvFuel.setText(fuelco);
				 cmdResults[1]=fuelco;
			}
		}else if(cmId.equals("MAF")){
			// Keeps the text before the first 'g', so "12.5g/s" gives 12.5.
			maf = Double.parseDouble(cmdResult.substring(0,cmdResult.indexOf('g')));//g/s
			cmdResults[9]=""+maf;
			 if(speed>1&&maf>1){
				 fuelco = getFuelCo();
				 tvFuel.setText(fuelco);
				 cmdResults[1]=fuelco;
			 }
		}else if(cmId.equals("ENGINE_RUNTIME")){
			//时间
			if(cmdResults[6]==null||!cmdResults[6].equals(cmdResult)){
				cmdResults[6]=cmdResult;
				tvTime.setText(cmdResult);
			}
		}else if(cmId.equals("ENGINE_COOLANT_TEMP")){
			//冷却液--
			cmdResults[7]=cmdResult.replace("C", "");
		}else if(cmId.equals("AIR_INTAKE_TEMP")){
			//进气
			cmdResults[8]=cmdResult.replace("C", "");
		}else if(cmId.equals("FUEL_LEVEL")){
			cmdResults[10]=cmdResult;
		}else if(cmId.equals("THROTTLE_POS")){
			cmdResults[11]=cmdResult;
		}else if(cmId.equals("FUEL_TYPE")){
			cmdResults[12]=cmdResult;
		}else if(cmId.equals("TIMING_ADVANCE")){
			cmdResults[13]=cmdResult;
		}else if(cmId.equals("Long Term Fuel Trim Bank 1")){
			cmdResults[14]=cmdResult;
		}else if(cmId.equals("ENGINE_LOAD")){
			cmdResults[15]=cmdResult;
		}else if(cmId.equals("AIR_FUEL_RATIO")){
			cmdResults[16]=cmdResult;
		}else if(cmId.equals("ENGINE_OIL_TEMP")){
			cmdResults[17]=cmdResult;
		}else if(cmId.equals("BAROMETRIC_PRESSURE")){
			cmdResults[18]=cmdResult;
		}else if(cmId.equals("FUEL_PRESSURE")){
			cmdResults[19]=cmdResult;
		}else if(cmId.equals("FUEL_RAIL_PRESSURE")){
			cmdResults[20]=cmdResult;
		}else if(cmId.equals("INTAKE_MANIFOLD_PRESSURE")){
			cmdResults[21]=cmdResult;
		}else if(cmId.equals("AMBIENT_AIR_TEMP")){
			cmdResults[22]=cmdResult;
		}else if(cmId.equals("CONTROL_MODULE_VOLTAGE")){
			cmdResults[23]=cmdResult;
		}else if(cmId.equals("EQUIV_RATIO")){
			cmdResults[24]=cmdResult;
		}else if(cmId.equals("DISTANCE_TRAVELED_MIL_ON")){
			cmdResults[25]=cmdResult;
		}else if(cmId.equals("DTC_NUMBER")){
			cmdResults[26]=cmdResult;
		}
	}

	private void initDistance(){
		SharedPreferences distanceInfo=getSharedPreferences("Distance", MODE_PRIVATE);
		// The stored day of the month marks which day the saved distance belongs to; -1 means
		// nothing has been saved yet.
		int data=distanceInfo.getInt("mydata", -1);
		int day=Calendar.getInstance().get(Calendar.DAY_OF_MONTH);//date为XX日，从1开始
		// If the day differs, distance starts again at zero and the new day is saved at once;
		// otherwise the stored total is restored.
		if(data!=day){//第二天重置里程
			SharedPreferences.Editor edit=distanceInfo.edit();
			edit.putInt("mydata", day);
			edit.commit();
			distance=0;
		}else{
			distance=distanceInfo.getFloat("distance", 0);
		}
		tvDistance.setText(""+distance+"km");
	}
	
	private void saveDistance(){
		SharedPreferences distanceInfo=getSharedPreferences("Distance", MODE_PRIVATE);
		Log.e("IML", "distance-->"+distance+" lastchange-->"+lastchange);
		SharedPreferences.Editor edit=distanceInfo.edit();
		// Saves the shown distance plus the part in lastchange that has not been added to it yet.
		edit.putFloat("distance", distance+lastchange);
		edit.commit();
	}
	
	private void updateDistance(){
		synchronized (this) {
			// Adds the time since lasttime at the current speed; callers reset lasttime afterwards
			// so that the same period is not counted twice.
			lastchange +=1.0f*(System.currentTimeMillis()-lasttime)/1000/60/60*speed;
		}
	}
	
}
