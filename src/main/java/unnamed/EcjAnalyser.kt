package unnamed

import com.evretor.app.core.AppContext
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.ide.Analyser
import com.evretor.ide.Problem
import com.evretor.ide.Project
import com.evretor.ide.java.JavaProject
import com.evretor.ide.android.AndroidProject
import com.evretor.packagemanager.PackageManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.regex.Pattern

class EcjAnalyser(editor: JavaEditorWindow, private val project: Project? = null) : Analyser(editor) {
    // a lone file (no project) is checked by itself
    private val directory: File? = when (project) {
        is AndroidProject -> project.directory
        is JavaProject -> project.directory
        else -> null
    }

    private fun buildLibraryClasspath(): String? {
        val libsDir = File(directory ?: return null, "libs")

        // Returns null when libs is missing or empty, so no -classpath flag is added to the ecj
        // command.
        if (!libsDir.exists()) {
            return null
        }
        val libs: Array<File> = libsDir.listFiles()

        if (libs.isEmpty()) {
            return null
        }
        val classpathBuilder = StringBuilder()

        for (lib in libs) {
            // Entries are joined with ':' and the trailing colon removed; e.g. a.jar and b.jar
            // give <dir>/libs/a.jar:<dir>/libs/b.jar.
            classpathBuilder.append(lib.path).append(':')
        }
        classpathBuilder.deleteCharAt(classpathBuilder.length - 1)

        return classpathBuilder.toString()
    }

    override fun analyse() {
        if (!(PackageManager.isInstalled("ecj")
                        && (project !is AndroidProject || PackageManager.isInstalled("aapt")))) {
            return
        }
        try {
            // Interruption ends the analysis quietly (the request it stands for stays set for the
            // next pass) and other failures are only printed, so no exception leaves analyse.
            runCompiler()
        } catch (ignored: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Throws(InterruptedException::class)
    private fun runCompiler() {
        val file = editor.uri
        val baseTmpPath = AppContext.tmpPath
        // The temp folder is named after the editor's hash code, so one editor window reuses the
        // same folder across runs.
        val tempDir = File(baseTmpPath, editor.hashCode().toString())

        tempDir.mkdir()

        val outputFile = File(tempDir, file.lastPathSegment)
        val text = editor.text.toString()
        val inputStream = ByteArrayInputStream(text.toByteArray())
        // Copy the current editor text to the output file
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(outputFile)
            FileUtils.copyStream(inputStream, outputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        val dir = directory
        val tmp = tempDir.path
        if (project is AndroidProject) {
        val aapt = AppContext.exec(dir, "aapt", "package", "-f", "-m", "-A", "assets",
                "-S", "res", "-J", tmp, "-M", "AndroidManifest.xml",
                "-I", AppContext.libPath + "/android.jar")
        val aaptOutputStream = ByteArrayOutputStream()

        try {
            val aaptOutput = aapt.inputStream
            FileUtils.copyStream(aaptOutput, aaptOutputStream)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // aapt must finish first because the sources it writes through -J into the temp folder are
        // found by ecj through that folder on the sourcepath. Its output is read first: a full pipe
        // would keep it from exiting.
        aapt.waitFor()
        }
        val command = ArrayList<String>()
        // -d none makes ecj check without writing class files, and -8 sets the Java 8 source
        // level.
        command.addAll(listOf("ecj", "-8", "-d", "none"))
        if (dir != null) command.addAll(listOf("-sourcepath", dir.path + "/src" + ":" + tempDir.path))

        val libsClasspath = buildLibraryClasspath()

        if (libsClasspath != null) {
            command.add("-classpath")
            command.add(libsClasspath)
        }
        command.add(outputFile.path)

        val process = AppContext.exec(*command.toTypedArray())

        val outputStream2 = ByteArrayOutputStream()

        try {
            val inputStream2 = process.inputStream
            FileUtils.copyStream(inputStream2, outputStream2)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        process.waitFor()

        // Each match is one ecj report block: group 1 the severity, group 2 the file path, group 3
        // the 1-based line, group 4 the message line after the caret underline.
        val problemPattern = Pattern.compile("\\d+\\. (WARNING|ERROR) in (.+?) \\(at line (\\d+)\\)(?:.|\\n)+?\\^+\\n(.+)")
        val problemMatcher = problemPattern.matcher(outputStream2.toString())
        val problems = ArrayList<Problem>()

        while (problemMatcher.find()) {
            // Problems reported in other sources pulled in through the sourcepath are dropped.
            if (problemMatcher.group(2) != outputFile.path) {
                continue
            }
            val line = Integer.parseInt(problemMatcher.group(3)) - 1
            val message = problemMatcher.group(4)
            val type = when (problemMatcher.group(1)) {
                "ERROR" -> Problem.Type.ERROR
                "WARNING" -> Problem.Type.WARNING
                else -> throw IllegalArgumentException("Unknown problem type ${problemMatcher.group(1)}")
            }
            problems.add(Problem(type, message, file, line))
        }
        // Now do the same for TODOs
        val todoPattern = Pattern.compile("(todo)|\n", Pattern.CASE_INSENSITIVE)
        val todoMatcher = todoPattern.matcher(editorView.text)
        var line = 0
        while (todoMatcher.find()) {
            if (todoMatcher.group(1) != null) {
                val problem = Problem(Problem.Type.TODO, "TODO", file, line)
                problems.add(problem)
            } else {
                ++line
            }
        }
        publishProblems(problems)
    }
}
