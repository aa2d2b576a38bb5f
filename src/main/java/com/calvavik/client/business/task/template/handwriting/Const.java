/*
 * Directory names and file suffixes used by the handwriting package to name stored samples, their
 * upload markers, images and logs.
 */
package com.calvavik.client.business.task.template.handwriting;

public final class Const {

    static final String DIR_HND = "hnd/";
    static final String DIR_JPG = "jpg/";
    
    static final String FILE_SUFFIX_ENC = ".hnd.enc";
    static final String FILE_SUFFIX_UPLOADED = ".hnd.enc.uploaded";
    static final String FILE_SUFFIX_JPG = ".jpg";
    static final String FILE_SUFFIX_LOG = ".log";
    
}
