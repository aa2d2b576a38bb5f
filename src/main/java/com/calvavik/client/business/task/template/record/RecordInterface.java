package com.calvavik.client.business.task.template.record;

import java.util.ArrayList;

/**
 * 录音回调接口
 */
interface RecordInterface {
	/**
	 * 录音结束
	 * 
	 * @param infoList
	 */
	void backResult(ArrayList<UploadRecordInfo> infoList);

	/**
	 * 录音中
	 * 
	 * @param data
	 * @param result
	 */
	void refreshCanvas(short data[], int result);

	/**
	 * 录音结束后的条件检查结果
	 * 
	 * @param result
	 */
	void checkResult(int result);

	/**
	 * 更新录音
	 * 
	 * @param type
	 *            1 重新显示当前语料，其他值表示单条录音成功
	 */
	void refreshInfo(int type);
}
