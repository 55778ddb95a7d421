/*
 * Adapts a plain Kotlin function to the visitor's listener interface, forwarding each reported
 * type.
 */
package com.evretor.lang.java.index

class FunctionListener(private val function: (JavaType) -> Unit) : TypeSignatureVisitor.OnTypeVisitedListener {

    override fun onTypeVisited(type: JavaType) {
        function(type)
    }
}
