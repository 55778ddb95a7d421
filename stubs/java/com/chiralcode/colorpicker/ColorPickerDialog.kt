/*
 * Stands for com.chiralcode.colorpicker.ColorPickerDialog (Android colour picker library, served
 * only from JitPack): an AlertDialog opened on an initial colour that hands the picked colour to
 * OnColorSelectedListener.onColorSelected when its OK button is pressed. This replacement picks
 * the colour with four alpha/red/green/blue seek bars over a preview swatch.
 */
package com.chiralcode.colorpicker

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

class ColorPickerDialog(
	context: Context,
	initialColor: Int,
	private val listener: OnColorSelectedListener
) : AlertDialog(context), SeekBar.OnSeekBarChangeListener {

	interface OnColorSelectedListener {
		fun onColorSelected(color: Int)
	}

	private val preview = View(context)
	private val bars = List(4) { SeekBar(context) }

	init {
		val layout = LinearLayout(context)
		layout.orientation = LinearLayout.VERTICAL
		val padding = (16 * context.resources.displayMetrics.density).toInt()
		layout.setPadding(padding, padding, padding, padding)
		layout.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3))
		val channels = intArrayOf(Color.alpha(initialColor), Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor))
		for ((i, bar) in bars.withIndex()) {
			bar.max = 255
			bar.progress = channels[i]
			bar.setOnSeekBarChangeListener(this)
			layout.addView(bar)
		}
		preview.setBackgroundColor(color)
		setView(layout)
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> listener.onColorSelected(color) }
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
	}

	private val color: Int
		get() = Color.argb(bars[0].progress, bars[1].progress, bars[2].progress, bars[3].progress)

	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		preview.setBackgroundColor(color)
	}

	override fun onStartTrackingTouch(seekBar: SeekBar) {}

	override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
