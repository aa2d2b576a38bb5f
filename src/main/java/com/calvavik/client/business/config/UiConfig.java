/*
 * Gathers debug and release flags, recording states and modes, audio capture settings (44100 Hz,
 * mono, 16-bit PCM from the microphone), log file locations, and the folder names and file
 * suffixes used for recording files. Most values are compile-time constants. The three log paths
 * are different: they are computed from the SD path that Environments reports, once, when this
 * class is initialized, so later changes to that path do not reach them.
 */
package com.calvavik.client.business.config;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.calvavik.client.base.Environments;

/**
 * With these audio settings, one second of capture is 44100 samples × 1 channel × 2 bytes = 88200
 * bytes of raw PCM.
 */
public class UiConfig {

    /**
     * 是线上版本否--默认是线上版本
     */
    public static final boolean IS_ONLINE_VERSION = true;

    /**
     * 是否打开调试--默认是否打开调试
     */
    public static final boolean IS_DEBUG = true;

    /** 录音状态--准备状态 */
    public static final int RECORD_STATUS_READY = 0;
    /** 录音状态--录音状态 */
    public static final int RECORD_STATUS_RECORDING = 1;
    /** 录音状态--保存状态 */
    public static final int RECORD_STATUS_SAVEING = 3;

    /** 录音状态--非正式录音模式 */
    public static final int RECORD_MODE_TEST = 0;
    /** 录音状态--正式录音模式 */
    public static final int RECORD_MODE_FORMAL = 1;

    /**
     * 采样率
     */
    public static final int SAMPLE_RATE_IN_HZ = 44100;

    /**
     * 音频源--麦克风
     */
    public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;

    /**
     * 所有Android系统都保证支持的通道配置
     */
    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    /**
     * 音频源--语音识别
     */
    public static final int AUDIO_RECOGNITION_SOURCE = 6;

    /**
     * 音频编码
     */
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 通道数
     */
    public static final int AUDIO_CHANNEL = 1;

    /**
     * Assets日志存储根目录
     */
    public static final String ASSETS_LOG_BASE_PATH = Environments.getInstance().getSDPath();

    /**
     * Assets日志存储路径 （模拟）
     */
    public static final String ASSETS_LOG_PATH_NAME = Environments.getInstance().getSDPath() + "/log.txt";

    /**
     * Assets错误日志存储路径 （模拟）
     */
    public static final String ASSETS_ERROR_PATH_NAME = Environments.getInstance().getSDPath() + "/error.txt";

    /**
     * 测试录音任务文件夹前缀--默认G0000
     */
    public static final String FILE_TEST_RECORD_NAME = "G0000";
    /**
     * Each folder name ends with a slash, so a file name can follow it directly without an added
     * separator.
     */
    public static final String FILE_UPLOAD_FILE_PATH = "upload/";
    public static final String FILE_MP3_FILE_PATH = "mp3/";
    public static final String FILE_TEMP_FILE_PATH = "temp/";
    public static final String FILE_WAV_FILE_PATH = "wav/";

    /**
     * Each suffix includes its leading dot, so it appends straight onto a base name; for example,
     * "a" plus FILE_WAV_FILE_SUFFIX gives "a.wav".
     */
    public static final String FILE_GCP_FILE_SUFFIX = ".gcp";
    public static final String FILE_DWV_FILE_SUFFIX = ".dwv";
    public static final String FILE_LOG_FILE_SUFFIX = ".log";
    public static final String FILE_WAV_FILE_SUFFIX = ".wav";
    public static final String FILE_JPG_FILE_SUFFIX = ".jpg";
    public static final String FILE_MP3_FILE_SUFFIX = ".mp3";
    public static final String FILE_RAW_FILE_SUFFIX = ".raw";
    public static final String FILE_OFF_FILE_SUFFIX = ".off";

    /**
     * txt文件后缀
     */
    public static final String FILE_TXT_FILE_SUFFIX = ".txt";
    /**
     * opus文件后缀
     */
    public static final String FILE_OPUS_FILE_SUFFIX = ".opus";
    /**
     * uploaded文件后缀
     */
    public static final String FILE_UPLOAD_FILE_SUFFIX = ".uploaded";


}
