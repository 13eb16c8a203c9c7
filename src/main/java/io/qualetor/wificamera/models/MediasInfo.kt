package io.qualetor.wificamera.models

import java.io.Serializable

/**
 * A photo or video on storage: type 1 photo, 2 video.
 */
class MediasInfo(var filePath: String?, var fileName: String?, var type: Int) : Serializable
