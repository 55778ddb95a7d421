/*
 * The self-drawn text editor that com.evretor.app.text.TextView wraps.
 */
package unnamed

typealias TextEditor = com.evretor.text.EditorView
