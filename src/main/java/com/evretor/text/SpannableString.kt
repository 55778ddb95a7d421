/*
 * Spannable, Spanned2 and Serializable text whose characters and spans all sit in one
 * SpannableStringBuilder; length, indexing, every span call, toString, equals and hashCode forward
 * to it. subSequence returns a new SpannableString over the copied characters and then has
 * SpanCopier copy the source's spans for that range into it. Serialization writes and reads only
 * the backend object.
 */
package com.evretor.text

import android.text.Spannable

import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

import unnamed.SpanData
import unnamed.SpanCopier

class SpannableString(text: CharSequence) : Spannable, Spanned2, Serializable {
    /**
     * Assigned only here and in readObject.
     */
    private var backend: SpannableStringBuilder = SpannableStringBuilder(text)

    override val length: Int
        get() {
            return backend.length
        }

    override fun get(index: Int): Char {
        return backend[index]
    }

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
        // Copying spans happens after construction, inside apply, so the new object already holds
        // the characters the spans refer to.
        return SpannableString(backend.subSequence(startIndex, endIndex)).apply {
            SpanCopier.copySpans(this@SpannableString, startIndex until endIndex, this, 0)
        }
    }

    override fun setSpan(what: Any, start: Int, end: Int, flags: Int) {
        backend.setSpan(what, start, end, flags)
    }

    override fun removeSpan(what: Any) {
        backend.removeSpan(what)
    }

    override fun getSpanStart(tag: Any): Int {
        return backend.getSpanStart(tag)
    }

    override fun getSpanEnd(tag: Any): Int {
        return backend.getSpanEnd(tag)
    }

    override fun getSpanFlags(tag: Any): Int {
        return backend.getSpanFlags(tag)
    }

    override fun <T> getSpans(start: Int, end: Int, type: Class<T>): Array<T> {
        return backend.getSpans(start, end, type)
    }

    override val spanData: List<SpanData>
        get() = backend.spanData

    /**
     * Span data restricted to start..end, as the backend reports it.
     */
    fun getSpanData(start: Int, end: Int): List<SpanData> {
        return backend.getSpanData(start, end)
    }

    override fun nextSpanTransition(start: Int, limit: Int, type: Class<*>?): Int {
        return backend.nextSpanTransition(start, limit, type)
    }

    override fun toString(): String {
        return backend.toString()
    }

    override fun equals(other: Any?): Boolean {
        return backend == other
    }

    override fun hashCode(): Int {
        return backend.hashCode()
    }

    /**
     * Custom serialization stores just the backend, and readObject must read back that same single
     * object.
     */
    private fun writeObject(stream: ObjectOutputStream) {
        stream.writeObject(backend)
    }

    private fun readObject(stream: ObjectInputStream) {
        backend = stream.readObject() as SpannableStringBuilder
    }

    companion object {
        /**
         * A fixed id keeps the stream identity from being derived from the class shape.
         */
        private const val serialVersionUID = 0L
    }
}
