package com.calvavik.client.business.task;

/**
 * 项目类型
 */
public final class TaskType
{
    /**
     * Holds int type codes only; the private constructor keeps it from ever being instantiated.
     */
    private TaskType()
    {

    }

    public static final int RECORD = 1;// record task

    public static final int PHONERECORD = 2;

    public static final int PICTURE = 3;

    public static final int WRITE = 4;

    public static final int OBD = 5;

    public static final int UPLOADFILE = 6;

    public static final int SAMPLE_PICTURE = 7;//sample for local album

    public static final int MESSAGE_PICTURE = 8;// sample for message

}
