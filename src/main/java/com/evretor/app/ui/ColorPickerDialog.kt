/*
 * A dialog with one SeekBar per ARGB channel, each ranging 0 to 255. It keeps the channel values
 * in fields and repaints a preview view on every bar change. setColor splits a packed color into
 * channels and moves the bars, which in turn updates the labels and the preview. The positive
 * button passes the recombined color to onColorPickedListener and closes the dialog.
 */
package com.evretor.app.ui

import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.evretor.app.core.AppContext
import com.evretor.editor.java.R

class ColorPickerDialog(appContext: AppContext) : Dialog(appContext), SeekBar.OnSeekBarChangeListener {

    /**
     * Channel values start at 255, so the preview starts as opaque white.
     */
    private var alpha = 255
    private var red = 255
    private var green = 255
    private var blue = 255

    private val alphaController: SeekBar
    private val alphaValue: TextView

    private val redController: SeekBar
    private val redValue: TextView

    private val greenController: SeekBar
    private val greenValue: TextView

    private val blueController: SeekBar
    private val blueValue: TextView

    private val colorPreviewer: View

    var onColorPickedListener: OnColorPickedListener? = null

    /**
     * The init block runs before this body, so the bars exist when setColor moves them.
     */
    constructor(appContext: AppContext, color: Int) : this(appContext) {
        setColor(color)
    }

    init {
        title = "Pick a color..."
        setContent(R.layout.colorpickerdialog)

        alphaController = findViewById(R.id.alpha_controller) as SeekBar
        alphaController.max = 255
        alphaController.setOnSeekBarChangeListener(this)
        alphaValue = findViewById(R.id.alpha_value) as TextView

        redController = findViewById(R.id.red_controller) as SeekBar
        redController.max = 255
        redController.setOnSeekBarChangeListener(this)
        redValue = findViewById(R.id.red_value) as TextView

        greenController = findViewById(R.id.green_controller) as SeekBar
        greenController.max = 255
        greenController.setOnSeekBarChangeListener(this)
        greenValue = findViewById(R.id.green_value) as TextView

        blueController = findViewById(R.id.blue_controller) as SeekBar
        blueController.max = 255
        blueController.setOnSeekBarChangeListener(this)
        blueValue = findViewById(R.id.blue_value) as TextView

        colorPreviewer = findViewById(R.id.color_previewer)

        // Moving a bar from 0 fires onProgressChanged, which reads the value views and the
        // preview. So all views must be found before these lines, and these calls also set the
        // initial labels.
        alphaController.progress = alpha
        redController.progress = red
        greenController.progress = green
        blueController.progress = blue

        positiveButtonText = "Ok"
    }

    companion object {

        private val serialVersionUID: Long = 0
    }

    /**
     * Setting a bar to its current value fires no change, but the field was already set here, so
     * the state stays consistent.
     */
    fun setColor(color: Int) {
        alpha = Color.alpha(color)
        red = Color.red(color)
        green = Color.green(color)
        blue = Color.blue(color)

        alphaController.progress = alpha
        redController.progress = red
        greenController.progress = green
        blueController.progress = blue
    }

    /**
     * Each change updates one channel, then the preview is repainted with all four channels.
     */
    override fun onProgressChanged(seekBar: SeekBar, newProgress: Int, fromUser: Boolean) {
        if (seekBar === alphaController) {
            alpha = newProgress
            alphaValue.text = alpha.toString()
        } else if (seekBar === redController) {
            red = newProgress
            redController.setBackgroundColor(red)
            redValue.text = red.toString()
            redValue.setTextColor(Color.argb(255, red, 0, 0))
        } else if (seekBar === greenController) {
            green = newProgress
            greenValue.text = green.toString()
            greenValue.setTextColor(Color.argb(255, 0, green, 0))
        } else if (seekBar === blueController) {
            blue = newProgress
            blueValue.text = blue.toString()
            blueValue.setTextColor(Color.argb(255, 0, 0, blue))
        }

        colorPreviewer.setBackgroundColor(Color.argb(alpha, red, green, blue))
    }

    /**
     * Confirming with no listener set throws instead of closing.
     */
    override fun onPositiveButtonClicked() {
        if (onColorPickedListener == null) {
            throw IllegalStateException("OnColorPickedListener has not been set on this OnColorPickedDialog.")
        }

        onColorPickedListener!!.onColorPicked(Color.argb(alpha, red, green, blue))
        close()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    public interface OnColorPickedListener {
        fun onColorPicked(color: Int)
    }

}
