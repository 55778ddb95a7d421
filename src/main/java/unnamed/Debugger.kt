/*
 * Abstract helper that runs a copy on a background task submitted to AppContext, first cancelling
 * any stored earlier task and waiting on it inside the new task before doCopy runs.
 */
package unnamed

import com.evretor.app.core.AppContext
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Future

/**
 * Runs [doCopy] on a background task.
 */
abstract class Debugger {
    private var task: Future<Unit>? = null

    fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
        val previousTask = task
        previousTask?.cancel(true)
        task = AppContext.submit {
            if (previousTask != null) {
                ToastUtils.awaitQuietly(previousTask)
            }
            doCopy(inputStream, outputStream)
        }
    }

    abstract fun doCopy(inputStream: InputStream, outputStream: OutputStream)
}
