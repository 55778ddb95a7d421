/*
 * Adds to Spanned a read-only list of every span's SpanData.
 */
package com.evretor.text

import android.text.Spanned
import unnamed.SpanData

interface Spanned2 : Spanned {
  val spanData: List<SpanData>
}
