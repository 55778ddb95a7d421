/*
 * Watches a directory tree by attaching one FileObserver to the directory and one to each
 * subdirectory that FileFinder returns. Each observer turns its event bitmask into calls on
 * overridable hooks. startWatching creates the observers, each of which starts watching as soon as
 * it is built, and stopWatching stops and discards them. Starting again without stopping adds a
 * second set of observers.
 */
package unnamed

import android.os.FileObserver
import java.io.File

open class DirectoryWatcher(val directory: File) {
    /**
     * Holds one observer per watched directory; filled by startWatching and emptied by
     * stopWatching.
     */
    private val observers = ArrayList<DirectoryEventObserver>()

    init {
        if (!directory.isDirectory) {
            throw IllegalArgumentException(directory.path + " is not a directory or doesn't exist")
        }
    }

    fun startWatching() {
        observers.add(DirectoryEventObserver(directory))
        // The directory filter limits the extra observers to subdirectories, since a FileObserver
        // reports only on its own path and that path's entries.
        for (d in FileFinder.findFiles(directory, ".*", FileFinder.FILTER_DIRECTORIES)) {
            observers.add(DirectoryEventObserver(d))
        }
    }

    fun stopWatching() {
        for (o in observers) o.stopWatching()
        observers.clear()
    }

    open fun onAccess(file: File) {}

    open fun onAttrib(file: File) {}

    open fun onCloseNoWrite(file: File) {}

    open fun onCloseWrite(file: File) {}

    open fun onCreate(file: File) {}

    open fun onDelete(file: File) {}

    open fun onModify(file: File) {}

    open fun onMovedFrom(file: File) {}

    open fun onMovedTo(file: File) {}

    open fun onMoveSelf(file: File?) {}

    open fun onOpen(file: File) {}

    private inner class DirectoryEventObserver(private val directory: File) : FileObserver(directory.path) {

        init {
            if (!directory.isDirectory) {
                throw IllegalArgumentException("The passed file is not a directory")
            }
            // Watching begins as soon as the observer is created, so no separate start call is
            // needed.
            startWatching()
        }

        override fun onEvent(event: Int, path: String?) {
            // A null path means the event concerns the observed directory itself.
            val file = if (path != null) File(directory.path + "/" + path) else directory
            // The event is a bitmask, so each flag is tested on its own and a single event can
            // reach several hooks.
            if (event and FileObserver.ACCESS != 0) {
                this@DirectoryWatcher.onAccess(file)
            }
            if (event and FileObserver.ATTRIB != 0) {
                this@DirectoryWatcher.onAttrib(file)
            }
            if (event and FileObserver.CLOSE_NOWRITE != 0) {
                this@DirectoryWatcher.onCloseNoWrite(file)
            }
            if (event and FileObserver.CLOSE_WRITE != 0) {
                this@DirectoryWatcher.onCloseWrite(file)
            }
            if (event and FileObserver.CREATE != 0) {
                this@DirectoryWatcher.onCreate(file)
            }
            if (event and FileObserver.DELETE != 0) {
                this@DirectoryWatcher.onDelete(file)
            }
            if (event and FileObserver.DELETE_SELF != 0) {
                // Self events report the directory this observer covers, which may be a
                // subdirectory of the watcher's root.
                this@DirectoryWatcher.onDelete(directory)
            }
            if (event and FileObserver.MODIFY != 0) {
                this@DirectoryWatcher.onModify(file)
            }
            if (event and FileObserver.MOVED_FROM != 0) {
                this@DirectoryWatcher.onMovedFrom(file)
            }
            if (event and FileObserver.MOVED_TO != 0) {
                this@DirectoryWatcher.onMovedTo(file)
            }
            if (event and FileObserver.MOVE_SELF != 0) {
                this@DirectoryWatcher.onMoveSelf(directory)
            }
            if (event and FileObserver.OPEN != 0) {
                this@DirectoryWatcher.onOpen(file)
            }
        }
    }
}
