package unnamed

import java.io.InputStream
import java.io.OutputStream

/**
 * The debugger of a Java editor: the program itself is started by `javabuilder -r -d PORT`
 * (JavaEditorWindow.debug); its streams are copied through [Debugger.copyStream].
 */
class JavaDebugger : Debugger() {

    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    override fun doCopy(inputStream: InputStream, outputStream: OutputStream) {
        inputStream.copyTo(outputStream)
        outputStream.flush()
    }
}
