/*
 * Writes files and directory trees into zip streams and extracts zip streams into a folder.
 * Zipping runs zipToStream or zipToFile into zipWithOptions, which wraps the output once and walks
 * each top-level file recursively with addToZip, naming entries relative to that file's own name.
 * Extraction runs unzipFile or unzipAll into unzip, which reads entries in order and hands each
 * file body to copyEntry. Both directions report byte counts to an optional OnProgressListener.
 */
package unnamed

import com.evretor.filemanager.OnProgressListener
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ZipExtractor {
    /**
     * Adds a set of files to a zip file
     *
     * @param files The set of files to be added to the zip file
     * @param out The output stream to write the zipped data to
     * @param listener An optional listener to monitor the progress of the operation
     */
    @JvmOverloads fun zipToStream(files: Collection<File>, out: OutputStream, listener: OnProgressListener? = null) {
        // Defaults to deflate at level 6, a middle value of the 0 to 9 Deflater levels.
        zipWithOptions(files, out, ZipOutputStream.DEFLATED, 6, listener)
    }

    fun zipWithOptions(files: Collection<File>, out: OutputStream, method: Int, level: Int, listener: OnProgressListener?) {
        // 0 equals ZipOutputStream.STORED, whose entries would need size and CRC set in advance,
        // so it is rejected before any stream is created.
        if (method == 0) {
            throw UnsupportedOperationException("Support for STORED hasn't been added yet")
        }
        var outputStream: ZipOutputStream? = null
        try {
            outputStream = ZipOutputStream(BufferedOutputStream(out))
            outputStream.setMethod(method)
            outputStream.setLevel(level)
            for (file in files) {
                addToZip(file, file.name, outputStream, listener)
            }
            // finish writes the central directory; the close in the finally block also closes the
            // caller's out, and close failures are swallowed so they cannot mask an exception from
            // the loop.
            outputStream.finish()
        } finally {
            try {
                outputStream?.close()
            } catch (ignored: Exception) {
            }

        }
    }

    fun zipToFile(files: Collection<File>, dest: File) {
        zipToStream(files, FileOutputStream(dest))
    }

    private fun addToZip(file: File, entryName: String, zipOutputStream: ZipOutputStream, listener: OnProgressListener?) {
        if (!file.exists()) {
            throw FileNotFoundException(file.path + " does not exist")
        }
        if (file.isFile) {
            // Each file is read fully into memory before its entry is written, so the listener
            // gets the whole file size in one call.
            val outputStream = ByteArrayOutputStream()
            val inputStream = FileInputStream(file)
            FileUtils.copyStream(inputStream, outputStream)
            inputStream.close()
            val bytes = outputStream.toByteArray()

            zipOutputStream.putNextEntry(ZipEntry(entryName))
            zipOutputStream.write(bytes)
            listener?.onProgress(bytes.size)
            zipOutputStream.closeEntry()
        } else {
            // A non-empty directory gets no entry of its own, only its files do; e.g. folder a
            // holding file b yields just the entry a/b, while an empty folder yields a/.
            val children = file.listFiles()
            if (children.isNotEmpty()) {
                for (subFile in children) {
                    addToZip(subFile, entryName + '/' + subFile.name, zipOutputStream, listener)
                }
            } else {
                // An empty dir
                zipOutputStream.putNextEntry(ZipEntry(entryName + "/"))
                zipOutputStream.closeEntry()
            }
        }
    }

    @JvmOverloads
    @Throws(IOException::class)
    fun unzip(`in`: InputStream, outputFolder: File, listener: OnProgressListener? = null) {
        var zipInputStream: ZipInputStream? = null
        var entry: ZipEntry?
        var outputFile: File
        var outputStream: FileOutputStream
        try {
            zipInputStream = ZipInputStream(`in`)

            while (true) {
                entry = zipInputStream.nextEntry
                if (entry == null) break
                // Entry names are appended to the folder path as given, so a name like ../x would
                // resolve outside the folder; the canonical-path check below rejects it and stops
                // the whole extraction.
                outputFile = File(outputFolder.path + "/" + entry.name)
                // Reject entries that would be written outside of the output folder
                val targetPath = outputFile.canonicalPath
                val rootPath = outputFolder.canonicalPath
                // The separator suffix keeps a sibling such as /out2 from passing as inside /out,
                // while the folder itself is still allowed.
                if (targetPath != rootPath && !targetPath.startsWith(rootPath + File.separator)) {
                    throw IOException("Entry is outside of the output folder: " + entry.name)
                }
                if (entry.isDirectory) {
                    outputFile.mkdirs()
                } else {
                    // Parents are created because an archive may list a file before, or without,
                    // its directory entry.
                    outputFile.parentFile.mkdirs()
                    outputStream = FileOutputStream(outputFile)
                    // copyEntry closes outputStream itself; the ZipInputStream stays open for the
                    // next entry.
                    copyEntry(zipInputStream, outputStream, listener)
                }
            }
        } finally {
            try {
                zipInputStream?.close()
            } catch (ignored: Exception) {
            }

        }
    }

    @Throws(IOException::class)
    fun unzipFile(file: File, outputFolder: File) {
        unzip(FileInputStream(file), outputFolder)
    }

    @Throws(IOException::class)
    fun unzipAll(files: Collection<File>, outputFolder: File) {
        for (file in files) {
            unzipFile(file, outputFolder)
        }
    }

    // Byte counts here are Ints; the listener takes Longs
    private fun OnProgressListener.onProgress(bytes: Int) = onProgress(bytes.toLong())

    private fun copyEntry(inputStream: ZipInputStream, outputStream: OutputStream, listener: OnProgressListener?) {
        val bufferSize = 1000
        val buffer = ByteArray(bufferSize)

        var bytesRead: Int
        var totalBytesWritten = 0
        bytesRead = inputStream.read(buffer)
        // Progress is sent in batches once more than 1,000,000 bytes accumulate, then the counter
        // resets; e.g. a 2,500,000-byte entry read in full 1000-byte chunks gives reports of
        // 1,001,000, 1,001,000 and finally 498,000.
        while (bytesRead != -1) {
            outputStream.write(buffer, 0, bytesRead)
            totalBytesWritten += bytesRead
            bytesRead = inputStream.read(buffer)
            // If there are a lot of operations, call the listener
            if (totalBytesWritten > 1000000 && listener != null) {
                listener.onProgress(totalBytesWritten)
                totalBytesWritten = 0
            }
        }
        // The final call passes whatever remains since the last batch, which is 0 for an empty
        // entry.
        listener?.onProgress(totalBytesWritten)
        outputStream.close()
    }
}
