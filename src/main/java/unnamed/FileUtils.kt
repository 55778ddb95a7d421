/*
 * Shared stream, text and bitmap helpers for the file manager. Every text helper goes through
 * copyStreamWithProgress, which copies in 4096-byte chunks and can report each chunk. The bitmap
 * helpers turn drawables, SVG streams and image files into bitmaps sized for 48 dp icons.
 * loadCachedSvg keeps one rendered bitmap per raw resource id in a process-wide SparseArray. The
 * last helpers build FileNode roots from FileManager paths.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.SparseArray
import com.caverock.androidsvg.SVG
import com.evretor.filemanager.FileManager
import com.evretor.filemanager.FileNode
import com.evretor.filemanager.OnProgressListener
import com.evretor.filemanager.PathNode
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import unnamed.DimensionUtils.dipToPixels

object FileUtils {

/**
 * Keyed by raw resource id. Only put is ever called on it, so rendered icons stay for the life of
 * the process.
 */
private val bitmapCache = SparseArray<Bitmap>();

/**
 * Writes the given [text] to the given [file].
 *
 * @param file File to write to. Any parent directories of this file will be created if they do not already exist.
 */
public fun writeText(text: CharSequence, file: File) {
    // Create parent directories, just in case they don't exist.
    file.parentFile.mkdirs();

    // Encodes with the platform default charset, which matches readText decoding with
    // ByteArrayOutputStream.toString().
    val input = text.toString().toByteArray().inputStream();

    // Only the file stream needs closing; the in-memory input holds no resources.
    FileOutputStream(file).use { output -> copyStream(input, output) }
}

/**
 * Copies all bytes from the given [text] to the given [out] output stream.
 *
 * @param out output stream to write to.
 */
public fun writeString(text: String, out: OutputStream) {
    val input = text.toByteArray().inputStream();

    // out is left open, so the caller still owns it.
    copyStream(input, out);
}

/**
 * Copies all the bytes from the given [inputStream] to the given [outputStream].
 */
public fun copyStream(inputStream: InputStream, outputStream: OutputStream) {
    copyStreamWithProgress(inputStream, outputStream, null);
}

public fun copyStreamWithProgress(src: InputStream, dest: OutputStream, listener: OnProgressListener?) {
    val buffer = ByteArray(4096);
    var bytes = src.read(buffer);

    while (bytes != -1) {
        dest.write(buffer, 0, bytes);
        // The listener gets each chunk's size, not a running total, so it must add them up itself.
        // A 10000-byte stream reports 4096, 4096, then 1808.
        listener?.onProgress(bytes.toLong());
        bytes = src.read(buffer);
    }
}

/**
 * Read text from the given [file].
 *
 * @return The text of this file as a string.
 */
public fun readText(file: File): String {
    val out = ByteArrayOutputStream();

    FileInputStream(file).use { input -> copyStream(input, out) }

    return out.toString();
}

/**
 * Read the text from the given [inputStream].
 *
 * @return The text as a string.
 */
public fun readString(inputStream: InputStream): String {
    val out = ByteArrayOutputStream();

    copyStream(inputStream, out);

    return out.toString();
}


public fun loadBitmapFromResource(context: Context, resId: Int): Bitmap {
    val drawable = context.resources.getDrawable(resId);

    return if (drawable != null) {
        // A drawable is used when getDrawable returns one; decoding the raw stream is only the
        // fallback for null.
        toBitmap(drawable);
    } else BitmapFactory.decodeStream(context.resources.openRawResource(resId));
}

public fun toBitmap(drawable: Drawable): Bitmap {
    // A BitmapDrawable that already holds a bitmap is returned as is, so the caller shares that
    // bitmap instead of getting a copy.
    if (drawable is BitmapDrawable) {
        val bitmap = drawable.getBitmap();
        if (bitmap != null) {
            return bitmap;
        }
    }

    val bitmap =
            if (drawable.intrinsicWidth != -1 && drawable.intrinsicHeight != -1) {
                Bitmap.createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        Bitmap.Config.ARGB_8888
                );
            } else {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            };
    val canvas = Canvas(bitmap);

    drawable.setBounds(0, 0, canvas.width, canvas.height);
    drawable.draw(canvas);

    return bitmap;
}

public fun svgToBitmap(context: Context, inputStream: InputStream): Bitmap {
    val svg = SVG.getFromInputStream(inputStream);

    // SVGs that declare no width or height are drawn at 48 dp, converted to pixels by dipToPixels.
    val docWidth = svg.documentWidth.let { if (it == -1f) context.dipToPixels(48) else it }
    val docHeight = svg.documentHeight.let { if (it == -1f) context.dipToPixels(48) else it }

    val bitmap = Bitmap.createBitmap(
            docWidth.toInt(),
            docHeight.toInt(),
            Bitmap.Config.ARGB_8888
    )

    svg.renderToCanvas(Canvas(bitmap));

    return bitmap;
}

public fun loadCachedSvg(context: Context, resId: Int): Bitmap {
    // A cache hit returns the same Bitmap instance to every caller, so callers must not recycle it
    // or draw into it.
    val cache = bitmapCache.get(resId);

    if (cache != null) {
        return cache;
    }

    val inputStream = context.resources.openRawResource(resId);
    val bitmap = svgToBitmap(context, inputStream);

    bitmapCache.put(resId, bitmap);

    return bitmap;
}

public fun decodeSampledBitmap(context: Context, node: PathNode): Bitmap? {
    var options = BitmapFactory.Options()
    // First pass reads only the dimensions and decodes no pixels.
    options.inJustDecodeBounds = true;

    val input = node.inputStream;

    if (input != null) {
        BitmapFactory.decodeStream(input, null, options);
        // The bounds pass uses up this stream, so a second stream is opened for the real decode.
        input.close();

        val height = options.outHeight;
        val width = options.outWidth;

        options = BitmapFactory.Options()
        // Both target dimensions are 48 dp in pixels, the same size as the SVG icons.
        val dpi = context.dipToPixels(48).toInt()

        options.inSampleSize = calculateInSampleSize(width, height, dpi, dpi);

        val input2 = node.inputStream;

        if (input2 != null) {
            return input2.use { BitmapFactory.decodeStream(it, null, options) };
        }
    }

    return null;
}

/**
 * Doubles the sample size while both halved dimensions stay above the request. For 1000x800 with
 * 96x96 the halves go 500x400, 250x200, 125x100, then 62x50 stops the loop, giving 8. The decoded
 * size is 125x100, still at least the request. Images smaller than twice the request return 1.
 */
public fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
    var sampleSize = 1;

    var rWidth = width / 2;
    var rHeight = height / 2;

    while ((rWidth > reqWidth) && (rHeight > reqHeight)) {
        rWidth /= 2;
        rHeight /= 2;
        sampleSize *= 2;
    }

    return sampleSize;
}

public fun JavaScope.hasExtension(): Boolean {
    // Any dot counts, including a leading one as in ".gitignore".
    return name.contains('.');
}

public fun getRootNode(): FileNode {
    return FileNode(FileManager.getRootPath());
}

public fun getDefaultNode(): FileNode? {
    // Returns null when there is no default path or the node at that path cannot be read.
    return FileManager.getDefaultPath()?.let {
        FileNode(it).let { if (it.isReadable) it else null };
    };
}

/**
 * The node a file window starts at: the default node, or the root node when that can't be read.
 */
public fun defaultPath(): FileNode = getDefaultNode() ?: getRootNode()

/**
 * The SD card named by SECONDARY_STORAGE, or null when there is none.
 */
public fun getSdCard(): FileNode? {
    return FileManager.secondaryStorage?.let { FileNode(it) };
}

public fun isHidden(node: JavaScope): Boolean = node.name.startsWith(".")
}
