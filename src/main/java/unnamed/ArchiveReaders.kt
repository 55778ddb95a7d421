/*
 * The archive and compressed-stream readers the file manager names, joined to commons-compress:
 * ArchiveReaderFactory/ArchiveReader open archives (zip, jar, tar, ...) entry by entry, and
 * ArchiveStreamReader/DecodedStream open single compressed streams (gz, xz, bzip2, ...). Each
 * create/open takes a format name, or detects the format from the stream when none is given.
 */
package unnamed

import java.io.InputStream
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.compressors.CompressorInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory

typealias DecodedStream = CompressorInputStream

typealias ArchiveEntryNode = ArchiveNode

class ArchiveReaderFactory {
    private val factory = ArchiveStreamFactory()

    fun create(format: String, input: InputStream): ArchiveReader = ArchiveReader(factory.createArchiveInputStream(format, input))

    fun create(input: InputStream): ArchiveReader = ArchiveReader(factory.createArchiveInputStream(input))
}

/**
 * Reads an archive entry by entry; between nextEntry calls it reads the current entry's data.
 */
class ArchiveReader(private val input: ArchiveInputStream) : InputStream() {
    fun nextEntry(): ArchiveEntry? = input.nextEntry

    fun canRead(entry: ArchiveEntry): Boolean = input.canReadEntryData(entry)

    override fun read(): Int = input.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = input.read(b, off, len)

    override fun close() = input.close()
}

class ArchiveStreamReader {
    private val factory = CompressorStreamFactory()

    fun createInputStream(format: String, input: InputStream): InputStream = factory.createCompressorInputStream(format, input)

    fun createInputStream(input: InputStream): InputStream = factory.createCompressorInputStream(input)

    fun open(format: String, input: InputStream): DecodedStream = factory.createCompressorInputStream(format, input)

    fun open(input: InputStream): DecodedStream = factory.createCompressorInputStream(input)
}
