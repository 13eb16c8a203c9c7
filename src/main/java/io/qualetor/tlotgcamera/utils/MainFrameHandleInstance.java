/*
 * Lazily created singleton that turns device events into Android broadcasts. Each broadcast is an
 * Intent carrying one of four action strings and no extras. Receivers filter on these constants to
 * learn that a device was found, registered, failed to register or went offline.
 */
package io.qualetor.tlotgcamera.utils;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainFrameHandleInstance {
    private static MainFrameHandleInstance instance;
    private static Lock reentantLock = new ReentrantLock();
    public final static String DEVICE_OFFLINE_NOTIFY = "DEVICE_OFFLINE_NOTIFY";
    public final static String DEVICE_FIND_NOTIFY = "DEVICE_FIND_NOTIFY";
    public final static String DEVICE_REGIST_SUCCFUL_NOTIFY = "DEVICE_REGIST_SUCCFUL_NOTIFY";
    public final static String DEVICE_REGIST_ERROR_NOTIFY = "DEVICE_REGIST_ERROR_NOTIFY";

    /**
     * The second check after taking the lock means two threads that both pass the first null check
     * still build only one instance.
     */
    public static MainFrameHandleInstance getInstance(){
        if(instance == null){
            try{
                reentantLock.lock();
                if(instance == null){
                    instance = new MainFrameHandleInstance();
                }
            }finally {
                // Unlocking in finally keeps a throwing constructor from leaving the lock held for
                // later callers.
                reentantLock.unlock();
            }

        }
        return instance;
    }

    /**
     * The broadcast goes out through the caller's context, so the same context must stay valid for
     * the duration of the call.
     */
    public void sendDeviceOfflineBoradcastNotify(Context context){
        Intent intent = new Intent();
        intent.setAction(DEVICE_OFFLINE_NOTIFY);
        context.sendBroadcast(intent);
    }

    public void sendFindDeivceBoradcastNotify(Context context){
        Intent intent = new Intent();
        intent.setAction(DEVICE_FIND_NOTIFY);
        context.sendBroadcast(intent);
    }

    public void sendRegistSuccfulBoradcastNotify(Context context){
        Intent intent = new Intent();
        intent.setAction(DEVICE_REGIST_SUCCFUL_NOTIFY);
        context.sendBroadcast(intent);
    }

    public void sendRegistErrorBoradcastNotify(Context context){
        Intent intent = new Intent();
        intent.setAction(DEVICE_REGIST_ERROR_NOTIFY);
        context.sendBroadcast(intent);
    }

}
