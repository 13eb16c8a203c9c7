/*
 * Holds a media save path and a UVCDevice together in one object, which MainActivity receives
 * through EventBus. The constructor logs both values. setInfo replaces both without logging.
 */
package io.qualetor.otgcamera.event

import android.util.Log

import io.qualetor.otgcamera.camera.UVCDevice

class OTGDeviceInfoEvent {
    /**
     * 当前连接的媒体的保存路径
     */
    var mediaPath: String
    /**
     * USB 设备信息
     */
    var deviceInfo: UVCDevice

    constructor(mediaPath: String, deviceInfo: UVCDevice) {
        this.mediaPath = mediaPath
        this.deviceInfo = deviceInfo
        // Logged at error level when the event is built; setInfo does not log.
        Log.e(TAG, this.mediaPath)
        Log.e(TAG, this.deviceInfo.deviceName)
    }

    /**
     * 设置参数
     * @param mediaPath
     * @param deviceInfo
     */
    fun setInfo(mediaPath: String, deviceInfo: UVCDevice) {
        this.mediaPath = mediaPath
        this.deviceInfo = deviceInfo
    }

    companion object {
        private const val TAG = "OTG Device Info"
    }
}
