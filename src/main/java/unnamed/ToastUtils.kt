/*
 * Static helpers callable from Java and Kotlin. They format byte counts, show toasts from any
 * thread, and read, name or copy file and content URIs. File URIs are handled as plain paths, and
 * content URIs go through the context's content resolver. copyUriToCache gives callers a File
 * whatever the scheme.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.evretor.app.core.AppContext
import com.evretor.filemanager.FileManager
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.Future

class ToastUtils {
    companion object {

        private val kilobyte = BigDecimal(1024)
        private val megabyte = kilobyte.multiply(BigDecimal(1024))
        private val gigabyte = megabyte.multiply(BigDecimal(1024))

        @JvmStatic
        fun formatSize(bytes: Long): String {
            return if (bytes == 0L) "0 bytes" else {
                // Scale 2 carries two decimals through the BigDecimal division operator, which
                // keeps the dividend's scale. For example, 1536 bytes gives 1536.00 / 1024 = 1.50,
                // printed as "1.5 kb", and 500 bytes prints as "500 bytes".
                val size = BigDecimal(bytes).setScale(2)
                when {
                    size < kilobyte -> "${size.stripTrailingZeros().toPlainString()} bytes"
                    size < megabyte -> "${(size / kilobyte).stripTrailingZeros().toPlainString()} kb"
                    size < gigabyte -> "${(size / megabyte).stripTrailingZeros().toPlainString()} mb"
                    else -> "${(size / gigabyte).stripTrailingZeros().toPlainString()} gb"
                }
            }
        }

        @JvmStatic
        fun showToast(context: Context, message: CharSequence) {
            // Off the main thread, the call reposts itself to the main thread, where this check
            // passes and the toast is shown.
            if (DimensionUtils.isOnMainThread()) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            } else {
                AppContext.post { showToast(context, message) }
            }
        }

        @JvmStatic
        fun getChildViews(viewGroup: ViewGroup): List<View> {
            // Copies the children in index order, so the result is a snapshot that later child
            // changes don't affect.
            val views = ArrayList<View>()
            for (i in 0 until viewGroup.childCount) {
                views.add(viewGroup.getChildAt(i))
            }
            return views
        }

        @JvmStatic
        fun <V> awaitQuietly(future: Future<V>?) {
            // Blocks until the future finishes. A null future returns at once, a cancelled one is
            // ignored, and other failures from get still propagate.
            try {
                future?.get()
            } catch (e: CancellationException) {
            }
        }

        /**
         * Schemes other than content and file are assumed readable.
         */
        @JvmStatic
        fun isUriReadable(uri: Uri, context: Context): Boolean = when (uri.scheme) {
            "content" -> try {
                // Opening and closing a stream is the readability test; any exception, including a
                // null stream failing the assertion, yields false.
                context.contentResolver.openInputStream(uri)!!.close()
                true
            } catch (e: Exception) {
                false
            }
            "file" -> File(uri.path).exists()
            else -> true
        }

        @JvmStatic
        fun getDisplayName(context: Context, uri: Uri): String = when (val scheme = uri.scheme) {
            "file" -> File(uri.path).name
            "content" -> {
                // Only the display-name column is requested. The first row's value is used, or the
                // last path segment when there are no rows.
                val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                val nameIndex = cursor!!.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                when {
                    cursor.moveToFirst() -> cursor.getString(nameIndex)
                    else -> uri.lastPathSegment!!
                }
            }
            else -> throw UnsupportedOperationException("$scheme unsupported")
        }

        @JvmStatic
        fun getSafeFileName(context: Context, uri: Uri): String {
            return FileManager.toSafeName(getDisplayName(context, uri))
        }

        @JvmStatic
        fun copyUriToCache(uri: Uri, context: Context): File = when (uri.scheme) {
            "file" -> File(uri.path)
            else -> {
                val cacheDir = AppContext.cachePath
                // Flatten the path into a single file name
                val file = File(cacheDir, uri.path!!.replace('/', '@'))
                val inputStream = context.contentResolver.openInputStream(uri)!!
                val outputStream = FileOutputStream(file)
                FileUtils.copyStream(inputStream, outputStream)
                inputStream.close()
                outputStream.close()
                file
            }
        }

        @JvmStatic
        fun toUri(file: File) = Uri.fromFile(file)

        @JvmStatic
        fun getDrawableById(context: Context, drawable: Int): Drawable {
            return context.resources.getDrawable(drawable)
        }

        @JvmStatic
        fun isBooleanClass(cls: Class<*>): Boolean {
            // Kotlin's Boolean::class.java is the primitive boolean class, so the boxed class
            // doesn't match.
            return cls == Boolean::class.java
        }

        @JvmStatic
        fun copyToClipboard(context: Context, text: CharSequence) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
        }

        @JvmStatic
        fun logInfo(tag: String, message: String) {
            Log.i(tag, message)
        }

        @JvmStatic
        fun mirrorIndex(index: Int, size: Int): Int {
            // With size 5, index 0 maps to 4 and index 4 to 0.
            return size - index - 1
        }

    }
}
