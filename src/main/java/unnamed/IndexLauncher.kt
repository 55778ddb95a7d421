/*
 * Runs the indexer on a new thread with "-k", each input path and then the output path as
 * arguments; exceptions are printed rather than rethrown. waitForInterrupt parks the caller on a
 * lock that nothing notifies.
 */
package unnamed

import com.evretor.lang.java.index.JavaIndexer
import java.io.File

fun startIndexing(files: Array<File>, output: File) : Thread {
    val t = Thread(Runnable {
        try {
            val filenames = ArrayList<String>().apply {
                add("-k")
                for (f in files)
                    add(f.path)
                add(output.path)
            }
            JavaIndexer.run(filenames.toTypedArray())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    })
    t.start()
    return t
}

/** Blocks the calling thread until it is interrupted. */
@Throws(InterruptedException::class)
fun waitForInterrupt() {
    val lock = Object()
    synchronized(lock) {
        // The loop absorbs spurious wakeups, so only an interrupt ends the wait.
        while (true) lock.wait()
    }
}
