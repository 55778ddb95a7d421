package com.evretor.lang.java.index

import unnamed.DirectoryWatcher
import unnamed.IndexStore
import java.io.File
import java.io.IOException

class DirectoryIndexTask(
        private val indexer: JavaIndexer,
        private val list: ArrayList<Any>,
        private val directory: File,
        watchedDir: File)
    : DirectoryWatcher(watchedDir) {

    override fun onFile(file: File) {
        try {
            indexer.indexPath(file)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onDirectory(file: File) {
        if (file.isDirectory) {
            val watcher = DirectoryWatcher(file)
            watcher.startWatching()
            list.add(watcher)
        }
    }

    override fun onRemoved(file: File) {
        IndexStore.removeFileIndex(file, indexer.database)
    }
}
