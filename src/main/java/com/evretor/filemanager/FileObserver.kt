/*
 * Lets many observers share one android.os.FileObserver per watched File. startWatching finds or
 * creates the PathWatcher for the observer's file, and reference counting starts the native watch
 * on first use and stops it on the last. Two process-wide lists join all instances: currently
 * watching PathWatchers and active observers. Each native event is split by mask bit and sent to
 * every active observer whose file is equal, and a file must be set before startWatching.
 */
package com.evretor.filemanager

import java.io.File

open class FileObserver {

    var file: File? = null
        set(value) {
            // Setting an equal file does nothing, so the existing watch is not torn down and
            // rebuilt.
            if (field == value) return
            // A watching observer moves its watch to the new file
            val wasWatching = watching
            // Must run before the field changes, because the watcher lookup uses the current file
            // and would otherwise release the wrong watcher.
            stopWatching()
            field = value
            if (wasWatching) startWatching()
        }

    private var watching: Boolean = false

    private val watcher: PathWatcher
        get() = watchers.firstOrNull { file == it.file } ?: PathWatcher(file!!)

    private class PathWatcher : android.os.FileObserver {

        private var watchCount: Int = 0
        val file: File

        constructor(file: File) : super(file.path) {
            this.file = file
        }

        override fun startWatching() {
            // Only the first start attaches the native watch, and later starts just add to the
            // count.
            if (++watchCount == 1) {
                super.startWatching()
                watchers.add(this)
            }
        }

        override fun stopWatching() {
            // The last stop detaches and unregisters; stopping more often than starting drives the
            // count below zero and throws.
            if (--watchCount == 0) {
                super.stopWatching()
                watchers.remove(this)
            } else if (watchCount < 0) {
                throw IllegalStateException("This observer wasn't watching")
            }
        }

        override fun onEvent(event: Int, path: String?) {
            // The event path is relative to the watched directory; null means the event concerns
            // the watched file itself.
            val file = path?.let { File(this.file.path + "/" + it) } ?: this.file

            // Filtering makes a separate list, so callbacks that stop or start watching do not
            // change the list being looped over.
            val observers = activeObservers.filter { this.file == it.file }
            for (obs in observers) {
                // One mask can carry several bits, and each set bit fires its callback in this
                // fixed order; the self events report the watched file rather than a child.
                if (event and ACCESS != 0) obs.onAccess(file)
                if (event and ATTRIB != 0) obs.onAttrib(file)
                if (event and CLOSE_NOWRITE != 0) obs.onClosedNoWrite(file)
                if (event and CLOSE_WRITE != 0) obs.onClosedWrite(file)
                if (event and CREATE != 0) obs.onCreated(file)
                if (event and DELETE != 0) obs.onDeleted(file)
                if (event and DELETE_SELF != 0) obs.onDeleted(this.file)
                if (event and MODIFY != 0) obs.onModified(file)
                if (event and MOVED_FROM != 0) obs.onMovedFrom(file)
                if (event and MOVED_TO != 0) obs.onMovedTo(file)
                if (event and MOVE_SELF != 0) obs.onMoveSelf(this.file)
                if (event and OPEN != 0) obs.onOpen(file)
            }
        }


    }

    constructor() {}

    constructor(file: File) {
        this.file = file
    }


    // Begin watching observations.
    fun startWatching() {
        if (file == null) {
            throw IllegalStateException("A file should be specified before starting observation.")
        }

        // A repeated start is ignored, so each observer adds at most one count to its watcher.
        if (watching) {
            return
        }

        watcher.startWatching()
        activeObservers.add(this)
        watching = true
    }

    // Stop watching observations.
    fun stopWatching() {
        // An observer that is not watching returns here, so it never lowers the shared count.
        if (!watching) {
            return
        }

        watcher.stopWatching()
        activeObservers.remove(this)
        watching = false
    }

    /**
     * Callbacks do nothing by default, so subclasses override only the events they need.
     */
    open fun onCreated(file: File) {}

    open fun onClosedWrite(file: File) {}

    open fun onModified(file: File) {}

    open fun onDeleted(file: File) {}

    open fun onMovedTo(file: File) {}

    open fun onMovedFrom(file: File) {}

    open fun onAccess(file: File) {}

    open fun onAttrib(file: File) {}

    open fun onClosedNoWrite(file: File) {}

    open fun onMoveSelf(file: File) {}

    open fun onOpen(file: File) {}

    companion object {

        // Path watchers that are currently watching.
        private val watchers = ArrayList<PathWatcher>()

        // List of active observers.
        private val activeObservers = ArrayList<FileObserver>()
    }
}
