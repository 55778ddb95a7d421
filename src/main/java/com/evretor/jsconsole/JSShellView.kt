/*
 * Reads JavaScript from the user and prints the results in the console. An input prompt ends the
 * text after setup, after every evaluation and after every clear.
 */
package com.evretor.jsconsole

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.evretor.browser.BrowserView
import com.evretor.console.ConsoleView
import unnamed.applySpan

class JSShellView(val window: JSConsoleWindow) : ConsoleView(window.appContext), ConsoleView.OnInputEnteredListener {
  init {
    onInputEnteredListener = this
    isHistoryEnabled = true
    appendOutput(inputPrompt)
  }

  override fun onInputEntered(input: CharSequence) {
    if (input.isBlank()) {
      appendOutput(inputPrompt)
    } else {
      // Remembers the length so the callback can tell whether anything was appended while the
      // script ran, and if so start the result on a new line.
      val oldLength = length
      // The browser is looked up through the window on each call, so input goes to whichever
      // browser is attached, or to the blank fallback.
      browserView.evaluateScript(input.toString()) { result, hasError ->
        if (oldLength != length)
          appendOutput("\n")
        if (hasError) {
          appendOutput(SpannableString(result).applySpan {
            ForegroundColorSpan(Color.RED)
          })
          appendOutput("\n")
        } else {
          appendOutput(outputPrompt)
          appendOutput(result)
          appendOutput("\n")
        }
        appendOutput(inputPrompt)
      }
    }
  }

  private val browserView: BrowserView get() = window.browserView

  override fun clearText() {
    super.clearText()
    appendOutput(inputPrompt)
  }

  companion object {
    /**
     * Getters build a new spannable on each access, so every appended prompt carries its own
     * spans.
     */
    private val inputPrompt: SpannableString
      get() = SpannableString(" > ").apply {
        setSpan(ForegroundColorSpan(Color.BLUE), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
      }

    private val outputPrompt: SpannableString
      get() = SpannableString(" < ").apply {
        setSpan(ForegroundColorSpan(Color.GRAY), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
      }
  }
}
