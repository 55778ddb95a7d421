/*
 * PressDetector is Action's name for RepeatClickDetector: start(view) attaches it, stop() detaches it.
 */
package unnamed

typealias PressDetector = RepeatClickDetector
