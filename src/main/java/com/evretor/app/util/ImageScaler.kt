/*
 * Decodes an image file, resizes it to an exact width and height without filtering, and writes it
 * as PNG. main reads input path, output path, width and height in that order; with no arguments it
 * prints usage and exits with 0, with more than four it exits with 1. scaleImage creates any
 * missing parent folders of the output before writing.
 */
package com.evretor.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object ImageScaler {
	@JvmStatic
	@Throws(FileNotFoundException::class)
	fun main(args: Array<String>) {
		if (args.size == 0) {
			println("Scales an tile\nUsage:\nscaleimage [input] [output] [new width] [new height]")
			System.exit(0)
		} else if (args.size > 4) {
			System.err.println("Too many arguments")
			System.exit(1)
		}
		val input = File(args[0])
		val output = File(args[1])
		val width = args[2].toInt()
		val height = args[3].toInt()
		scaleImage(input, output, width, height)
	}

	@Throws(FileNotFoundException::class)
	fun scaleImage(input: File, output: File, width: Int, height: Int) {
		val parentFile = output.parentFile
		if (parentFile != null) {
			parentFile.mkdirs()
		}
		val image = BitmapFactory.decodeFile(input.path)
		val scaledImage = Bitmap.createScaledBitmap(image, width, height, false)
		scaledImage.compress(Bitmap.CompressFormat.PNG, 100, FileOutputStream(output))
	}
}
