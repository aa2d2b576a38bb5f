/*
 * Holds the upload statistics of one task, read from a server JSON reply: data, qualified and
 * unqualified counts, plus the last upload time, creation time and qualified percentage kept as
 * strings. parse first passes the reply to RequestResult.parse, then copies each of these keys it
 * finds; toString prints all six values for logging.
 */
package com.calvavik.client.business.task;

import com.calvavik.client.base.DebugLog;
import com.calvavik.client.framework.net.RequestResult;

import org.json.JSONObject;

class TaskStateInfo extends RequestResult
{
    private static final String TAG = TaskStateInfo.class.getSimpleName();

    /**
     * 最后一次上传的时间
     */
    private String lastUploadTime;

    /**
     * 数据的个数
     */
    private int dataCount;

    /**
     * 合格的个数
     */
    private int qualifiedCount;

    /**
     * 不合格的个数
     */
    private int unqualifiedCount;

    /**
     * 任务创建时间
     */
    private String createTime;

    /**
     * 合格百分比
     */
    private String qualifiedPercent;

    public String getLastUploadTime()
    {
        return lastUploadTime;
    }

    public void setLastUploadTime(String lastUploadTime)
    {
        this.lastUploadTime = lastUploadTime;
    }

    public int getDataCount()
    {
        return dataCount;
    }

    public void setDataCount(int dataCount)
    {
        this.dataCount = dataCount;
    }

    public int getQualifiedCount()
    {
        return qualifiedCount;
    }

    public void setQualifiedCount(int qualifiedCount)
    {
        this.qualifiedCount = qualifiedCount;
    }

    public int getUnqualifiedCount()
    {
        return unqualifiedCount;
    }

    public void setUnqualifiedCount(int unqualifiedCount)
    {
        this.unqualifiedCount = unqualifiedCount;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public String getQualifiedPercent()
    {
        return qualifiedPercent;
    }

    public void setQualifiedPercent(String qualifiedPercent)
    {
        this.qualifiedPercent = qualifiedPercent;
    }

    /**
     * Absent keys leave a field at its previous value, which is 0 or null on a fresh object. A key
     * of the wrong type, such as a text dataCount, throws inside the try; the error is logged,
     * fields read before it keep their new values, and later ones stay as they were.
     */
    public TaskStateInfo parse(String jsonStr)
    {
        // The base class parses the same string on its own before the task fields are read.
        super.parse(jsonStr);
        try
        {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("dataCount"))
            {
                dataCount = jsonObject.getInt("dataCount");
            }
            if (jsonObject.has("qualifiedCount"))
            {
                qualifiedCount = jsonObject.getInt("qualifiedCount");
            }

            if (jsonObject.has("unqualifiedCount"))
            {
                unqualifiedCount = jsonObject.getInt("unqualifiedCount");
            }

            if (jsonObject.has("lastUploadTime"))
            {
                lastUploadTime = jsonObject.getString("lastUploadTime");
            }
            if (jsonObject.has("createTime"))
            {
                createTime = jsonObject.getString("createTime");
            }
            if (jsonObject.has("qualifiedPercent"))
            {
                qualifiedPercent = jsonObject.getString("qualifiedPercent");
            }

        } catch (Exception e)
        {
            DebugLog.e(TAG, "parse()", e);
        }

        // Returns this object even after a parse error, so callers can chain the call on a new
        // instance.
        return this;
    }

    @Override
    public String toString()
    {
        return "TaskStateInfo [lastUploadTime=" + lastUploadTime + ", dataCount="
                + dataCount + ", qualifiedCount=" + qualifiedCount
                + ", unqualifiedCount=" + unqualifiedCount + ", createTime="
                + createTime + ", qualifiedPercent=" + qualifiedPercent + "]";
    }

}
