/*
 * Other names under which the Java index files call existing classes and members.
 */
package unnamed

import com.evretor.ide.Project
import java.io.File

typealias OptionParser = org.apache.commons.cli.DefaultParser
typealias LineUtils = SpanRangeUtils
// javaparser 3 under the shrunk names of lang/java/index/ErrorTolerantParser
typealias go = com.github.javaparser.ast.CompilationUnit
typealias gd = com.github.javaparser.Problem

fun SpanRangeUtils.lineOffset(n: Int, text: CharSequence) = lineStartOffset(n, text)

object ProjectLocator {
    fun findAndroidRoot(file: File): File? = Project.findProjectRoot(file)
}

object IndexLauncher {
    fun startIndexing(files: Array<File>, output: File): Thread = unnamed.startIndexing(files, output)
}
