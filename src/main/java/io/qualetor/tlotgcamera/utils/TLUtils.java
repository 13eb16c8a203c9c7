/*
 * Lazily built singleton that shares a video-saving flag and the device info map, which
 * TLOtgCamera sets before launching the camera.
 */
package io.qualetor.tlotgcamera.utils;

import java.util.HashMap;

public class TLUtils {
    private static volatile TLUtils tlUtils;
    private TLUtils(){}

    public static TLUtils getInstance(){
        if(tlUtils == null){
            synchronized (TLUtils.class){
                if (tlUtils == null){
                    TLUtils utils = new TLUtils();
                    utils.isSavingVideo = false;
                    utils.deviceInfo = new HashMap();
                    // Both fields are set before the instance is published to the volatile field,
                    // so no thread can see them unset.
                    tlUtils = utils;
                }
            }
        }
        return tlUtils;
    }

    public boolean isSavingVideo;

    public HashMap deviceInfo;


}
