/*
 * Gives a read-only Spanned over a SpannableString from the same package. It builds that object
 * from the given text and forwards length, characters, span queries and span data to it. It offers
 * no way to set or remove spans itself. subSequence wraps the backend's subsequence in a new
 * SpannedString, and serialization writes and reads only the wrapped object.
 */
package com.evretor.text

import android.text.Spanned
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import unnamed.SpanCopier
import unnamed.SpanData

class SpannedString(text: CharSequence): Spanned2, Serializable {
  private var backend = SpannableString(text)

  override val length: Int
    get() = backend.length

  override fun get(index: Int) = backend[index]

  override fun subSequence(start: Int, end: Int) = SpannedString(backend.subSequence(start, end))

  override fun getSpanStart(tag: Any) = backend.getSpanStart(tag)

  override fun getSpanEnd(tag: Any) = backend.getSpanEnd(tag)

  override fun getSpanFlags(tag: Any) = backend.getSpanFlags(tag)

  fun getSpanData(start: Int, end: Int) = backend.getSpanData(start, end)

  override val spanData: List<SpanData>
    get() = backend.spanData


  override fun <T> getSpans(start: Int, end: Int, type: Class<T>): Array<T> {
    return backend.getSpans(start, end, type)
  }

  override fun nextSpanTransition(start: Int, limit: Int, type: Class<*>?): Int {
    return backend.nextSpanTransition(start, limit, type)
  }

  override fun toString() = backend.toString()

  /**
   * A String matches on text alone; another Spanned must also match on span data.
   */
  override fun equals(other: Any?): Boolean {
    return when (other) {
      is String -> toString() == other
      is Spanned -> toString() == other.toString() && spanData == SpanCopier.spanDataOf(other)
      else -> false
    }
  }

  override fun hashCode() = backend.hashCode()

  private fun writeObject(stream: ObjectOutputStream) {
    stream.writeObject(backend)
  }

  private fun readObject(stream: ObjectInputStream) {
    backend = stream.readObject() as SpannableString
  }

  companion object {
    private const val serialVersionUID = 0L
  }
}
