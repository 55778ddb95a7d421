/*
 * An abstract Java completion engine built on TriggerCompletionEngine with one import trigger,
 * prefix trimming on and case-sensitive matching. Indexes are collected in a JavaContext through
 * addIndex. Candidates that pass the base filter are narrowed by visibility from the source being
 * edited. Info for platform and library classes goes to a docs window. Chosen methods get
 * parentheses after insertion. Instances come from the companion factories, which build a
 * SpanAutoCompletionEngine.
 */
package com.evretor.lang.java.autocompletion

import com.evretor.editor.java.AndroidDocsWindow
import com.evretor.editor.java.JavaEditorWindow
import com.evretor.lang.Completion
import com.evretor.lang.java.index.JavaContext
import com.evretor.lang.java.index.JavaIndex
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import com.evretor.lang.java.index.JavaPackage
import unnamed.IndexedConstructor
import unnamed.ImportCompletionProvider
import unnamed.SourceTextUtils
import unnamed.SpanAutoCompletionEngine
import unnamed.TriggerCompletionEngine
import unnamed.TriggerCompletionEngine.Trigger

abstract class JavaAutoCompletionEngine protected constructor(window: JavaEditorWindow) : TriggerCompletionEngine(window) {

    /**
     * Holds every index passed to addIndex; Java callers reach it as getJavaContext because of the
     * JvmName on getContext.
     */
    val context2 = JavaContext()

    /**
     * Another name for the base engine's menu, used so the popup can be dismissed before the docs
     * window opens.
     */
    private val popupWindow get() = menu

    private val analysisEnabled = true

    private val lookupEnabled = true

    private val providers = listOf<Trigger>(ImportCompletionProvider(this))

    override fun getTriggers(): List<Trigger> {
        return providers
    }

    override fun getShouldTrimPrefix(): Boolean {
        return analysisEnabled
    }

    override fun isCaseSensitive(): Boolean {
        return lookupEnabled
    }

    override fun canShowInfo(completion: Completion): Boolean {
        if (completion is JavaPackage) {
            return false
        }
        if (completion is JavaNode) {
            val qualifiedName = completion.qualifiedName
            // The pattern must match the whole name, so it accepts any name that begins with one
            // of these words, such as java.util.List, and sends names like com.example.Foo to the
            // base check.
            if (Regex("(android|java|javax|junit).*").matches(qualifiedName)) {
                return true
            }
        }
        return super.canShowInfo(completion)
    }

    override fun showInfo(completion: Completion) {
        if (completion is JavaNode) {
            val qualifiedName = completion.qualifiedName
            // Platform and library classes open in the docs window.
            if (Regex("(android|java|javax|junit).*").matches(qualifiedName)) {
                // Returning after opening the docs window means the base showInfo is skipped for
                // these classes; a new AndroidDocsWindow is made on each call.
                popupWindow.dismiss()
                val window = AndroidDocsWindow()
                window.init(this@JavaAutoCompletionEngine.appContext)
                window.open(completion)
                return
            }
        }
        super.showInfo(completion)
    }

    @JvmName("getJavaContext")
    fun getContext(): JavaContext {
        return context2
    }

    fun addIndex(index: JavaIndex) {
        context2.addIndex(index)
    }

    override fun filterCompletions(completions: List<Completion>): List<Completion> {
        // Every completion that passes the base filter must be a JavaNode, otherwise the cast
        // throws ClassCastException.
        return filterNodes(super.filterCompletions(completions).map { it as JavaNode })
    }

    // Keeps public nodes and those visible from the class or package being edited.
    private fun filterNodes(completions: List<JavaNode>): List<JavaNode> {
        val source = editorView.text
        val list = ArrayList<JavaNode>()
        for (item in completions) {
            var show = true
            // Constructors are always dropped, while packages and public nodes are always kept.
            if (item is IndexedConstructor) {
                show = false
            } else if (item !is JavaPackage && !item.isPublic) {
                // location must not be null, or the !! below throws NullPointerException. When
                // location equals the source's package plus "." plus its class name, the node
                // stays. Otherwise it stays only when the parent of location equals the source's
                // package and the node is protected.
                val location = SourceTextUtils.getParentName(item.qualifiedName)
                if (location != SourceTextUtils.packageName(source) + "." + SourceTextUtils.className(source)) {
                    val parent = SourceTextUtils.getParentName(location!!)
                    show = parent != null
                            && parent == SourceTextUtils.packageName(source) && item.isProtected
                }
            }
            if (show) {
                list.add(item)
            }
        }
        return list
    }

    override fun insertCompletion(completion: Completion) {
        super.insertCompletion(completion)
        // Any exception thrown in this block is swallowed, so a failure leaves only what the base
        // insertion wrote.
        try {
            val selStart = selectionStart
            // -1 means no cursor position is available, so nothing is added after the name.
            if (selStart == -1) {
                return
            }
            if (completion is JavaMethod) {
                val size = completion.parameters.size
                // With no "(" at the cursor, "()" is typed. The cursor moves back one step only
                // for methods with parameters, so a two-parameter method leaves it between the
                // parentheses while a no-parameter method does not. An existing "(" is stepped
                // over instead.
                if (text[selStart] != '(') {
                    editorView.insertText("()")
                    if (size > 0) {
                        editorView.moveCursorLeft()
                    }
                } else {
                    editorView.moveCursorRight()
                }
            }
        } catch (ignored: Exception) {
        }

    }

    companion object {

        @Suppress("unused")
        private val TAG = JavaAutoCompletionEngine::class.java.simpleName

        fun create(window: JavaEditorWindow) = createEngine(window)

        /**
         * The only concrete engine both factories return; create just delegates here.
         */
        fun createEngine(window: JavaEditorWindow): JavaAutoCompletionEngine {
            return SpanAutoCompletionEngine(window)
        }
    }
}
