/*
 * Orders files by name without regard to case, lowercasing both names with the default locale
 * before comparing.
 */
package com.evretor.app.core

import java.io.File
import java.util.Locale

class FileNameComparator : Comparator<File> {
	override fun compare(first: File, second: File): Int {
		return first.name.lowercase(Locale.getDefault()).compareTo(second.name.lowercase(Locale.getDefault()))
	}
}
