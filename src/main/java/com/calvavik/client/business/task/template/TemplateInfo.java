package com.calvavik.client.business.task.template;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvavik.client.base.DebugLog;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Template description parsed from JSON. The json field keeps the whole source object as text.
 */
public final class TemplateInfo implements Serializable, Parcelable {

    private static final long serialVersionUID = -3439525456807806867L;

    private static final String TAG = TemplateInfo.class.getSimpleName();

    private String id;

    private String name;

    private String type;

    private String json;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getJson() {
        return json;
    }

    /**
     * Never returns null. Keys are read in order, so if "name" is missing, id is set while name,
     * type and json stay null. The json field is set only when all three keys exist.
     */
    public static TemplateInfo parse(JSONObject jsonObject) {
        TemplateInfo info = new TemplateInfo();
        try {
            info.id = jsonObject.getString("id");
            info.name = jsonObject.getString("name");
            info.type = jsonObject.getString("type");
            info.json = jsonObject.toString();
        } catch (Exception e) {
            DebugLog.e(TAG, "parse()", e);
        }
        return info;
    }

    /**
     * Text that is not valid JSON yields an instance with every field null instead of an
     * exception.
     */
    public static TemplateInfo parse(String json) {
        TemplateInfo info;
        try {
            info = parse(new JSONObject(json));
        } catch (Exception e) {
            DebugLog.e(TAG, "parse()", e);
            info = new TemplateInfo();
        }
        return info;
    }

    @Override
    public String toString() {
        return "TemplateInfo [id=" + id + ", name=" + name + ", type=" + type + ", json=" + json
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in CREATOR.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(json);
    }

    public static final Parcelable.Creator<TemplateInfo> CREATOR = new Creator<TemplateInfo>() {
        @Override
        public TemplateInfo createFromParcel(Parcel source) {
            TemplateInfo info = new TemplateInfo();
            info.id = source.readString();
            info.name = source.readString();
            info.type = source.readString();
            info.json = source.readString();
            return info;
        }

        @Override
        public TemplateInfo[] newArray(int size) {
            return new TemplateInfo[size];
        }
    };
}
