/*
 * Plays one recorded file on a MediaPlayer supplied by the caller, reports playback progress, and
 * tells a PlayerMusicInterface to re-enable buttons when playback ends. stopMusic releases that
 * player and clears it, so it has to be the last call on an instance. The static getMusicInfoTime
 * works on its own, using a temporary player to measure a file's length in seconds.
 */
package com.calvavik.client.business.task.template.record;

import android.content.Context;
import android.media.MediaPlayer;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.base.audio.AudioManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

class PlayerMusic {
	
	private static final String TAG = PlayerMusic.class.getSimpleName();
	/**
	 * Set to null by stopMusic; after that isPlaying returns false and getCurrentProgress returns
	 * 0.
	 */
	private MediaPlayer musicMediaPlayer ;
	private String musicFilePath ;
	private PlayerMusicInterface playerMusicInterface;
	
	PlayerMusic(Context mContext,String filePath ,MediaPlayer mediaPlayer,PlayerMusicInterface playerMusicInterface){
		this.musicMediaPlayer = mediaPlayer;
		this.musicFilePath = filePath;
		this.playerMusicInterface = playerMusicInterface;
	}
	
	
	public String getMusicFilePath() {
		return musicFilePath;
	}


	public void setMusicFilePath(String musicFilePath) {
		this.musicFilePath = musicFilePath;
	}
	
	public boolean isPlaying() {
		return musicMediaPlayer == null ? false : musicMediaPlayer.isPlaying();
	}
	
	/**
	 * 播放音乐
	 */
	void playMusic(){
		FileInputStream fis = null;
		try {
			// Reset returns the player to its idle state, so a new data source can be set even
			// after an earlier playback.
			musicMediaPlayer.reset();
			File file = new File(musicFilePath);
				fis = new FileInputStream(file);
			musicMediaPlayer.setDataSource(fis.getFD());
			musicMediaPlayer.prepare();
			musicMediaPlayer.start();
			// The listener is attached after start; the interface is null-checked because callers
			// may pass none.
			musicMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(playerMusicInterface!=null){
						playerMusicInterface.enabledAllButton(true);
					}
				}
			});
			fis.close();
		} catch (Exception e) {
			DebugLog.e(TAG, "playMusic()", e);
		} finally {
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "playMusic()", e);
				}
			}
		}
	}
	/**
	 * 停止播放音乐
	 */
	void stopMusic(){
		// Reset is done only while playing, but release happens whenever a player is present.
		if(musicMediaPlayer!=null&&musicMediaPlayer.isPlaying()){
			musicMediaPlayer.reset();
		}
		if(musicMediaPlayer!=null){
			musicMediaPlayer.release();
			musicMediaPlayer=null;
		}
	}
	
	public float getCurrentProgress(){
		float progress = 0f;
		if(musicMediaPlayer!=null){
			int musicTime=musicMediaPlayer.getDuration();
			
			// The zero check avoids dividing by an unknown duration; position 1500 of 6000 gives
			// 0.25.
			if(musicMediaPlayer.isPlaying()&&musicTime!=0){
				progress=(float)musicMediaPlayer.getCurrentPosition()/musicTime;
				return progress;
			}
		}
		return 0f;
		
	}
	
	/**
	 * 获取音乐的时长（秒）
	 * @param musicFilePath
	 * @param outWavFileName
	 * @return 格式为 ##0.000 的时长
	 */
	static String getMusicInfoTime(String musicFilePath,String outWavFileName) {
		FileInputStream fis = null;
		File file = new File(musicFilePath);
		File wavFile = new File(outWavFileName);
		double timeDuration=0;
		String timeDurationStr ="";
		DecimalFormat dfs = new DecimalFormat("##0.000");
		MediaPlayer musicMediaPlayer = null;
		try {
			musicMediaPlayer = new MediaPlayer();
			musicMediaPlayer.reset();
			fis = new FileInputStream(file);
			musicMediaPlayer.setDataSource(fis.getFD());
			musicMediaPlayer.prepare();
			int time=musicMediaPlayer.getDuration();
			// Milliseconds to seconds, e.g. 2345 gives "2.345". Any failure falls back to the wav file, else "0.000".
			timeDuration = (double)time/1000;
			timeDurationStr = dfs.format(timeDuration);
			musicMediaPlayer.stop();
			musicMediaPlayer.release();
		} catch (Exception e) {
			DebugLog.e(TAG, "getMusicInfoTime()", e);
			if(musicMediaPlayer!=null){
				musicMediaPlayer.release();
			}
		}finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					DebugLog.e(TAG, "getMusicInfoTime()", e);
				}
			}
		}
		try{
			// The wav fallback runs only when the mp3 could not be measured, leaving the string
			// empty.
			if("".equals(timeDurationStr)&&wavFile.exists()){
				try {
					timeDurationStr += AudioManager.getWavDuration2(new File(outWavFileName));
					timeDuration = Double.parseDouble(timeDurationStr);
				} catch (Exception e) {
					// If the wav header cannot be read, the length is estimated from the file
					// size; 62976 bytes gives 2.0.
					timeDuration = ((double)wavFile.length()*1.0)/31488.0;
				}
				
			}
		} catch (Exception e) {
			if("".equals(timeDurationStr)&&wavFile.exists()){
				timeDuration = ((double)wavFile.length()*1.0)/31488.0;
			}
		}finally{
			// Every path ends here, so the result is always reformatted from timeDuration with
			// three decimals.
			dfs = new DecimalFormat("##0.000");
			timeDurationStr = dfs.format(timeDuration);
		}

		return timeDurationStr;
	}
	

}
