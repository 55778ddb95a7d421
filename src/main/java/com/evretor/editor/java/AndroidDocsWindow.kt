package com.evretor.editor.java

import com.evretor.browser.BrowserWindow
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import unnamed.IndexedField
import unnamed.JavaParameter

private fun JavaMethod.getParameters() = parameters

// A class's page: its package as folders, then its name, where a nested class keeps its dot (android/view/View.OnClickListener).
// Package names are lower case and class names are not.
private fun pagePath(qualifiedName: String): String {
    val classStart = Regex("(^|\\.)[A-Z]").find(qualifiedName)?.range?.last ?: qualifiedName.length
    return qualifiedName.substring(0, classStart).replace('.', '/') + qualifiedName.substring(classStart)
}

class AndroidDocsWindow: BrowserWindow() {

    override fun init() {
        super.init()
        if (title.isEmpty())
            title = "Browser"
    }

    fun setNode(node: JavaNode) {
        var path = ""
        var fragment = ""
        // Members are anchors on the page of their declaring class
        if (node is JavaMethod || node is IndexedField) {
            val classNode = node.parentNode!!

            // a parameterized class's page is its generic class's, without the type arguments
            path = pagePath(classNode.qualifiedName.substringBefore('<'))

            fragment = "#" + node.name

            if (node is JavaMethod) {
                fragment += "("
                for (parameter in node.getParameters()) {
                    fragment += (parameter as JavaParameter).type!!.qualifiedName + ", "
                }

                if (fragment.endsWith(", "))
                    fragment = fragment.substring(0, fragment.length - 2)
                fragment += ")"
            }
        } else {
            path = pagePath(node.qualifiedName)
        }
        loadUrl("https://developer.android.com/reference/$path.html$fragment")
    }

    fun open(node: JavaNode) {
        setNode(node)
        open()
    }

    companion object {

        private const val serialVersionUID = 0L
    }
}
