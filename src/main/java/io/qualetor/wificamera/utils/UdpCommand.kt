/*
 * Sends one text command to a device over UDP and reports either its single reply or a failure
 * through the listener.
 */
package io.qualetor.wificamera.utils

import io.qualetor.wificamera.listener.ConnectStatusListener
import io.qualetor.wificamera.models.DeviceInfo

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

object UdpCommand {
    //发送Udp信息
    fun sendData(command: String, info: DeviceInfo, listener: ConnectStatusListener) {
        var ds: DatagramSocket? = null
        try {
            //初始化UDP客户端，发送监听数据
            ds = DatagramSocket()
            val sendBuf = command.toByteArray()
            val address = InetAddress.getByName(info.deviceIP)
            // A null devicePort or an IP that cannot be resolved throws here, and that also ends
            // in onFailure.
            val sendPacket = DatagramPacket(sendBuf, sendBuf.size, address, info.devicePort!!)
            //发送数据
            ds.send(sendPacket)
            val rev = ByteArray(1024)
            val revPacket = DatagramPacket(rev, rev.size)
            // The call blocks for up to 2000 ms waiting for one reply; a timeout throws and ends
            // in onFailure.
            ds.soTimeout = 2000
            //接收返回数据
            ds.receive(revPacket)
            // Bytes past the 1024-byte buffer are cut off, and only the received length is
            // decoded.
            listener.onSuccess(String(revPacket.data,0,revPacket.length))
        } catch (e: Exception) {
            listener.onFailure()
            e.printStackTrace()
        } finally {
            ds?.close()
        }
    }
}
