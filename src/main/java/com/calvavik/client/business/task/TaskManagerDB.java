/*
 * Keeps one record per local upload file in the afinal FinalDb database "dbupv3" and lets callers
 * add, look up, update and delete those records by absolute file path or by user. A single
 * instance is shared through a lazily built holder and caches the latest UserInfo; most methods
 * refetch it when it is null and return an empty or default result when there is still no user.
 * Each method opens the database through FinalDb.create and builds its where clause with quote, so
 * every path or user id is embedded as an escaped SQL string literal. Lookups that expect one row
 * keep the last row of the result.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.MyApp;
import com.calvavik.client.business.account.UserInfo;
import com.calvavik.client.business.account.UserManager;
import com.calvavik.client.business.config.UiConfig;
import com.calvavik.client.business.setting.upload.UploadFileInfo;
import com.calvavik.client.framework.upload.UploadData;
import com.calvavik.client.framework.util.Helper;

import android.database.DatabaseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * <pre>
 * 任务存储(任务管理类)
 * </pre>
 * 
 */
public final class TaskManagerDB {

	public static final String KEY_PARAMS = "params";
	public static final String KEY_TASKINFO = "taskInfo";
	public static final String KEY_TASK_ID = "taskId";
	public static final String KEY_INVITE_CODE = "inviteCode";
	
	public boolean isVisibal = false;
	public long index = 0l;

	public File file = null;

	// 等待上传数组
	public List<UploadFileInfo> waitUploadList = new ArrayList<UploadFileInfo>();

	/**
	 * Owner of new records and filter for the per-user queries; filled at construction and
	 * refetched by the methods that check it while it is still null.
	 */
	public UserInfo user;

	private TaskManagerDB() {

		file = new File(UiConfig.ASSETS_LOG_PATH_NAME);
		user = UserManager.getInstance().getLatestUserInfo();

	}

	/**
	 * Holder idiom: the instance is built on first access to InstanceHolder, which is the first
	 * getInstance call. Class initialization makes that happen once even with concurrent callers.
	 */
	private static class InstanceHolder {
		private static TaskManagerDB instance = new TaskManagerDB();
	}

	public static TaskManagerDB getInstance() {

		return InstanceHolder.instance;
	}

	/**
	 * Turns any value into a single-quoted SQL literal with embedded quotes doubled, so it can be
	 * concatenated into a where clause; a path a'b becomes 'a''b'.
	 */
	private static String quote(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Adds a not-yet-started record for an existing file, owned by the cached user and labelled
	 * with the task's name, id, series number and template. Nothing is written when the file is
	 * absent, when no user is known, or when a row already exists for the path.
	 */
	public void setUpdataDb(UploadData uploadData, TaskInfo taskInfo) {
		if (uploadData == null || uploadData.getFile() == null || !uploadData.getFile().exists()) {
			return;
		}
		if (user == null) {
			user = UserManager.getInstance().getLatestUserInfo();
			if (user == null) {
				return;
			}
		}
		if (!findUploadFileExists(uploadData.getFile())) {

			UploadFileInfo uploadFileInfo = new UploadFileInfo();
			uploadFileInfo.setFilePath(uploadData.getFile().getAbsolutePath());
			uploadFileInfo.setFileSize(uploadData.getFile().length());
			uploadFileInfo.setState(UploadTaskFileState.upload_unStatrt);
			uploadFileInfo.setIndexFile(0l);
			uploadFileInfo.setBlockId(0);

			uploadFileInfo.setUserId(user.getUserId());
			uploadFileInfo.setTaskName(taskInfo.getName() + "");
			uploadFileInfo.setTaskId(taskInfo.getTaskId());
			uploadFileInfo.setSeriesNumber(taskInfo.getSeriesNumber());
			uploadFileInfo.setTemplate(taskInfo.getTemplate());
			uploadFileInfo.setSchedule(0d);
			uploadFileInfo.setTime(Helper.getSimpleDateFormat0(System.currentTimeMillis()));

			// 上传文件数据库
			FinalDb finalDbUpdata = FinalDb.create(MyApp.getApp(), "dbupv3");
			// 先判断数据库是否存在
			List<UploadFileInfo> list_upfiles = finalDbUpdata.findAllByWhere(UploadFileInfo.class, "filePath=" + quote(uploadData.getFile().getAbsolutePath()));
			// This second check covers rows in any state, not only those below 3, so any row for
			// the same path blocks a new insert.
			if (list_upfiles != null && list_upfiles.size() <= 0) {
				finalDbUpdata.save(uploadFileInfo);
			} else {
				list_upfiles.clear();
			}
		}

	}

	/**
	 * Returns the user's rows with state below 4, highest state first, or an empty list; never
	 * null.
	 */
	public List<UploadFileInfo> findUpdataDb() {
		if (user == null) {
			user = UserManager.getInstance().getLatestUserInfo();
			if (user == null) {
				return new ArrayList<UploadFileInfo>();
			}
		}
		// 创建数据库
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		List<UploadFileInfo> findAllByWhere = finalUpDb.findAllByWhere(UploadFileInfo.class, "state < 4 and userId =" + quote(user.getUserId()), "state DESC");
		if (findAllByWhere == null) {
			findAllByWhere = new ArrayList<UploadFileInfo>();
		}
		return findAllByWhere;
	}

	// 查找是否已经存入数据库
	public boolean findUploadFileExists(File file) {
		// Returns true only when a file is given, a user is known and at least one row for its
		// path has state below 3; the user is not part of the filter.
		boolean isExists = false;
		List<UploadFileInfo> findAllByWhere = null;
		if (file != null) {
			if (user == null) {
				user = UserManager.getInstance().getLatestUserInfo();
				if (user == null) {
					return isExists;
				}
			}
			// 创建数据库
			FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
			findAllByWhere = finalUpDb.findAllByWhere(UploadFileInfo.class, "state < 3 and filePath =" + quote(file.getAbsolutePath()), "state DESC");
			if (findAllByWhere == null) {
				findAllByWhere = new ArrayList<UploadFileInfo>();
			} else {
				int size = findAllByWhere.size();
				if (size > 0) {
					isExists = true;
				}
			}
		}
		return isExists;
	}

	/**
	 * Returns the saved byte offset of the path's row with state below 4, or 0 when there is no
	 * such row or no user.
	 */
	public long findUploadIndexDb(String filePath) {
		long indexLong = 0;
		if (user == null) {
			user = UserManager.getInstance().getLatestUserInfo();
			if (user == null) {
				return indexLong;
			}
		}
		// 创建数据库
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		// 查询出所有的数据
		List<UploadFileInfo> findAllByWhere = finalUpDb.findAllByWhere(UploadFileInfo.class, "state < 4 and filePath =" + quote(filePath), "state DESC");
		if (findAllByWhere == null) {
			findAllByWhere = new ArrayList<UploadFileInfo>();
		} else {
			// Rows come in state DESC order and the loop keeps the last one, so the lowest state
			// wins: rows (state 3, index 500) and (state 1, index 200) give 200.
			for (UploadFileInfo uploadFileInfo : findAllByWhere) {
				indexLong = uploadFileInfo.getIndexFile();
			}
		}

		return indexLong;
	}

	/**
	 * Uses the same query and row choice as findUploadIndexDb but returns the whole record. When
	 * there is no row or no user it returns a new empty UploadFileInfo rather than null.
	 */
	public UploadFileInfo findUploadDb(String filePath) {
		UploadFileInfo uploadFileInfo = new UploadFileInfo();
		if (user == null) {
			user = UserManager.getInstance().getLatestUserInfo();
			if (user == null) {
				return new UploadFileInfo();
			}
		}
		// 创建数据库
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		// 查询出所有的数据
		List<UploadFileInfo> findAllByWhere = finalUpDb.findAllByWhere(UploadFileInfo.class, "state < 4 and filePath =" + quote(filePath), "state DESC");
		if (findAllByWhere == null) {
			findAllByWhere = new ArrayList<UploadFileInfo>();
		} else {
			for (UploadFileInfo uploadFileInfo1 : findAllByWhere) {
				uploadFileInfo = uploadFileInfo1;
			}
		}

		return uploadFileInfo;
	}

	/**
	 * Returns the user's rows with state 5 or higher, highest first, or an empty list.
	 */
	public List<UploadFileInfo> findUpdataFailDb() {
		if (user == null) {
			user = UserManager.getInstance().getLatestUserInfo();
			if (user == null) {
				return new ArrayList<UploadFileInfo>();
			}
		}
		// 创建数据库
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		// 查询出所有的数据
		List<UploadFileInfo> findAllByWhere = finalUpDb.findAllByWhere(UploadFileInfo.class, "state>=5 and userId =" + quote(user.getUserId()), "state DESC");
		if (findAllByWhere == null) {
			findAllByWhere = new ArrayList<UploadFileInfo>();
		}
		return (findAllByWhere);
	}

	/**
	 * Runs the same query as findUpdataDb: the user's rows with state below 4.
	 */
	public List<UploadFileInfo> findNoUpdataDb() {
		if (user == null) {
			user = UserManager.getInstance().getLatestUserInfo();
			if (user == null) {
				return new ArrayList<UploadFileInfo>();
			}
		}
		// 创建数据库
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		// 查询出所有的数据
		List<UploadFileInfo> findAllByWhere = finalUpDb.findAllByWhere(UploadFileInfo.class, "state < 4 and userId =" + quote(user.getUserId()), "state DESC");
		if (findAllByWhere == null) {
			findAllByWhere = new ArrayList<UploadFileInfo>();
		}
		return (findAllByWhere);
	}

	/**
	 * The caller's where text is placed unescaped in front of the user filter, so it must be a
	 * complete SQL condition on its own; "state = 2" becomes "state = 2 and userId =" plus the
	 * quoted id. The result has no ordering.
	 */
	public List<UploadFileInfo> findUpdataDbByWhere(String where) {
		if (user == null) {
			user = UserManager.getInstance().getLatestUserInfo();
			if (user == null) {
				return new ArrayList<UploadFileInfo>();
			}
		}
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		List<UploadFileInfo> findAllByWhere = finalUpDb.findAllByWhere(UploadFileInfo.class, where + " and userId =" + quote(user.getUserId()));
		if (findAllByWhere == null) {
			findAllByWhere = new ArrayList<UploadFileInfo>();
		}
		return (findAllByWhere);
	}

	/**
	 * Deletes the given record without checking which user owns it.
	 */
	public void deleteDbByWhere(UploadFileInfo uploadFileInfo) {
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		finalUpDb.delete(uploadFileInfo);
	}

	/**
	 * 删除数据库的数据
	 * 
	 * @param file
	 */
	public void deleteDbByWhereFile(File file) {
		FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
		List<UploadFileInfo> findAllFile = finalUpDb.findAllByWhere(UploadFileInfo.class, "filePath=" + quote(file.getAbsolutePath()));
		for (UploadFileInfo uploadFileInfo : findAllFile) {

			// A row is deleted only when its stored path, read back as a File, equals the
			// argument. File.equals compares path text, so a relative argument matches none of the
			// absolute paths stored by the methods here.
			if (new File(uploadFileInfo.getFilePath()).equals(file)) {
				finalUpDb.delete(uploadFileInfo);
			}
		}
	}

	/**
	 * Records upload progress: schedule is index over file length, so 512 of 2048 bytes gives 0.25
	 * and state upload_statrting, while 2048 of 2048 gives 1.0 and upload_azureFinish. The
	 * division is on doubles, so an empty file gives NaN or infinity instead of an exception; both
	 * fail the < 1 test and take the finished branch.
	 */
	public void modifyUpdataDb(File file, long index) {
		if (file != null) {
			double schedule = index * 1.0 / (file.length() * 1.0);
			UploadFileInfo uploadFileInfo = new UploadFileInfo();
			FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
			List<UploadFileInfo> findAllFile = finalUpDb.findAllByWhere(UploadFileInfo.class, "filePath=" + quote(file.getAbsolutePath()));
			// The last row for the path is reused so that its other columns survive. When there is
			// no row, a fresh object is filled in, and the update below is still keyed by
			// filePath.
			for (UploadFileInfo uploadFileInfo1 : findAllFile) {
				uploadFileInfo = uploadFileInfo1;
			}

			uploadFileInfo.setFilePath(file.getAbsolutePath());
			uploadFileInfo.setFileSize(file.length());
			uploadFileInfo.setSchedule(schedule);
			uploadFileInfo.setIndexFile(index);
			// 断点续传
			if (schedule < 1) {
				uploadFileInfo.setState(UploadTaskFileState.upload_statrting);
			} else {
				uploadFileInfo.setState(UploadTaskFileState.upload_azureFinish);
			}
			uploadFileInfo.setTime(Helper.getSimpleDateFormat0(System.currentTimeMillis()));

			finalUpDb.update(uploadFileInfo, "filePath=" + quote(file.getAbsolutePath()));

		}
	}
	/**
	 * Same as the two-argument version, but also stores the block id for the current position.
	 */
	public void modifyUpdataDb(File file, long index, int blockId) {
		if (file != null) {
			double schedule = index * 1.0 / (file.length() * 1.0);
			UploadFileInfo uploadFileInfo = new UploadFileInfo();
			FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
			List<UploadFileInfo> findAllFile = finalUpDb.findAllByWhere(UploadFileInfo.class, "filePath=" + quote(file.getAbsolutePath()));
			for (UploadFileInfo uploadFileInfo1 : findAllFile) {
				uploadFileInfo = uploadFileInfo1;
			}
			
			uploadFileInfo.setFilePath(file.getAbsolutePath());
			uploadFileInfo.setFileSize(file.length());
			uploadFileInfo.setSchedule(schedule);
			uploadFileInfo.setIndexFile(index);
			uploadFileInfo.setBlockId(blockId);
			// 断点续传
			if (schedule < 1) {
				uploadFileInfo.setState(UploadTaskFileState.upload_statrting);
			} else {
				uploadFileInfo.setState(UploadTaskFileState.upload_azureFinish);
			}
			uploadFileInfo.setTime(Helper.getSimpleDateFormat0(System.currentTimeMillis()));
			
			finalUpDb.update(uploadFileInfo, "filePath=" + quote(file.getAbsolutePath()));
			
		}
	}
	/**
	 * Returns the state of the last row stored for the path, the state of a new UploadFileInfo
	 * when none is stored, or 0 for a null file.
	 */
	public int getFileUploadState(File file) {
		int state = 0;
		if (file != null) {
			UploadFileInfo uploadFileInfo = new UploadFileInfo();
			FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
			List<UploadFileInfo> findAllFile = finalUpDb.findAllByWhere(UploadFileInfo.class, "filePath=" + quote(file.getAbsolutePath()));
			for (UploadFileInfo uploadFileInfo1 : findAllFile) {
				uploadFileInfo = uploadFileInfo1;
			}
			state = uploadFileInfo.getState();
		}
		return state;
	}
	
	/**
	 * Forces a state on the path's row and resets its offset to 0. The schedule is set to 1.0 when
	 * isfinish is true and to 0.0 otherwise.
	 */
	public void modifyUpdataDbState(File file, boolean isfinish, int state) {
		if (file != null) {
			UploadFileInfo uploadFileInfo = new UploadFileInfo();
			FinalDb finalUpDb = FinalDb.create(MyApp.getApp(), "dbupv3");
			List<UploadFileInfo> findAllFile = finalUpDb.findAllByWhere(UploadFileInfo.class, "filePath=" + quote(file.getAbsolutePath()));
			for (UploadFileInfo uploadFileInfo1 : findAllFile) {
				uploadFileInfo = uploadFileInfo1;
			}

			uploadFileInfo.setFilePath(file.getAbsolutePath());
			
			// When the file is gone but a sibling with the .uploaded suffix exists, the size comes
			// from that sibling. Otherwise it comes from the file itself, and File.length gives 0
			// for a missing file.
			File filed = new File(file.getAbsolutePath() + ".uploaded");
			if (!file.exists() && filed.exists()) {
				uploadFileInfo.setFileSize(filed.length());
			} else {
				uploadFileInfo.setFileSize(file.length());
			}
			
			if (isfinish) {
				uploadFileInfo.setSchedule(1.0d);
			} else {
				uploadFileInfo.setSchedule(0.0d);
			}
			uploadFileInfo.setIndexFile(0l);
			uploadFileInfo.setState(state);
			uploadFileInfo.setTime(Helper.getSimpleDateFormat0(System.currentTimeMillis()));
			finalUpDb.update(uploadFileInfo, "filePath=" + quote(file.getAbsolutePath()));
		}
	}
}
