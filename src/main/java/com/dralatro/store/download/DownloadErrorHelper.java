/*
 * Integer codes passed as Message.what from DownloadRunnable to its handler, which dispatches on
 * exact equality, so their numeric order carries no meaning.
 */
package com.dralatro.store.download;

public class DownloadErrorHelper {

    public static final int DOWNLOAD_START = 0x254, DOWNLOADING = 0x256, DOWNLOAD_SUCCESS = 0x255;

    public static final int DOWNLOAD_FILE_EXCEPTION = 0x258;
    public static final int DOWNLOAD_CANCEL = 0x257;

    /**
     * DownloadRunnable's handler treats this value as one more error code; no code here applies it
     * as a bit mask.
     */
    public static final int DOWNLOAD_ERROR_MASK =                    0x0000FFF0;

    /**
     * The file cannot be created.
     */
    public static final int DOWNLOAD_FILE_CREATE_FAILE =          0x00010000;


    /**
     * The download failed.
     */
    public static final int   DOWNLOAD_ERROR_UNKNOWN =  0x0000FFF2;

    public static final int   DOWNLOAD_ERROR_WRITE_FILE =     0x0000FFF1;

    /** The NetWork is error **/
    public static final int DOWNLOAD_ERROR_NET =                  0x0000FFF4;
    /** OutOfSpace is error **/
    public static final int DOWNLOAD_OUT_OF_SPACE =                  0x0000FFF8;


}
