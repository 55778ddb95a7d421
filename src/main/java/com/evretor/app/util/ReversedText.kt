/*
 * Presents a CharSequence back to front without building a copy: index i reads the wrapped text at
 * length - 1 - i, so for "abc" get(0) is 'c'. subSequence and toString build new strings from this
 * reversed view, and main prints its first argument reversed.
 */
package com.evretor.app.util

import unnamed.ToastUtils

class ReversedText(private val text: CharSequence) : CharSequence {
	override val length: Int
		get() = text.length

	override operator fun get(index: Int): Char {
		return text[text.length - 1 - index]
	}

	fun reverseIndex(index: Int): Int {
		return ToastUtils.mirrorIndex(index, length)
	}

	override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
		val builder = StringBuilder()
		for (i in startIndex until endIndex) {
			builder.append(this[i])
		}
		return builder.toString()
	}

	override fun toString(): String {
		val builder = StringBuilder()
		for (i in 0 until length) {
			builder.append(this[i])
		}
		return builder.toString()
	}

	companion object {
		@JvmStatic
		fun main(args: Array<String>) {
			val reversed = ReversedText(args[0])
			println(reversed)
		}
	}
}
