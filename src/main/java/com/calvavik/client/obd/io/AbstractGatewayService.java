package com.calvavik.client.obd.io;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calvavik.client.base.DebugLog;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bound service that runs queued OBD command jobs one after another on its own thread and
 * reports each finished job to its context (an ObdProgressListener) on the main thread.
 */
public abstract class AbstractGatewayService extends Service {
	private static final String TAG = "AbstractGatewayService";

	private final IBinder binder = new AbstractGatewayServiceBinder();
	private final BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<ObdCommandJob>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	protected Context ctx;
	protected volatile boolean isRunning = false;
	private Thread worker;

	public class AbstractGatewayServiceBinder extends Binder {
		public AbstractGatewayService getService() {
			return AbstractGatewayService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				executeQueue();
			}
		}, TAG);
		worker.start();
	}

	@Override
	public void onDestroy() {
		stopService();
		worker.interrupt();
		super.onDestroy();
	}

	public void setContext(Context c) {
		ctx = c;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public boolean queueEmpty() {
		return jobsQueue.isEmpty();
	}

	public void queueJob(ObdCommandJob job) {
		job.setState(ObdCommandJob.ObdCommandJobState.NEW);
		jobsQueue.add(job);
	}

	/** Opens the link to the adapter; throws when it can't be had. */
	public abstract void startService() throws IOException;

	/** Closes the link and drops the jobs still queued. */
	public void stopService() {
		isRunning = false;
		jobsQueue.clear();
	}

	/** Runs one job's command against the adapter. */
	protected abstract void executeJob(ObdCommandJob job) throws Exception;

	private void executeQueue() {
		while (!Thread.currentThread().isInterrupted()) {
			final ObdCommandJob job;
			try {
				job = jobsQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			if (!isRunning) {
				continue;
			}
			try {
				job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
				executeJob(job);
				job.setState(ObdCommandJob.ObdCommandJobState.FINISHED);
			} catch (com.github.pires.obd.exceptions.UnsupportedCommandException e) {
				job.setState(ObdCommandJob.ObdCommandJobState.NOT_SUPPORTED);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				DebugLog.e(TAG, "executeQueue() " + job.getCommand().getName(), e);
				job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
			}
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (ctx instanceof ObdProgressListener) {
						((ObdProgressListener) ctx).stateUpdate(job);
					}
				}
			});
		}
	}
}
