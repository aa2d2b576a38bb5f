/*
 * Integer codes for a task's progress as shown in the app; the private constructor limits the
 * class to its constants.
 */
package com.calvavik.client.business.task;

/**
 * 项目状态
 */
public final class TaskStatus
{
    private TaskStatus()
    {

    }

    /**
     * “正在进行”(taskstate:1)=>(我的任务栏：需要申请或者申请失败)
     */
    public static final int NEEDAPPLY = 0;

    /**
     * “正在进行”(taskstate:1)=>(我的任务栏：申请成功，正在进行)
     */
    public static final int GOING = 1;

    /**
     * “正在审核”(taskstate:2)
     */
    public static final int REVIEWING = 2;

    /**
     * “应完成”(taskstate:3)
     */
    public static final int FINISHED = 3;
}
