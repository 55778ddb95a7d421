/*
 * A formatting toolbar view that mirrors one shared TextFormatter in both directions. User taps on
 * its buttons, menus and colour pickers call the formatter's toggles and setters. The bar also
 * registers itself as a listener for every formatter property, and the callbacks at the end of the
 * class update the button selection, the size label and the colour swatches. Most controls repaint
 * only through those callbacks. The size label is also set at construction and by the step
 * buttons, and the swatches and alignment selection are also seeded from the formatter's current
 * values at construction.
 */
package com.evretor.office

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import com.chiralcode.colorpicker.ColorPickerDialog
import com.evretor.app.text.style.Alignment
import com.evretor.editor.java.R
import unnamed.FloatStringTrimmer
import unnamed.OfficeContext
import unnamed.RepeatClickDetector
import unnamed.ToastUtils

class TextFormatBar(context: Context, officeContext: OfficeContext) : FrameLayout(context), TextFormatter.OnBoldModeChangedListener, TextFormatter.OnItalicModeChangedListener, TextFormatter.OnUnderlineModeChangedListener, TextFormatter.OnStrikethroughModeChangedListener, TextFormatter.OnSuperscriptModeChangedListener, TextFormatter.OnSubscriptModeChangedListener, TextFormatter.OnTextSizeChangedListener, TextFormatter.OnTextColorChangedListener, TextFormatter.OnBackgroundColorChangedListener, TextFormatter.OnAlignmentChangedListener {

    private val boldButton: ImageButton
    private val italicButton: ImageButton
    private val underlineButton: ImageButton
    private val strikethroughButton: ImageButton
    private val superscriptButton: ImageButton
    private val subscriptButton: ImageButton
    private val textSizeSpinner: TextView
    /**
     * Preset sizes offered by the size popup, in ascending order. The step buttons do not follow
     * this list: they move by exactly one point, so from 16 they reach 17 rather than 18.
     */
    private val textSizes = listOf(6f, 7f, 8f, 9f, 10f, 11f, 12f, 13f, 14f, 15f, 16f, 18f, 20f, 22f, 24f, 26f, 28f, 32f, 36f, 40f, 44f, 48f, 54f, 60f, 66f, 72f, 80f, 88f, 96f)
    private val incTextSizeButton: ImageButton
    private val decTextSizeButton: ImageButton
    private val textFontSpinner: TextView
    internal val fontNames = listOf<String>()
    private val textStyleSpinner: TextView
    internal val styleNames = listOf<String>()
    private val textColorSelector: View
    private val textColorIndicator: View
    private val backgroundColorSelector: View
    private val backgroundColorIndicator: View
    private val alignLeftButton: ImageButton
    private val alignCenterButton: ImageButton
    private val alignRightButton: ImageButton
    private val alignJustifiedButton: ImageButton
    /**
     * Taken from the OfficeContext before any listener registration, because every click handler
     * and callback below reads or writes through it.
     */
    val formatter: TextFormatter

    init {
        formatter = officeContext.formatter
        // The layout must be inflated into this frame before the findViewById calls below, or they
        // would find nothing.
        View.inflate(context, R.layout.textformatbar, this)
        formatter.addOnBoldModeChangedListener(this)
        formatter.addOnItalicModeChangedListener(this)
        formatter.addOnUnderlineModeChangedListener(this)
        formatter.addOnStrikethroughModeChangedListener(this)
        formatter.addOnSuperscriptModeChangedListener(this)
        formatter.addOnSubscriptModeChangedListener(this)
        formatter.addOnTextSizeChangedListener(this)
        formatter.addOnTextColorChangedListener(this)
        formatter.addOnBackgroundColorChangedListener(this)
        formatter.addOnAlignmentChangedListener(this)
        boldButton = findViewById(R.id.bold_button)
        boldButton.setOnClickListener { formatter.toggleBold() }
        // Returning true consumes the long press, so Android does not also deliver the click and
        // toggle bold; the same pattern is used for every tooltip below.
        boldButton.setOnLongClickListener { ToastUtils.showToast(context, "Bold"); true }
        italicButton = findViewById(R.id.italic_button)
        italicButton.setOnClickListener { formatter.toggleItalic() }
        italicButton.setOnLongClickListener { ToastUtils.showToast(context, "Italic"); true }
        underlineButton = findViewById(R.id.underline_button)
        underlineButton.setOnClickListener { formatter.toggleUnderline() }
        underlineButton.setOnLongClickListener { ToastUtils.showToast(context, "Underline"); true }
        strikethroughButton = findViewById(R.id.strikethrough_button)
        strikethroughButton.setOnClickListener { formatter.toggleStrikethrough() }
        strikethroughButton.setOnLongClickListener { ToastUtils.showToast(context, "Strikethrough"); true }
        superscriptButton = findViewById(R.id.superscript_button)
        superscriptButton.setOnClickListener { formatter.toggleSuperscript() }
        superscriptButton.setOnLongClickListener { ToastUtils.showToast(context, "Superscript"); true }
        subscriptButton = findViewById(R.id.subscript_button)
        subscriptButton.setOnClickListener { formatter.toggleSubscript() }
        subscriptButton.setOnLongClickListener { ToastUtils.showToast(context, "Subscript"); true }
        textSizeSpinner = findViewById(R.id.text_size_spinner)
        textSizeSpinner.setText(FloatStringTrimmer.format(formatter.textSizePt))
        // The popup is rebuilt on every tap, so it always lists the whole textSizes list in
        // display form.
        textSizeSpinner.setOnClickListener { view ->
            val menu = PopupMenu(context, view)
            val menu1 = menu.getMenu()
            // map keeps the order of textSizes, so each item's index points back to the float it
            // was formatted from. For example, the item labelled from 18f sits at index 11, and
            // tapping it sets textSizePt to textSizes[11] = 18f rather than parsing the label
            // text.
            for ((index, s) in textSizes.map { obj -> FloatStringTrimmer.format(obj) }.withIndex()) {
                menu1.add(s).setOnMenuItemClickListener {
                    formatter.textSizePt = textSizes.get(index)
                    true
                }
            }
            menu.show()
        }
        textSizeSpinner.setOnLongClickListener { ToastUtils.showToast(context, "Text Size"); true }
        incTextSizeButton = findViewById(R.id.inc_textsize_button)
        // Runs once per tap and, as the detector's name suggests, repeatedly while held. Each run
        // adds one point to the formatter's current size, for example 12 to 13. It then writes the
        // label directly instead of waiting for onTextSizeChanged.
        val incClickDetector = RepeatClickDetector {
            formatter.textSizePt = formatter.textSizePt + 1f
            textSizeSpinner.setText(FloatStringTrimmer.format(formatter.textSizePt))
        }
        incClickDetector.attach(incTextSizeButton)
        decTextSizeButton = findViewById(R.id.dec_textsize_button)
        val decClickDetector = RepeatClickDetector {
            // Adds -1, so each run lowers the size by one point, for example 13 to 12. Only the
            // one-point step is applied here.
            formatter.textSizePt = formatter.textSizePt + -1f
            textSizeSpinner.setText(FloatStringTrimmer.format(formatter.textSizePt))
        }
        decClickDetector.attach(decTextSizeButton)
        textFontSpinner = findViewById(R.id.text_font_spinner)
        // These listeners receive the bar itself, so they can reach its formatter and other
        // members when a font is picked.
        textFontSpinner.setOnClickListener(TextFontSpinnerClickListener(this, context))
        textFontSpinner.setOnLongClickListener(TextFontSpinnerLongClickListener(context))
        textStyleSpinner = findViewById(R.id.text_style_spinner)
        textStyleSpinner.setOnClickListener(TextStyleSpinnerClickListener(this, context))
        textStyleSpinner.setOnLongClickListener { ToastUtils.showToast(context, "Text Style"); true }
        textColorSelector = findViewById(R.id.text_color_selector)
        textColorIndicator = findViewById(R.id.text_color_indicator)
        // The dialog opens on the formatter's current text colour. The chosen value goes only to
        // the formatter, so the swatch changes through onTextColorChanged rather than here.
        textColorSelector.setOnClickListener { view ->
            val colorPickerDialog = ColorPickerDialog(context, formatter.textColor, object: ColorPickerDialog.OnColorSelectedListener {
                override fun onColorSelected(value: Int) {
                    formatter.textColor = value
                }
            })
            colorPickerDialog.show()
        }
        textColorSelector.setOnLongClickListener { ToastUtils.showToast(context, "Text Color"); true }
        // Seeds the swatch at construction, since the change callback fires only on later changes.
        textColorIndicator.setBackgroundColor(formatter.textColor)
        backgroundColorSelector = findViewById(R.id.background_color_selector)
        backgroundColorIndicator = findViewById(R.id.background_color_indicator)
        backgroundColorSelector.setOnClickListener { view ->
            // Yellow when no background color is set
            val colorPickerDialog = ColorPickerDialog(context, formatter.backgroundColor ?: Color.YELLOW, object: ColorPickerDialog.OnColorSelectedListener {
                override fun onColorSelected(value: Int) {
                    // As with text colour, the background swatch is repainted only through
                    // onBackgroundColorChanged.
                    formatter.backgroundColor = value
                }
            })
            colorPickerDialog.show()
        }
        backgroundColorSelector.setOnLongClickListener { ToastUtils.showToast(context, "Background Color"); true }
        // A null background colour gets the same fallback as the picker, so an unset background
        // shows as that colour at construction.
        backgroundColorIndicator.setBackgroundColor(formatter.backgroundColor ?: Color.YELLOW)
        alignLeftButton = findViewById(R.id.align_left_button)
        alignLeftButton.setOnClickListener { formatter.alignment = Alignment.LEFT }
        alignLeftButton.setOnLongClickListener { ToastUtils.showToast(context, "Align Left"); true }
        alignCenterButton = findViewById(R.id.align_center_button)
        alignCenterButton.setOnClickListener { formatter.alignment = Alignment.CENTER }
        alignCenterButton.setOnLongClickListener { ToastUtils.showToast(context, "Align Center"); true }
        alignRightButton = findViewById(R.id.align_right_button)
        alignRightButton.setOnClickListener { formatter.alignment = Alignment.RIGHT }
        alignRightButton.setOnLongClickListener { ToastUtils.showToast(context, "Align Right"); true }
        alignJustifiedButton = findViewById(R.id.align_justified_button)
        alignJustifiedButton.setOnClickListener { formatter.alignment = Alignment.JUSTIFIED }
        alignJustifiedButton.setOnLongClickListener { ToastUtils.showToast(context, "Justified"); true }
        // Marks the starting alignment. The when covers all four Alignment values, so exactly one
        // of these buttons is selected here.
        val alignment = formatter.alignment
        when (alignment) {
            Alignment.LEFT -> alignLeftButton.setSelected(true)
            Alignment.CENTER -> alignCenterButton.setSelected(true)
            Alignment.RIGHT -> alignRightButton.setSelected(true)
            Alignment.JUSTIFIED -> alignJustifiedButton.setSelected(true)
        }
    }

    /**
     * Called by the formatter when bold mode flips. The selected state is what marks the button as
     * active, and the five style callbacks below follow the same pattern for their own buttons.
     */
    override fun onBoldModeChanged(enabled: Boolean) {
        boldButton.setSelected(enabled)
    }

    override fun onItalicModeChanged(enabled: Boolean) {
        italicButton.setSelected(enabled)
    }

    override fun onUnderlineModeChanged(enabled: Boolean) {
        underlineButton.setSelected(enabled)
    }

    override fun onStrikethroughModeChanged(enabled: Boolean) {
        strikethroughButton.setSelected(enabled)
    }

    override fun onSuperscriptModeChanged(enabled: Boolean) {
        superscriptButton.setSelected(enabled)
    }

    override fun onSubscriptModeChanged(enabled: Boolean) {
        subscriptButton.setSelected(enabled)
    }

    /**
     * Keeps the label in step with sizes set from anywhere, including the popup menu, which does
     * not write the label itself.
     */
    override fun onTextSizeChanged(size: Float) {
        textSizeSpinner.setText(FloatStringTrimmer.format(size))
    }

    override fun onTextColorChanged(color: Int) {
        textColorIndicator.setBackgroundColor(color)
    }

    /**
     * A null colour means no background is set and is drawn as 0. The picker and the initial
     * swatch instead fall back to the fixed colour used at construction.
     */
    override fun onBackgroundColorChanged(color: Int?) {
        backgroundColorIndicator.setBackgroundColor(color ?: 0)
    }

    /**
     * All four buttons are cleared before one is selected, so a previous alignment never stays
     * highlighted beside the new one.
     */
    override fun onAlignmentChanged(alignment: Alignment) {
        alignLeftButton.setSelected(false)
        alignCenterButton.setSelected(false)
        alignRightButton.setSelected(false)
        alignJustifiedButton.setSelected(false)
        when (alignment) {
            Alignment.LEFT -> alignLeftButton.setSelected(true)
            Alignment.CENTER -> alignCenterButton.setSelected(true)
            Alignment.RIGHT -> alignRightButton.setSelected(true)
            Alignment.JUSTIFIED -> alignJustifiedButton.setSelected(true)
        }
    }
}
