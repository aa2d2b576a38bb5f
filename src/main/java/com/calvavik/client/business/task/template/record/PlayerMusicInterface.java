/*
 * Callback that lets PlayerMusic re-enable buttons when playback ends.
 */
package com.calvavik.client.business.task.template.record;

interface PlayerMusicInterface {

	/**
	 * 音乐播放完成后，设置activity中全部按钮的可用状态
	 * @param state
	 */
	void enabledAllButton(boolean state);
}
