/*
 * Writes skeleton Java sources and the src and libs folders of a plain Java project. Both public
 * writers go through writeJavaSource, which varies only in whether a main method is added and
 * whether the type is declared as an interface.
 */
package unnamed

import com.evretor.app.core.AppContext
import java.io.File

object JavaTemplates {
    /**
     * mkdir requires output's parent to exist and output to be absent. The && chain stops at the
     * first failure and returns false, leaving any folders already made.
     */
    fun createProjectDirs(output: File): Boolean =
        output.mkdir() && File(output, "src").mkdir() && File(output, "libs").mkdir()

    fun writeJavaClass(
        appContext: AppContext,
        pkg: String,
        name: String,
        main: Boolean,
        output: File
    ) {
        // Declares a "public class", with a main method when main is true.
        writeJavaSource(appContext, pkg, name, main, false, output)
    }

    fun writeSimpleJavaClass(appContext: AppContext, pkg: String, name: String, output: File) {
        // Emits "interface" with no public modifier and no main method.
        writeJavaSource(appContext, pkg, name, false, true, output)
    }

    private fun writeJavaSource(
        appContext: AppContext,
        pkg: String,
        name: String,
        main: Boolean,
        justDeclare: Boolean,
        output: File
    ) {
        val settings = appContext.getService(SettingsService::class.java)
        val indentationType = settings.getSetting("Editor.Java.Indentation type")!! as String
        val s = if (indentationType == "Spaces") ' ' else '\t'
        val builder = StringBuilder()
        for (i in 0 until settings.getSetting("Editor.Java.Indentation")!! as Int) {
            builder.append(s)
        }
        val stringBuilder = StringBuilder()
        // An empty package produces no package line, which puts the type in the default package.
        if (pkg.isNotEmpty()) stringBuilder.append("package $pkg;\n")
        stringBuilder.append('\n')
        stringBuilder.append(if (justDeclare) "interface" else "public class")
        stringBuilder.append(" $name {\n")
        // With an empty pkg, name Foo, no main and a four-space indent, the result is "\npublic
        // class Foo {\n    \n}\n".
        stringBuilder.append("$builder\n")
        if (main) {
            stringBuilder.append(builder)
                .append("public static void main(String[] args) {\n")
                .append(SourceTextUtils.repeatText(builder, 2))
                .append("System.out.println(\"Hello, World!\");\n")
                .append(builder).append("}\n")
                .append(builder).append('\n')
        }
        stringBuilder.append("}").append('\n')

        // Creates any missing package directories before writing.
        output.parentFile.mkdirs()
        FileUtils.writeText(stringBuilder.toString(), output)
    }
}
