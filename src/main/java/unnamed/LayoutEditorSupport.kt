/*
 * LayoutEditorWindow keeps this class object in its companion (cachedClass); nothing else of it
 * is used.
 */
package unnamed

class LayoutEditorSupport
