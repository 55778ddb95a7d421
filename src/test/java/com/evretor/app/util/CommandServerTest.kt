/*
 * Talks to the app's command server over a loopback socket: each send writes one command,
 * half-closes the socket and reads the whole reply. The test checks that an unknown command gets
 * an empty reply, that open shows the file in an editor window once the main looper runs, and that
 * contenturi answers with the FileProvider URI for the path.
 */
package com.evretor.app.util

import com.evretor.app.core.AppContext
import com.evretor.app.core.AppTestSupport
import com.evretor.editor.EditorWindow
import java.io.File
import java.net.InetAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommandServerTest {
    /**
     * These fields are built for each test, so every test launches its own app; launch() first
     * destroys the apps left by earlier tests.
     */
    private val app = AppTestSupport.launch()
    private val context = AppTestSupport.appContext(app)

    private fun send(command: String): String =
        Socket(InetAddress.getLoopbackAddress(), AppContext.port.toInt()).use { socket ->
            socket.soTimeout = 10000
            socket.getOutputStream().write(command.toByteArray())
            // shutdownOutput marks the end of the command; readBytes then reads until the server
            // closes, and soTimeout limits each read to 10 seconds.
            socket.shutdownOutput()
            String(socket.getInputStream().readBytes())
        }

    @Test
    fun openShowsTheFileOnTheMainThreadAndContenturiAnswersTheProviderUri() {
        val file = File(AppContext.workspacePath, "note.txt").apply { writeText("note") }
        // an unknown command answers nothing and the server keeps serving
        assertEquals("", send("bogus x"))
        assertEquals("", send("open " + file.path))
        // open hands its work to the main thread, so the editor window appears only after idle().
        AppTestSupport.idle()
        assertTrue(context.windowManager.windows.filterIsInstance<EditorWindow>().any { it.file == file })

        val uri = send("contenturi " + file.path)
        assertTrue(uri, uri.startsWith("content://com.evretor.editor.java.FileProvider/") && uri.endsWith("/note.txt"))
    }
}
