/*
 * Keeps editable text in a StringBuilder beside a list of SpanData records, and routes every edit
 * through one replace method. replace runs the input filters, tells TextWatchers before and after
 * the change, rewrites the text, then shifts, clips or drops spans and copies spans carried by the
 * new text. setSpan and removeSpan tell the SpanWatchers over the affected range, and the two
 * selection bounds share one Cursor span. A replace during the before and on-change callbacks
 * throws.
 */
package com.evretor.text

import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.SpanWatcher
import android.text.Spannable
import android.text.Spanned
import android.text.TextWatcher
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import unnamed.SpanCopier
import unnamed.SpanData
import unnamed.SpanRangeUtils
import unnamed.endOf
import unnamed.toArray
import unnamed.overlaps

class SpannableStringBuilder(): Editable, Spanned2, Serializable {
  private var freezed = false
  private var backend = StringBuilder()
  private var spans = ArrayList<SpanData>()

  override val length: Int
    get() = backend.length

  /**
   * The text goes in first because setSpan checks span bounds against the current length; spans of
   * a Spanned input then land at offset 0.
   */
  constructor(text: CharSequence): this() {
    backend.append(text)
    if (text is Spanned)
      SpanCopier.copySpans(text, 0, text.length, this, 0)
  }

  override fun get(index: Int): Char {
    return backend[index]
  }

  override fun append(text: Char): SpannableStringBuilder {
    return append(text.toString())
  }

  override fun append(text: CharSequence): SpannableStringBuilder {
    return replace(length, length, text, 0, text.length)
  }

  override fun append(text: CharSequence, start: Int, end: Int): SpannableStringBuilder {
    return replace(length, length, text, start, end)
  }

  override fun delete(start: Int, end: Int): SpannableStringBuilder {
    return replace(start, end, "", 0, 0)
  }

  override fun insert(where: Int, text: CharSequence): SpannableStringBuilder {
    return replace(where, where, text, 0, text.length)
  }

  override fun insert(where: Int, text: CharSequence, start: Int, end: Int): SpannableStringBuilder {
    return replace(where, where, text, start, end)
  }

  override fun replace(start: Int, end: Int, text: CharSequence): SpannableStringBuilder {
    return replace(start, end, text, 0, text.length)
  }

  override fun replace(start: Int, end: Int, source: CharSequence, sourceStart: Int, sourceEnd: Int): SpannableStringBuilder {
    if (freezed) throw IllegalStateException("Making modifications to this text is illegal")
    var mSource = source
    var mSStart = sourceStart
    var mSEnd = sourceEnd

    // Each filter sees the previous one's output; a non-null result becomes the new source, and
    // its whole length becomes the source range.
    for (filter in filters) {
      val result = filter.filter(mSource, mSStart, mSEnd, this, start, end)
      if (result != null) {
        mSource = result
        mSEnd = mSource.length
        mSStart = 0
      }
    }

    freezed = true

    val oldLength = end - start
    val newLength = mSEnd - mSStart

    // A watcher hears of an insertion at either end of its span too, as one over the whole text
    // does of typing at offset 0 or into an empty text
    val txtWatchers = if (start < end) getSpans(start, end, TextWatcher::class.java)
      else spans.filter { it.span is TextWatcher && start in it.start..it.end }.map { it.span }.toArray(TextWatcher::class.java)
    for (watcher in txtWatchers) {
      watcher.beforeTextChanged(this, start, oldLength, newLength)
    }

    backend.replace(start, end, mSource.subSequence(mSStart, mSEnd).toString())

    // Shift spans after the replaced region, move the end of a span that reaches past it with the
    // text after it, keep a bound that lay inside it within the new text, and drop spans that lay
    // entirely inside it
    val diff = newLength - oldLength
    val iterator = spans.iterator()
    while (iterator.hasNext()) {
      val data = iterator.next()
      val span = data.span
      var spStart = data.start
      var spEnd = data.end
      val flags = data.flags

      // Example: replacing 0..5 of "hello world" with "hi" gives diff -3, so a span at 6..11 moves
      // to 3..8.
      if (spStart >= end) {
        setSpan(span, spStart + diff, spEnd + diff, flags)
      } else if (spEnd > start && (spStart < start || spEnd > end)) {
        setSpan(span, if (spStart < start) spStart else minOf(spStart, start + newLength),
          if (spEnd >= end) spEnd + diff else minOf(spEnd, start + newLength), flags)
      }

      // Uses the bounds read before any move, and no span that meets this test was moved above. A
      // pure insertion drops nothing, since start == end leaves no spStart with start <= spStart <
      // end; deleting 2..5 drops both 3..5 and an empty span at 2.
      if (start <= spStart && end > spStart) {
        if (start <= spEnd && end >= spEnd)
          iterator.remove()
      }
    }

    // Copied after the loop, so the incoming spans sit at start without being shifted again.
    if (mSource is Spanned)
      SpanCopier.copySpans(mSource, mSStart, mSEnd, this, start)

    for (watcher in txtWatchers) {
      watcher.onTextChanged(this, start, oldLength, newLength)
    }
    // Cleared before afterTextChanged so those callbacks may call replace again.
    freezed = false
    for (watcher in txtWatchers) {
      watcher.afterTextChanged(this)
    }
    return this
  }

  /**
   * The copied text is plain, so the new builder holds only the spans copied from start until end,
   * moved to offset 0.
   */
  override fun subSequence(start: Int, end: Int): SpannableStringBuilder {
    val builder = SpannableStringBuilder(backend.subSequence(start, end))
    SpanCopier.copySpans(this, start until end, builder, 0)
    return builder
  }

  private var filters = ArrayList<InputFilter>(4)

  override fun setFilters(filters: Array<InputFilter>) {
    this.filters.clear()
    this.filters.addAll(filters)
  }

  override fun getFilters(): Array<InputFilter> = filters.toTypedArray()

  fun addFilter(filter: InputFilter) {
    filters.add(filter)
  }

  fun addFilters(filters: Collection<InputFilter>) {
    this.filters.addAll(filters)
  }

  fun addFilters(filters: Array<InputFilter>) {
    this.filters.addAll(filters)
  }

  fun removeFilter(filter: InputFilter) {
    filters.remove(filter)
  }

  /**
   * Goes through replace, so filters and TextWatchers run as for any deletion.
   */
  override fun clear() {
    replace(0, length, "", 0, 0)
  }

  /**
   * Drops every record without telling any SpanWatcher.
   */
  override fun clearSpans() {
    spans.clear()
  }

  override fun getChars(start: Int, end: Int, dest: CharArray, destoff: Int) {
    backend.getChars(start, end, dest, destoff)
  }

  override fun setSpan(what: Any, start: Int, end: Int, flags: Int) {
    if (start < 0 || start > length || end < 0 || end > length)
      throw IndexOutOfBoundsException("start $start, end $end, length $length")

    // Selection bounds are kept together in a single Cursor span
    if (what === Selection.SELECTION_START) {
      // Example: with the Cursor at 2..5, setting SELECTION_START to 4 gives 4..5; with no Cursor
      // yet, the call's own start and end are used. The given flags are replaced by
      // SPAN_POINT_POINT.
      val oEnd = getSpanEnd(Cursor).let { if (it == -1) end else it }
      setSpan(Cursor, start, oEnd, Spannable.SPAN_POINT_POINT)

      return
    } else if (what === Selection.SELECTION_END) {
      val oStart = getSpanStart(Cursor).let { if (it == -1) start else it }
      setSpan(Cursor, oStart, end, Spannable.SPAN_POINT_POINT)

      return
    }


    val range = start until end
    val spanWatchers = SpanCopier.getSpansIn(this, range, SpanWatcher::class.java)

    // Matched by identity, so a span already present is moved in place rather than added again.
    for (data in spans) {
      if (data.span === what) {
        val oldRange = data.range

        data.applyRange(range)

        spanWatchers.forEach { it.onSpanChanged(this, what, oldRange.first, oldRange.endOf(), start, end) }

        // Watchers lying over the old range are told as well, so one that covered only the old
        // place hears of the move.
        val rangeWatcher = SpanCopier.getSpansIn(this, oldRange, SpanWatcher::class.java) + spanWatchers
        rangeWatcher.forEach { it.onSpanChanged(this, what, oldRange.first, oldRange.endOf(), start, end) }
        return
      }
    }

    spans.add(SpanData(what, range, flags))

    spanWatchers.forEach { it.onSpanAdded(this, what, start, end) }
  }

  /**
   * An unknown span is ignored. Watchers are looked up after removal, so the removed span itself
   * is not among them.
   */
  override fun removeSpan(what: Any) {
    val data = spans.firstOrNull { it.span === what } ?: return
    spans.remove(data)

    val watchers = SpanCopier.getSpansIn(this, data.range, SpanWatcher::class.java)
    watchers.forEach { it.onSpanRemoved(this, what, data.start, data.end) }
  }

  /**
   * Selection tags resolve to the Cursor span's bounds; other tags are matched by identity from
   * the newest record back, with -1 meaning absent.
   */
  override fun getSpanStart(tag: Any): Int {
    if (tag === Selection.SELECTION_START) {
      return getSpanStart(Cursor)
    } else if (tag === Selection.SELECTION_END) {
      return getSpanEnd(Cursor)
    }

    for (it in spans.indices.reversed()) {
      val data = spans[it]
      if (data.span === tag)
        return data.start
    }
    return -1
  }

  override fun getSpanEnd(tag: Any): Int {
    if (tag === Selection.SELECTION_START) {
      return getSpanStart(Cursor)
    } else if (tag === Selection.SELECTION_END) {
      return getSpanEnd(Cursor)
    }

    for (it in spans.indices.reversed()) {
      val data = spans[it]
      if (data.span === tag)
        return data.end
    }
    return -1
  }

  /**
   * Returns 0 for an absent tag; selection tags are not mapped to the Cursor here, so they give 0.
   */
  override fun getSpanFlags(tag: Any): Int {
    for (it in spans.indices.reversed()) {
      val data = spans[it]
      if (data.span === tag)
        return data.flags
    }
    return 0
  }

  fun getSpanData(start: Int, end: Int): List<SpanData> = spans.filter { SpanRangeUtils.overlaps(it.start, it.end, start, end) }
  /**
   * Returns the internal list itself under a read-only type, so it reflects later edits.
   */
  override val spanData: List<SpanData>
    get() = spans

  // Spans with a higher priority (Spanned.SPAN_PRIORITY bits) come first
  override fun <T> getSpans(start: Int, end: Int, type: Class<T>) =
    spans
      .filter { SpanRangeUtils.overlaps(it.start, it.end, start, end) && type.isInstance(it.span) }
      .sortedByDescending { it.flags and Spanned.SPAN_PRIORITY }
      .map { it.span }
      .toArray(type)

  /**
   * Only bounds strictly after start and before limit count, and a span's start is taken over its
   * end when both qualify; with none the result is limit. A matching span starting at start + 1
   * returns at once. Example: start 0, limit 10, spans 3..7 and 5..12 give 3.
   */
  override fun nextSpanTransition(start: Int, limit: Int, c: Class<*>?): Int {
    if (start + 1 == limit)
      return limit

    val isThere: (Int) -> Boolean = { it in start + 1 until limit }

    val matchingSpans = mutableListOf<SpanData>()
    for (data in spans) {
      if (data.start == start + 1 && (c == null || c.isInstance(data.span)))
        return data.start

      if (isThere(data.start) || isThere(data.end))
        matchingSpans.add(data)
    }

    return matchingSpans
      .filter { c == null || c == Any::class.java || c.isInstance(it.span) }
      .map { if (isThere(it.start)) it.start else it.end }
      .minOrNull() ?: limit
  }

  override fun toString() = backend.toString()

  /**
   * A String matches on text alone; any other Spanned must also have span data equal to this
   * builder's list.
   */
  override fun equals(other: Any?): Boolean {
    return when (other) {
      is String -> toString() == other
      is Spanned -> toString() == other.toString() && spanData == SpanCopier.spanDataOf(other)
      else -> false
    }
  }

  override fun hashCode() = backend.hashCode()

  /**
   * Writes the text, then the count and each span's object, start, end and flags; spans that are
   * not Serializable and all filters are left out.
   */
  private fun writeObject(stream: ObjectOutputStream) {
    stream.writeObject(backend)
    val serSpans = spans.filter { it.span is Serializable }

    stream.writeInt(serSpans.size)
    for (span in serSpans) {
      stream.writeObject(span.span)
      stream.writeInt(span.start)
      stream.writeInt(span.end)
      stream.writeInt(span.flags)
    }
  }

  private fun readObject(stream: ObjectInputStream) {
    backend = stream.readObject() as StringBuilder
    filters = ArrayList(4)

    val spanCount = stream.readInt()
    spans = ArrayList(spanCount)
    for (i in 0 until spanCount) {
      val span = stream.readObject()
      val start = stream.readInt()
      val end = stream.readInt()
      val flags = stream.readInt()
      spans.add(SpanData(span, start until end, flags))
    }
  }

  companion object {
    private const val serialVersionUID = 0L
  }
}
