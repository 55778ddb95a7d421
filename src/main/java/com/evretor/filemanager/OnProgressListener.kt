/*
 * Receives progress values; PathNode.getChildren reports 100 after listing.
 */
package com.evretor.filemanager

interface OnProgressListener {
    fun onProgress(progress: Long)
}
