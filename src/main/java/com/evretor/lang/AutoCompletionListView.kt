package com.evretor.lang

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import com.evretor.app.core.AppContext

/*
 * The list in the completion popup: one AutoCompletionView per completion. A click on a row, or
 * performClick on the selected row (Enter), reports its completion to the listener.
 */
@SuppressLint("ViewConstructor")
class AutoCompletionListView(private val appContext: AppContext, private val menu: AutoCompletionMenu) : ListView(appContext.context) {

    private var completions: List<Completion> = emptyList()
    private var listener: AutoCompletionMenu.OnAutoCompletionSelectedListener? = null

    private val completionAdapter = object : BaseAdapter() {
        override fun getCount(): Int = completions.size

        override fun getItem(position: Int): Any = completions[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView as? AutoCompletionView ?: AutoCompletionView(appContext, menu).also { row ->
                row.setOnClickListener { listener?.onAutoCompletionSelected(row.getCompletion()) }
            }
            view.setCompletion(completions[position])
            return view
        }
    }

    init {
        adapter = completionAdapter
    }

    fun getCompletions(): List<Completion> = completions

    fun setCompletions(completions: List<Completion>) {
        this.completions = completions
        completionAdapter.notifyDataSetChanged()
        if (completions.isNotEmpty()) setSelection(0)
    }

    fun setOnAutoCompletionSelectedListener(listener: AutoCompletionMenu.OnAutoCompletionSelectedListener?) {
        this.listener = listener
    }
}
