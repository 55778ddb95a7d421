/*
 * Provides the inline search bar of a FileWindow. The user types a pattern and may mark it as a
 * regex; Done turns it into a regular expression, collapses the bar and passes the expression to
 * the window's search. Close only collapses the bar. Empty or invalid input shows a toast and
 * leaves the bar open.
 */
package com.evretor.filemanager

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import com.evretor.editor.java.R
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class SearchBar : FrameLayout {

    private val pattern: EditText
    private val regexOption: CheckBox

    constructor(context: Context, window: FileWindow) : super(context) {
        // -1 is MATCH_PARENT for both width and height.
        layoutParams = LayoutParams(-1, -1, Gravity.CENTER_HORIZONTAL)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.searchbar, this)
        pattern = findViewById<View>(R.id.pattern) as EditText
        regexOption = findViewById<View>(R.id.regex_option) as CheckBox
        (findViewById<View>(R.id.done_button) as Button).setOnClickListener {
            val regex = regex
            if (regex != null) {
                window.unexpandWindowBar()
                window.search(regex)
            }
        }
        (findViewById<View>(R.id.close_button) as Button).setOnClickListener { window.unexpandWindowBar() }
    }

    /**
     * Plain text is quoted and wrapped to match any name containing it, ignoring case and across
     * line breaks: "a.b" becomes (?i)(?s).*\Qa.b\E.*. A regex is compiled only to check it and is
     * returned as typed.
     */
    private val regex: String? get() {
        var pat = pattern.getText().toString()
        if (pat.isEmpty()) {
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(context, "Enter a pattern first", 1).show()
            return null
        }
        if (!regexOption.isChecked) pat = String.format("(?i)(?s).*%s.*", Pattern.quote(pat))
        else {
            try {
                Pattern.compile(pat)
            } catch (e: PatternSyntaxException) {
                Toast.makeText(context, e.message, 1).show()
                return null
            }
        }
        return pat
    }
}
