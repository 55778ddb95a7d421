/*
 * Keeps the index in step with a watched directory by re-indexing written files, removing the
 * index entries of deleted files, and starting a new watcher for each created subdirectory.
 */
package com.evretor.lang.java.index

import unnamed.DirectoryWatcher
import unnamed.IndexStore
import java.io.File
import java.io.IOException

class DirectoryIndexTask(
        private val indexer: JavaIndexer,
        private val list: ArrayList<Any>,
        directory: File,
        watchedDir: File)
    : DirectoryWatcher(watchedDir) {

    override fun onCloseWrite(file: File) {
        try {
            indexer.indexPath(file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreate(file: File) {
        if (file.isDirectory) {
            // The child watcher shares this task's list, so the shutdown loop in JavaIndexer.main
            // also stops watchers added after startup.
            val watcher = DirectoryIndexTask(indexer, list, file, file)
            watcher.startWatching()
            list.add(watcher)
        }
    }

    override fun onDelete(file: File) {
        IndexStore.removeFileIndex(file, indexer.database)
    }
}
