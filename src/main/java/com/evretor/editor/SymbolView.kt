/*
 * Draws clickable icons in a gutter beside an editor's text lines, placing each icon at the height
 * of its line. The outer view holds one row per line that has symbols. Each row holds one image
 * view per icon and color pair, and each image view keeps every symbol that shares that pair. Row
 * positions come from the text layout of the `LineNumbers` ancestor's `lineView`, so symbols can
 * be placed only once that layout exists. Shifting and regrouping work by removing symbols and
 * adding them again, so every row is rebuilt through `addSymbol`.
 */
package com.evretor.editor

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewParent
import android.widget.AbsoluteLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.evretor.app.core.AppContext

import unnamed.childViews
import unnamed.runDelayed

class SymbolView(context: Context, attrs: AttributeSet) : AbsoluteLayout(context, attrs) {

    var listener: OnSymbolClickListener? = null


    companion object {
        private val TAG = SymbolView::class.java.simpleName
    }

    /**
     * Walks up the parent chain until it finds a `LineNumbers`, so this view must be placed
     * somewhere inside one.
     */
    private val lineNumbers: LineNumbers
        get() {
            var parent: ViewParent = parent
            while(parent !is LineNumbers) {
                parent = parent.parent
            }
            return parent as LineNumbers
        }




    /**
     * Every child is cast to `SymbolicLine`, so only rows may be added as children.
     */
    private val lines: List<SymbolicLine>
        get() = this.childViews()
            .map { it as SymbolicLine }




    fun addSymbol(icon: Int, color: Int, data: Any?, line: Int) =
        addSymbol(Symbol(icon, color, data), line)

    /**
     * Reuses an existing row for the line if one exists; otherwise it creates a row positioned at
     * the line's top `y` with the line's height `h`. For example, a line spanning 40 to 60 px
     * gives a row 20 px high at `y` = 40.
     */
    fun addSymbol(symbol: Symbol, line: Int) {

        val l = lines

        val symLine = l.firstOrNull { it.lineNumber == line }

        if (symLine != null) {
            symLine.addSymbol(symbol)
            return
        }

        val ln = lineNumbers
        val tv = ln.lineView

        // Layout not ready yet
        // Try again a bit later
        val layout = tv.layout ?: run {
            AppContext.runDelayed(250L) {
                addSymbol(symbol, line)
            }
            return
        }

        // Don't add if the line does not exist
        if (layout.lineCount <= line) return

        var h = -1
        var y = -1
        try {
            h = layout.getLineBottom(line) - layout.getLineTop(line)
            y = layout.getLineTop(line)

            val newSymLine = SymbolicLine(line, h)
            newSymLine.addSymbol(symbol)
            this@SymbolView.addView(
                newSymLine,
                LayoutParams(LayoutParams.WRAP_CONTENT, h, 0, y)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    // If line is -1 the symbol is removed from the first line that contains it
    // Otherwise it is only removed from that line
    fun removeSymbol(icon: Int, color: Int = 0 , data: Any? = null, line: Int = -1){
        removeSymbol(Symbol(icon, color, data), line)
    }

    /**
     * A row is removed from the view once its last symbol is gone, so empty rows never stay
     * behind.
     */
    fun removeSymbol(symbol: Symbol, line: Int) {

        val sl = if (line == -1) {
            this@SymbolView.lines.firstOrNull { it.symbols.contains(symbol) }
        } else
            this@SymbolView.lines.firstOrNull { it.lineNumber == line }

        if (sl != null) {
            sl.removeSymbol(symbol)

            if (sl.symbols.isEmpty())
                this@SymbolView.removeView(sl)

        }

    }

    /**
     * Returns an empty list when no row exists for the line.
     */
    fun getSymbolsAt(line: Int): List<Symbol> = lines
        .firstOrNull { it.lineNumber == line }
        ?.symbols
        ?: arrayListOf()

    /**
     * Uses `Symbol` equality, which also compares `data`, unlike the icon and color match used for
     * grouping.
     */
    fun containsSymbol(symbol: Symbol, line: Int): Boolean =
        getSymbolsAt(line).contains(symbol)


    fun shiftDown(line: Int) {

        // Move the last lines first so that no two lines meet
        lines
            .filter { it.lineNumber >= line }.sortedBy { it.lineNumber }.reversed()
            .forEach {
                val ln = it.lineNumber
                val nln = ln + 1
                it.symbols.forEach {
                    removeSymbol(it, ln)
                    addSymbol(it, nln)
                }
            }
    }

    /**
     * Rows are processed in ascending order, so line N moves to N-1 only after line N-1 has
     * already moved. For example, rows 3 and 4 become 2 and then 3.
     */
    fun shiftUp(line: Int) {

        lines
            .filter { it.lineNumber >= line }.sortedBy { it.lineNumber }
            .forEach {
                val ln = it.lineNumber
                val nln = ln - 1
                it.symbols.forEach {
                    removeSymbol(it, ln)
                    addSymbol(it, nln)
                }
            }


    }

    /**
     * Removes every row and then adds each symbol again, so row positions and heights are
     * recomputed from the current text layout.
     */
    fun regroupSymbols() {
        val syms: MutableMap<Int, List<Symbol>> = hashMapOf()

        lines.forEach {
            syms[it.lineNumber] = it.symbols
            this@SymbolView.removeView(it)
        }




        for ((lineNumber, symbol) in syms)
            for (sym in symbol)
                addSymbol(sym, lineNumber)


    }





    /**
     * Keeps the `LineNumbers` ancestor scrolled to the same vertical offset as this gutter.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        lineNumbers.scrollTo(0, t)
    }


    /**
     * `height` is used both as the row height and as the width and height of each icon, so icons
     * are square.
     */
    private inner class SymbolicLine(val lineNumber: Int, private val height: Int) :
        LinearLayout(this@SymbolView.context) {

        val symbols: List<Symbol>
            get() = this.childViews()
                .map { it as SymbolImageView }
                .fold(ArrayList(3)) { acc: MutableList<Symbol>, symbolImageView: SymbolImageView -> acc += symbolImageView.symbols; acc }


        /**
         * Rebuilds the row from scratch by merging the new symbol with the existing ones and
         * sorting them by icon and then color. For example, adding (A, red, d2) to a row showing
         * (A, red, d1) leaves one view that holds both symbols.
         */
        fun addSymbol(symbol: Symbol) {
            val symbols = listOf(symbol) + this.symbols
            val sl = symbols.sorted()

            removeAllViews()


            for (i in 0 until sl.size) {

                val z = sl[i]

                // The child list is read again on each pass, so views added earlier in this loop
                // are found for grouping.
                val imageViews = this.childViews()
                    .map { it as SymbolImageView }

                val m = imageViews.firstOrNull {
                    it.matches(z)
                }

                if (m != null) {

                    // Group with the view that already shows this icon and color
                    m.symbols.add(z)
                    continue
                }

                addView(
                    SymbolImageView(z),
                    this.height,
                    this.height
                )

            }

        }

        /**
         * Throws when no view has this icon and color, so callers must only remove symbols that
         * are present.
         */
        fun removeSymbol(symbol: Symbol) {
            val imageViews = this.childViews()
                .map { it as SymbolImageView }

            val i = imageViews.firstOrNull {
                it.matches(symbol)
            } ?: throw IllegalArgumentException("Symbol does not exist")


            i.symbols.remove(symbol)

            if (i.symbols.isEmpty())
                removeView(i)


        }
    }

    /**
     * Groups every symbol with the same icon and color behind one image, tinted by `color` through
     * a color filter.
     */
    inner class SymbolImageView(symbol: Symbol) : AppCompatImageView(this@SymbolView.context) {

        val icon: Int = symbol.icon

        val color: Int = symbol.color
        val symbols = ArrayList<Symbol>()

        init {
            setImageResource(icon)
            setColorFilter(color)

            // Scale Type
            scaleType = ImageView.ScaleType.CENTER_CROP
            symbols.add(symbol)

            // Reports the row's line number at click time, so a row moved by a later re-add
            // reports its current line.
            setOnClickListener {
                listener?.onSymbolClick(this, (parent as SymbolicLine).lineNumber)
            }

            // Click Effect
            val outValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            setBackgroundResource(outValue.resourceId)


        }

        fun matches(s: Symbol): Boolean =
            icon == s.icon && color == s.color
    }

    /**
     * Ordering uses only `icon` and `color`, while data-class equality also includes `data`. Two
     * symbols can therefore compare as 0 and still be unequal.
     */
    data class Symbol(val icon: Int, val color: Int = 0, val data: Any? = null): Comparable<Symbol> {
        override fun compareTo(other: Symbol): Int {
            val iconOrder = icon.compareTo(other.icon)
            if (iconOrder != 0) return iconOrder
            val colorOrder = color.compareTo(other.color)
            if (colorOrder != 0) return colorOrder
            return 0
        }

    }

    interface OnSymbolClickListener {
        fun onSymbolClick(view: SymbolImageView, line: Int)
    }

}
