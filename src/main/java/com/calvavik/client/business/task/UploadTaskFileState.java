package com.calvavik.client.business.task;

/**
 * 任务中每个样本的上传状态
 *          upload_unStatrt = 1;    未开始上传
 *          upload_statrting = 2;   正在上传中...
 *          upload_azureFinish = 3; 已成功上传到客户Azure平台
 *          upload_serverFinish = 4;已成功上传2个平台显示已完成
 *          upload_fail = 5;        上传失败  可以再次点击上传
 *          upload_fail_not_agin = 6; 上传失败  完成上传 ，不可以再次点击上传 ，次状态为针对转换过程中,上传之前就已经失败的状态
 */
public class UploadTaskFileState
{
    /**
     * The states are numbered 1 to 6 in the order listed above; 0 is not one of them.
     */
    public static int upload_unStatrt = 1;

    public static int upload_statrting = 2;

    public static int upload_azureFinish = 3;

    public static int upload_serverFinish = 4;

    public static int upload_fail = 5;

    public static int upload_fail_not_agin = 6;

}
