/*
 * Shared constants for the camera app: folder names, layout and result codes, media and share MIME
 * types, and file extensions.
 */
package io.qualetor.wificamera.content

/**
 * app lib use constants
 */
object LibContants {

    const val TEMP_PATH = "/temp/"
    const val  VIDEO_PATH = "video/"

    const val Layout_Default = 10
    const val Layout_Gallery = 11
    const val Layout_Photo = 12
    const val Layout_Record = 13
    const val Layout_Start_Record = 14
    const val Layout_Stop_Record = 15

    /**
     * Snapshot codes 1 to 3 and record codes 4 to 6 use distinct values.
     */
    const val Snapshot_Success = 1
    const val Snapshot_Wait = 2
    const val Snapshot_No_Card = 3

    const val Record_Start = 4
    const val Record_Wait = 5
    const val Record_No_Card = 6

    const val Media_Type_Photo = "photo"
    const val Media_Type_Video = "video"

    const val Share_Photo = "image/*"
    const val Share_Video = "video/*"

    const val PICTURE_TYPE = ".jpg"
    const val Provider = ".fileprovider"

    /**
     * Two case variants of the video extension are listed.
     */
    const val VIDEO_TYPE = ".MP4"
    const val VIDEO_TYPE2 = ".mp4"
    const val VIDEO_TEMP_TYPE = ".avi"
}
