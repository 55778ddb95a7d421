package com.evretor.editor.java

import com.evretor.browser.BrowserWindow
import com.evretor.lang.java.index.JavaMethod
import com.evretor.lang.java.index.JavaNode
import unnamed.IndexedField
import unnamed.JavaParameter

private fun JavaMethod.getParameters() = parameters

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
            path = classNode.qualifiedName.substringBefore('<').replace('.', '/')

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
            path = node.qualifiedName.replace('.', '/')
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
