/*
 * A process-wide singleton holding the recording flag, device info and video path. It is created
 * lazily with double-checked locking on the volatile field, so only one instance is ever
 * published.
 */
package com.rennedor.nativelibs;

import java.util.HashMap;

public class MLUtils {
    private static volatile MLUtils mlUtils;
    private MLUtils(){}

    public static MLUtils getInstance(){
        if(mlUtils == null){
            synchronized (MLUtils.class){
                if (mlUtils == null){
                    mlUtils = new MLUtils();
                    mlUtils.isSavingVideo = false;
                    mlUtils.deviceInfo = new HashMap();
                }
            }
        }
        return mlUtils;
    }

    public boolean isSavingVideo;

    public HashMap deviceInfo;

    /** The AVI being recorded; set on message 16, converted by ImageViewActivity.saveVideo. */
    public String videoPath;
}
