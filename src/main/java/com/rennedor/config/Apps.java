/*
 * Process-wide setup: creates the shared MLCamera command socket when the application starts, and
 * stops and clears it in onTerminate.
 */
package com.rennedor.config;

import android.app.Application;

import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.MLCamera;

public class Apps extends Application {
    public static CmdSocket cmdSocket = null;
    public static String defaultIpAddr = "192.168.10.123";


    @Override
    public void onCreate() {
        super.onCreate();
        MLCamera.cmdSocket = new CmdSocket(getApplicationContext());
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        MLCamera.cmdSocket.stopSocket();
        MLCamera.cmdSocket = null;
    }
}
