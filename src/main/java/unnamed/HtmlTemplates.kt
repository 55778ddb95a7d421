/*
 * Writes starter web files: a single HTML page, empty stylesheet and script files, or a project
 * folder whose index.html links styles/style.css. HTML indentation is a run of spaces as long as
 * the XML indentation setting, repeated per nesting level through SourceTextUtils.repeatText.
 */
package unnamed

import com.evretor.app.core.AppContext
import java.io.File
import java.io.IOException

object HtmlTemplates {
    fun writeHtmlPage(appContext: AppContext, output: File) {
        val settings = appContext.getService(SettingsService::class.java)
        val builder = StringBuilder()
        // The range 1..n appends n spaces; a setting of 0 gives an empty range and unindented
        // output.
        for (i in 1..settings.getSetting("Editor.Html/Xml.Indentation")!! as Int) builder.append(' ')

        FileUtils.writeText(
            """
|<!DOCTYPE html>
|
|<html>
${builder}<head>
${SourceTextUtils.repeatText(builder, 2)}<meta http-equiv="CONTENT-TYPE" content="text/html; charset=UTF-8">
${SourceTextUtils.repeatText(builder, 2)}<title>Hello, World!</title>
${builder}</head>
${builder}<body>
${SourceTextUtils.repeatText(builder, 2)}<h1>
${SourceTextUtils.repeatText(builder, 3)}Hello, World!
${SourceTextUtils.repeatText(builder, 2)}</h1>
${builder}</body>
|</html>
        """.trimMargin() + "\n", output
        )
    }

    fun writeStylesheet(output: File) {
        // The file holds only two line breaks, as does the script written by writeScript.
        FileUtils.writeText("\n\n", output)
    }

    fun writeScript(output: File) {
        FileUtils.writeText("\n\n", output)
    }

    fun createWebProject(appContext: AppContext, output: File) {
        // mkdirs returns false when output already exists, so an existing folder is rejected with
        // an IOException. The checks short-circuit, and folders created before a failure are left
        // in place.
        if (!output.mkdirs() || !File(output, "scripts").mkdir() || !File(output, "styles").mkdir()) throw IOException(
            "Couldn't create project " + "in ${output.path} successfully"
        )

        // The stylesheet starts empty, and the scripts folder gets no file.
        writeStylesheet(File(output, "styles/style.css"))
        val settings = appContext.getService(SettingsService::class.java)
        val builder = StringBuilder()
        for (i in 1..settings.getSetting("Editor.Html/Xml.Indentation")!! as Int) builder.append(' ')

        // Writes the same page as writeHtmlPage plus a relative link to styles/style.css, resolved
        // from index.html at the project root.
        FileUtils.writeText(
            """
|<!DOCTYPE html>
|
|<html>
${builder}<head>
${SourceTextUtils.repeatText(builder, 2)}<meta http-equiv="CONTENT-TYPE" content="text/html; charset=UTF-8">
${SourceTextUtils.repeatText(builder, 2)}<link rel="stylesheet" href="styles/style.css"/>
${SourceTextUtils.repeatText(builder, 2)}<title>Hello, World!</title>
${builder}</head>
${builder}<body>
${SourceTextUtils.repeatText(builder, 2)}<h1>
${SourceTextUtils.repeatText(builder, 3)}Hello, World!
${SourceTextUtils.repeatText(builder, 2)}</h1>
${builder}</body>
|</html>
        """.trimMargin() + "\n", File(output, "index.html")
        )
    }
}
