/*
 * Produces member-access completions at a caret offset. It cleans a copy of the editor text,
 * resolves the expression ending at the caret and lists the members of the resolved node. Any
 * throwable is printed and turns into an empty list.
 */
package unnamed

import android.text.Editable
import android.text.SpannableStringBuilder
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaPackage

internal class SpanCompletionProvider(engine: SpanAutoCompletionEngine) : MemberAccessCompletionProvider() {
    private val engineContext: SpanAutoCompletionEngine = engine
    private val context: JavaContext = engine.context2

    override fun getCompletions(i: Int, text: Editable): List<JavaNode> {
        return try {
            var pathOffset: Int
            var exprText: String
            System.nanoTime()
            val ssb = SpannableStringBuilder(text)

            // Zero-width marker that keeps track of the caret while the text is rewritten
            val sp = Any()
            ssb.setSpan(sp, i, i, android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            // Masking literals and removing comments can change the text's length, so the caret is
            // read back from the marker afterwards instead of reusing i.
            SourceTextUtils.maskLiterals(ssb)
            SourceTextUtils.removeComments(ssb)

            exprText = ssb.toString()
            pathOffset = ssb.getSpanStart(sp)
            // getSpanStart gives -1 when the marker is no longer attached, which leaves no caret
            // position to work from.
            if (pathOffset == -1) return emptyList()
            val parts = ExpressionSplitter.splitExpression(pathOffset, exprText)
            val except = ArrayList(parts)
            val resolver = ExpressionResolver(context, pathOffset, exprText)
            var target: JavaNode? = resolver.resolve(except)
            target ?: return emptyList()
            // A package that is not a PackageNode is swapped for the context's own lookup of the
            // same qualified name.
            if (target is JavaPackage && target !is PackageNode) {
                target = context.lookup((target as JavaPackage).qualifiedName) as JavaNode
            }
            val result = ArrayList<JavaNode>()
            // A class offers what getStaticFieldsWithClass returns; any other node offers its full
            // child set.
            if (target is IndexedClass) {
                result.addAll((target as IndexedClass).getStaticFieldsWithClass())
            } else {
                result.addAll(target!!.getChildSet())
            }
            result.sort()
            result
        } catch (t: Throwable) {
            t.printStackTrace()
            emptyList()
        }
    }
}
