/*
 * Other names under which the Java index files call existing classes and members.
 */
package unnamed

import java.io.File
import java.io.InputStream
import java.io.OutputStream

typealias FileSearch = FileFinder
typealias OptionParser = org.apache.commons.cli.DefaultParser
typealias LineUtils = SpanRangeUtils
// javaparser 3 under the shrunk names of lang/java/index/ErrorTolerantParser
typealias go = com.github.javaparser.ast.CompilationUnit
typealias gd = com.github.javaparser.Problem

fun ZipExtractor.extract(file: File, outputFolder: File) = unzipFile(file, outputFolder)
fun FileUtils.copy(inputStream: InputStream, outputStream: OutputStream) = copyStream(inputStream, outputStream)
fun SpanRangeUtils.lineOffset(n: Int, text: CharSequence) = lineStartOffset(n, text)

object IndexLauncher {
    fun startIndexing(files: Array<File>, output: File): Thread = unnamed.startIndexing(files, output)
}
