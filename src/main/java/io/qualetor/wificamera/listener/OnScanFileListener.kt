/*
 * Callback interface whose single method, scanFile, takes no arguments and returns nothing.
 */
package io.qualetor.wificamera.listener

/**
 * 扫描sd卡完成监听
 *
 */
interface OnScanFileListener {
    fun scanFile()
}
