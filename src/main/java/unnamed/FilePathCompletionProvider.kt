/*
 * Offers files and folders that sit beside the file open in the engine's window while a quoted
 * path is being typed. matches reads the text backward so that an identifier match must begin
 * exactly at the cursor. getCompletions lists either the parent directory or the subfolder named
 * by the text typed after the opening quote.
 */
package unnamed

import android.text.Editable
import com.evretor.app.util.ReversedText
import com.evretor.lang.Completion
import com.evretor.lang.html.HtmlAutoCompletionEngine
import java.io.File

class FilePathCompletionProvider(private val engine: HtmlAutoCompletionEngine)  : TriggerCompletionEngine.Trigger(){
    override fun matches(index: Int, text: Editable): Boolean {
        val reversed = ReversedText(text)
        val reverseIndex = reversed.reverseIndex(index)
        val matcher = IdentifierPatterns.identifier.matcher(reversed)
        // The match has to start at the reversed cursor position itself, not merely somewhere
        // after it.
        return matcher.find(reverseIndex) && matcher.start() == reverseIndex
    }

    override fun getCompletions(index: Int, text: Editable): List<Completion> {
        val file = engine.window!!.file
        if (file != null) {
            val parentFile = file.parentFile
            if (parentFile != null) {
                // On the quote itself the whole parent directory is listed. listFiles returns null
                // for a missing or unreadable directory, which gives an empty list.
                return if (text[index] == '"') parentFile.listFiles()?.map { f -> FileCompletion(f) } ?: emptyList() else {
                    val startQuote = SourceTextUtils.lastIndexOfChar('"', index, text)
                    if (startQuote == -1) return emptyList<Completion>()
                    // The query runs from just after the quote up to, but not including, index.
                    // For "img/x" with index on x, the query is "img/", so parent/img is listed.
                    val query = text.subSequence(startQuote + 1, index).toString()
                    val files = File(parentFile, query).listFiles()
                    if (files != null) return files.map { f -> FileCompletion(f) }
                    else return emptyList<Completion>()
                }
            }
        }
        return emptyList<Completion>()
    }
}
