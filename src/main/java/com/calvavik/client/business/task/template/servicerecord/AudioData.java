/*
 * Holds one audio recording's data as a list Item: an MP3 file, a second file, a duration and a
 * record time, each set and read through plain accessors with no checks.
 */
package com.calvavik.client.business.task.template.servicerecord;

import com.calvavik.client.framework.ui.adapter.Item;

import java.io.File;

public final class AudioData implements Item {

    private File mp3File;// 文件
    /**
     * Kept alongside the MP3 file, but nothing here ties the two files together or checks that
     * either exists.
     */
    private File encFile;
    private int duration;
    private long recordTime;

    public File getMp3File() {
        return mp3File;
    }

    public void setMp3File(File mp3File) {
        this.mp3File = mp3File;
    }

    public File getEncFile() {
        return encFile;
    }

    public void setEncFile(File encFile) {
        this.encFile = encFile;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }
}
