/*
 * Holds one handwriting sample: the text that was written, its stroke data, the writer's key-value
 * info, the owning task, and local files for the encoded data, the upload marker, the picture and
 * the log. parse and toJson map only the text, data and userinfo fields to and from a JSON object.
 * writeToParcel and createFromParcel carry every field between Android components and must keep
 * the same field order. isUploaded and needSave derive state from whether files exist on disk
 * rather than from stored flags.
 */
package com.calvavik.client.business.task.template.handwriting;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.business.task.TaskInfo;
import com.calvavik.client.framework.data.KV;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Parcelable holder for one handwriting sample and its on-disk files.
 */
final class HandWrite implements Parcelable {

    private static final String TAG = HandWrite.class.getSimpleName();
    
    /**
     * The fields are the task, writer key-value info, the written text (stance), stroke data
     * (points), the encoded and uploaded-marker files, the picture and log files, a group id and a
     * word count.
     */
    private TaskInfo taskInfo;
    private ArrayList<KV> writerInfo;
    private String stance;
    private String points;
    private File encodedHndFile;
    private File uploadedHndFile;
    private File picFile;
    private File logFile;
    private String groupId;
    private int wordCount;
    
    public ArrayList<KV> getWriterInfo() {
        return writerInfo;
    }
    
    public void setWriterInfo(ArrayList<KV> writerInfo) {
        this.writerInfo = writerInfo;
    }
    
    public String getStance() {
        return stance;
    }
    
    public void setStance(String stance) {
        this.stance = stance;
    }
    
    public String getPoints() {
        return points;
    }
    
    public void setPoints(String points) {
        this.points = points;
    }
    
    public File getEncodedHndFile() {
        return encodedHndFile;
    }
    
    public void setEncodedHndFile(File encodedHndFile) {
        this.encodedHndFile = encodedHndFile;
    }
    
    public File getPicFile() {
        return picFile;
    }
    
    public void setPicFile(File picFile) {
        this.picFile = picFile;
    }
    
    public File getLogFile() {
        return logFile;
    }
    
    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }
    
    public String getGroupId() {
        return groupId;
    }
    
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getWordCount() {
        return wordCount;
    }

    public void setWordCount(int wordCount) {
        this.wordCount = wordCount;
    }

    public File getUploadedHndFile() {
        return uploadedHndFile;
    }
    
    public void setUploadedHndFile(File uploadedHndFile) {
        this.uploadedHndFile = uploadedHndFile;
    }
    
    public boolean isUploaded() {
        // Upload state is the existence of the marker file on disk, so uploadedHndFile must be set
        // before this is called.
        return uploadedHndFile.exists();
    }
    
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
    
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }
    
    public boolean needSave() {
        // A sample still needs saving while its picture file does not exist, so picFile must be
        // set first.
        return !picFile.exists();
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HandWrite [");
        sb.append("taskInfo=").append(taskInfo).append(", ");
        sb.append("writerInfo=").append(writerInfo).append(", ");
        sb.append("stance=").append(stance).append(", ");
        sb.append("points=").append(points).append(", ");
        sb.append("encodedHndFile=").append(encodedHndFile).append(", ");
        sb.append("uploadedHndFile=").append(uploadedHndFile).append(", ");
        sb.append("picFile=").append(picFile).append(", ");
        sb.append("groupId=").append(groupId).append(", ");
        sb.append("wordCount=").append(wordCount);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Reads "text" into stance, "data" as a string into points, and the "userinfo" object into a
     * KV list. Any exception is logged and swallowed, and fields set before the failure are kept.
     * So a missing "userinfo" leaves stance and points filled and writerInfo null, and this never
     * returns null.
     */
    public static HandWrite parse(String json) {
        HandWrite hw = new HandWrite();
        try {
            JSONObject jsonObject = new JSONObject(json);
            hw.setStance(jsonObject.getString("text"));
            hw.setPoints(jsonObject.getString("data"));
            
            JSONObject userInfoJO = jsonObject.getJSONObject("userinfo");
            hw.setWriterInfo(KV.toList(userInfoJO.toString()));
        } catch (Exception e) {
            DebugLog.e(TAG, "parse()", e);
        }
        return hw;
    }
    
    /**
     * Writes the keys in the order text, userinfo, data. The result is returned as a builder so
     * callers can append to it.
     */
    public StringBuilder toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        
        sb.append("\"").append("text").append("\":");
        sb.append("\"").append(stance).append("\",");
        
        sb.append("\"").append("userinfo").append("\":");
        sb.append(KV.toJson(writerInfo)).append(",");
        
        sb.append("\"").append("data").append("\":");
        // points is appended without quotes, so it must already be JSON text such as an array.
        // parse reads it back as a string with getString.
        sb.append(points);
        
        sb.append("}");
        return sb;
    }

    @Override
    public int describeContents() {
        // No file descriptors are parceled, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly. Note that
        // uploadedHndFile comes before encodedHndFile in both.
        dest.writeSerializable(taskInfo);
        dest.writeList(writerInfo);
        dest.writeString(stance);
        dest.writeString(points);
        dest.writeSerializable(uploadedHndFile);
        dest.writeSerializable(encodedHndFile);
        dest.writeSerializable(picFile);
        dest.writeSerializable(logFile);
        dest.writeString(groupId);
        dest.writeInt(wordCount);
    }
    
    public static final Parcelable.Creator<HandWrite> CREATOR = new Parcelable.Creator<HandWrite>() {

        @Override
        public HandWrite createFromParcel(Parcel in) {
            HandWrite hw = new HandWrite();
            hw.taskInfo = (TaskInfo) in.readSerializable();
            // Passes KV's class loader so that the list elements can be unmarshalled.
            hw.writerInfo = (ArrayList<KV>) in.readArrayList(KV.class.getClassLoader());
            hw.stance = in.readString();
            hw.points = in.readString();
            hw.uploadedHndFile = (File) in.readSerializable();
            hw.encodedHndFile = (File) in.readSerializable();
            hw.picFile = (File) in.readSerializable();
            hw.logFile = (File) in.readSerializable();
            hw.groupId = in.readString();
            hw.wordCount = in.readInt();
            return hw;
        }

        @Override
        public HandWrite[] newArray(int size) {
            return new HandWrite[size];
        }
        
    };

}
