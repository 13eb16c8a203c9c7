/*
 * Deletes a file or a whole directory tree depth-first, removing children before the directory
 * that holds them.
 */
package io.qualetor.wificamera.utils

import java.io.File

object FileUtil {
    fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory){
            val children = dir.list()
            for (child: String in children){
                if(!deleteDir(File(dir,child))){
                    // Stops at the first child that fails to delete and leaves the rest in place.
                    return false
                }
            }
        }
        return dir.delete()
    }
}
