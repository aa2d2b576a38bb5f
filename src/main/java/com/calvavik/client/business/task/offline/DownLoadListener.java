/*
 * Reports a download's progress amounts and any failure as an error code.
 */
package com.calvavik.client.business.task.offline;

public interface DownLoadListener {
    
    void onProgress(long downloaded,long total);
    
    void onError(int errorCode);

}
