/*
 * A single Robolectric test checks that a FileObserver whose file is reassigned after
 * startWatching reports files created in the new folder.
 */
package com.evretor.filemanager

import com.evretor.app.core.AppTestSupport
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileObserverTest {

    @Test
    fun anObserverGivenAnotherFolderWhileWatchingWatchesThatOneAndStops() {
        val first = Files.createTempDirectory("first").toFile()
        val second = Files.createTempDirectory("second").toFile()
        val created = CopyOnWriteArrayList<File>()
        val observer = object : FileObserver(first) {
            override fun onCreated(file: File) { created.add(file) }
        }
        observer.startWatching()
        // Reassigned while watching, with no restart call afterwards, so assigning the folder
        // alone has to move the watch.
        observer.file = second
        File(second, "new.txt").writeText("n")
        // Only the creation in second is awaited, and the watch is stopped at the end.
        AppTestSupport.waitFor(15000) { File(second, "new.txt") in created }
        observer.stopWatching()
    }
}
