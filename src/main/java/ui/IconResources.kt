/*
 * The icon resources FileIconFetcher looks up by name ("ic_file_" + extension): the app's raw SVG icons.
 */
package ui

typealias IconResources = com.evretor.editor.java.R.raw
