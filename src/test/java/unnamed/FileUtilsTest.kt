/*
 * Checks FileUtils with native graphics. A sized GradientDrawable must be drawn into a bitmap.
 * Neither checking whether a plain file is openable nor decoding a PNG thumbnail may leave a
 * descriptor open. openStreams counts the links under /proc/self/fd that resolve to the file, so
 * that check needs a system with that directory.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.evretor.filemanager.FileNode
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileUtilsTest {

    // How many of this process's open files are this file
    private fun openStreams(file: File) = File("/proc/self/fd").listFiles()!!
        .count { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() == file.canonicalFile.toPath() }

    @Test
    fun aShapeDrawableIsDrawnIntoItsBitmap() {
        val shape = GradientDrawable().apply { setColor(Color.RED); setSize(4, 4) }
        // The 4 by 4 red shape fills the bitmap, so the pixel at 2,2 is red.
        assertEquals(Color.RED, FileUtils.toBitmap(shape).getPixel(2, 2))
    }

    @Test
    fun checkingAPlainFileForArchivesAndDecodingAThumbnailLeaveNoStreamOpen() {
        val dir = Files.createTempDirectory("files").toFile()
        val text = File(dir, "notes.txt").apply { writeText("just text") }
        assertFalse(FileNode(text).isOpenable)
        val png = File(dir, "dot.png")
        // use closes the stream once the 2 by 2 PNG is written, so the test itself holds no
        // descriptor on it.
        png.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNotNull(FileUtils.decodeSampledBitmap(RuntimeEnvironment.getApplication(), FileNode(png)))
        // Both counts must be zero after the calls return.
        assertEquals(listOf(0, 0), listOf(openStreams(text), openStreams(png)))
    }
}
