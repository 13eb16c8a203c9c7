/*
 * Mutable, serializable holder for a device's descriptive strings (name, description, path, URL,
 * IP), its port and two integer type codes; strings start null, numbers 0, and toString lists
 * every field.
 */
package io.qualetor.wificamera.models

import java.io.Serializable

class DeviceInfo : Serializable {
    var deviceName : String? = null
    var deviceDes : String? = null
    var devicePath : String? = null
    var deviceUrl : String? = null
    var deviceIP : String? = null
    var devicePort : Int? = 0
    var deviceType : Int? = 0

    var mediaType : Int? = 0

    override fun toString(): String {
        return "DeviceInfo(deviceName=$deviceName, deviceDes=$deviceDes, devicePath=$devicePath, deviceUrl=$deviceUrl, deviceIP=$deviceIP, devicePort=$devicePort, deviceType=$deviceType, mediaType=$mediaType)"
    }
}
