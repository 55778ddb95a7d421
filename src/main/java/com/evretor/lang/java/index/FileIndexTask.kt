/*
 * Watches one file, re-indexing it through JavaIndexer.indexPath after a write and removing its
 * entries from the indexer's database when it is deleted.
 */
package com.evretor.lang.java.index

import com.evretor.filemanager.FileObserver
import unnamed.IndexStore
import java.io.File
import java.io.IOException

class FileIndexTask(private val indexer: JavaIndexer,
                    private val source: File,
                    file: File) : FileObserver(file) {
    override fun onClosedWrite(file: File) {
        try {
            indexer.indexPath(file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onDeleted(file: File) {
        IndexStore.removeFileIndex(file, indexer.database)
    }
}
