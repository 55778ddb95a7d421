/*
 * Base completion engine that offers completions only after a trigger, where subclasses supply the
 * triggers as Trigger objects. Text edits schedule a background look-back from the caret to the
 * nearest trigger on the same line, and autoComplete then runs the parent completion there in
 * another task. Each new request cancels the previous task and passes it to
 * ToastUtils.awaitQuietly before going on. Completions come from the first trigger that matches
 * and still has items after prefix filtering.
 */
package unnamed

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.evretor.app.core.AppContext
import com.evretor.editor.EditorWindow
import com.evretor.lang.AutoCompletionEngine
import com.evretor.lang.Completion
import java.util.concurrent.Future
import kotlin.math.max

private fun <T> AppContext.Companion.runAsync(runnable: () -> T): Future<T> = submit(runnable)

abstract class TriggerCompletionEngine(editor: EditorWindow) :
  AutoCompletionEngine(editor) {
  
  private var task: Future<Unit>? = null
  private var pendingTask: Future<Unit>? = null
  private var matcher: Trigger? = null

  final override fun autoComplete(pos: Int) {
    val previousTask = task
    previousTask?.cancel(true)
    // The trigger check runs inside the task, so a position that no longer holds a trigger does
    // nothing.
    task = AppContext.runAsync {
      if (!isTriggerAt(pos)) return@runAsync
      previousTask?.let { ToastUtils.awaitQuietly(it) }
      super.autoComplete(pos)
    }
  }
  
  // Looks back from the given position for a trigger and starts completion there
  private fun scheduleCompletion(from: Int) {
    val previousTask = pendingTask
    previousTask?.cancel(true)
    
    pendingTask = AppContext.runAsync {
      try {
        previousTask?.let { ToastUtils.awaitQuietly(it) }
        if (isTriggerAt(from)) {
          // Each step checks the interrupt flag, so a task cancelled by a newer request stops
          // before starting completion.
          if (Thread.interrupted()) return@runAsync
          autoComplete(from)
        } else {
          if (Thread.interrupted() || isCompleting) return@runAsync
          
          val triggerPosition = findTriggerPosition(from - 1)
          if (triggerPosition != -1) {
            if (Thread.interrupted()) return@runAsync
            autoComplete(triggerPosition)
          }
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }
  
  abstract fun isCaseSensitive(): Boolean
  
  fun shouldTrimPrefix(): Boolean = getShouldTrimPrefix()

  abstract fun getShouldTrimPrefix(): Boolean
  
  final override fun fetchCompletions(): List<Completion> {
    // Stores the matching trigger in matcher so filterCompletions can recheck it. If all of a
    // trigger's items are filtered out, the next trigger gets a turn, and exceptions from a
    // trigger are logged and skipped.
    for (trigger in triggers) {
      try {
        if (trigger.matches(triggerPos, text)) {
          matcher = trigger
          val completions = trigger.getCompletions(triggerPos, text)
          if (!filterCompletions(completions).isEmpty()) return completions
        }
      } catch (e: Exception) {
        System.err.println("This error is probably not a bug")
        e.printStackTrace()
      }
    }
    return CollectionUtils.emptyList()
  }
  
  override fun insertCompletion(completion: Completion) {
    val replace = SpannableStringBuilder(completion.name)
    replace.setSpan(
      lock, 0, replace.length,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    // At the start index the replacement begins at offset 0; otherwise it begins just past the
    // trigger character and runs to the caret.
    text.replace(if (triggerPos != EditorConstants.startIndex()) triggerPos + 1 else 0, selectionStart, replace)
  }
  
  final override fun onTextAdded(text: Editable, start: Int, addedText: Spanned) {
    // Schedules only when the insertion ends right at the caret. For example, typing one character
    // at 5 gives tail 5, and with the caret at 6 the look-back starts at 5.
    val tail = (start + addedText.length - 1)
    if (tail + 1 == selectionStart) scheduleCompletion(tail)
  }
  
  final override fun onTextRemoved(text: Editable, start: Int, removedText: Spanned) {
    if (menu.isShowing) {
      val end = (start + removedText.length)
      // Deleting the trigger itself while the menu is showing closes the menu and looks for
      // another trigger before the deletion point.
      if (start <= triggerPos && end > triggerPos) {
        stopAutoCompletion()
        scheduleCompletion(start - 1)
        return
      }
    }
    
    if (removedText.length > 1) return
    scheduleCompletion(start - 1)
  }
  
  override fun filterCompletions(
    completions: List<Completion>
  ): List<Completion> {
    try {
      // Returns nothing once the text at triggerPos no longer satisfies the trigger that produced
      // the list.
      if (matcher != null && !matcher!!.matches(triggerPos, text))
        return CollectionUtils.emptyList()
    } catch (e: Exception) {
      e.printStackTrace()
      return CollectionUtils.emptyList()
    }
    
    return filterByPrefix(
      completions, triggerPos,
      max(selectionStart, triggerPos)
    )
  }
  
  private fun filterByPrefix(
    completions: List<Completion>,
    from: Int,
    to: Int
  ): List<Completion> {
    try {
      var prefix = if (from != EditorConstants.startIndex()) {
        // The prefix is the text between the trigger and the caret. For example, trigger 3 and
        // caret 6 give the characters at 4 and 5.
        text.subSequence(from + 1, to).toString()
      } else {
        text.subSequence(0, to)
      }
      
      if (prefix.contains('\n')) return CollectionUtils.emptyList()
      
      if (shouldTrimPrefix())
        prefix = prefix.trimStart()
      
      return if (prefix.isEmpty()) completions
      else CompletionFilter.filter(
        completions,
        prefix,
        !isCaseSensitive()
      )
    } catch (e: Exception) {
      e.printStackTrace()
      return CollectionUtils.emptyList()
    }
  }
  
  fun findTriggerPosition(pos: Int): Int {
    try {
      // A position equal to the text length is moved back one so get(i) stays in range.
      var i = if (pos == text.length) pos - 1 else pos
      
      while (i >= 0) {
        if (isTriggerAt(i))
          return i
        else {
          // The scan stops at a newline, so triggers on earlier lines are never found.
          if (i != text.length && text.get(i) == '\n')
            return -1
        }
        i--
      }
      
      // If no index matched, the start index is checked last as a position of its own.
      if (isTriggerAt(EditorConstants.startIndex()))
        return EditorConstants.startIndex()
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return -1
  }
  
  fun isTriggerAt(pos: Int): Boolean {
    triggers.forEach {
      try {
        if (it.matches(pos, text)) return true
      } catch (e: Exception) {
        System.err.println("This error is probably not a bug")
        e.printStackTrace()
      }
    }
    return false
  }
  
  @get:JvmName("triggers_")
  val triggers: List<Trigger> get() = getTriggers()

  abstract fun getTriggers(): List<Trigger>
  
  abstract class Trigger {
    
    abstract fun getCompletions(
      triggerPos: Int,
      content: Editable
    ): List<Completion>
    
    abstract fun matches(triggerPos: Int, content: Editable): Boolean
  }
}
