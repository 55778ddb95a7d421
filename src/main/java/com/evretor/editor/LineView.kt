package com.evretor.editor

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.ViewParent

/**
 * LineView is the TextView that shows the line numbers; when it scrolls, the enclosing
 * LineNumbers view is scrolled along with it.
 */
class LineView : AppCompatTextView {

  private val lineNumbers: LineNumbers
    get() {
      var queryViewParent: ViewParent = parent
      while (queryViewParent !is LineNumbers)
        queryViewParent = queryViewParent.parent
      return queryViewParent
    }

  constructor(context: Context, attrSet: AttributeSet) : super(context, attrSet)

  override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
    super.onScrollChanged(left, top, oldLeft, oldTop)
    lineNumbers.scrollTo(0, top)
  }
}
