/*
 * The text and background colours of a terminal view.
 */
package unnamed

class ColorScheme(val foreground: Int, val background: Int)
