/*
 * Sorts media by reading each entry's file modification time and comparing rhs against lhs, so
 * later times come first.
 */
package io.qualetor.wificamera.utils

import io.qualetor.wificamera.models.MediasInfo

import java.io.File
import java.util.Comparator

/**
 * Newest first, by the files' modification dates.
 */
class MediaComparatorByDate : Comparator<MediasInfo> {
    override fun compare(lhs: MediasInfo, rhs: MediasInfo): Int {
        return File(rhs.filePath ?: "").lastModified().compareTo(File(lhs.filePath ?: "").lastModified())
    }
}
