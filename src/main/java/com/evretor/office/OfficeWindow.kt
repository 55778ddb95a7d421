/*
 * An abstract base for office windows. Init builds a formatter and an inserter and bundles them
 * into one OfficeContext that both format bars share. Each toggleable format action creates its
 * bar on first use and toggles it on the window. The zoom actions hand off to the subclass's
 * zoomIn and zoomOut. All working fields are transient, so init rebuilds them instead of restoring
 * them from serialized state.
 */
package com.evretor.office

import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.editor.java.R
import unnamed.Inserter
import unnamed.OfficeContext

abstract class OfficeWindow : Window() {

    companion object {
        private const val serialVersionUID = 1L
    }

    @Transient
    private var textFormatBar: TextFormatBar?= null
    @Transient
    lateinit var formatter: TextFormatter
    @Transient
    lateinit var inserter: Inserter
    @Transient
    lateinit var officeContext: OfficeContext
    @Transient
    private var textFormatBar2: TextFormatBar2?= null

    /**
     * Both format actions build their bars from officeContext, so this must run before either
     * action.
     */
    override fun init() {
        super.init()
        formatter = TextFormatter(context)
        inserter = Inserter(appContext)
        officeContext = OfficeContext(formatter, inserter)
    }

    abstract fun zoomIn()

    abstract fun zoomOut()

    @UIAction(icon = R.drawable.ic_transform_white_24dp, toggleable = true, style = 2)
    fun TextFormat(check: Boolean): Boolean {
        // When the action is switched on, the action bar's actions are refreshed before the bar is
        // toggled.
        if (check) {
            actionBar.updateActions()
        }
        // The bar is built once and reused on later toggles, so it keeps its state between uses.
        if (textFormatBar == null)
            textFormatBar = TextFormatBar(context, officeContext)
        toggleWindowBar(textFormatBar!!)
        return true
    }

    @UIAction(icon = R.drawable.ic_text_format_white_24dp, toggleable = true, style = 3)
    fun TextFormat2(check: Boolean): Boolean {
        if (check) {
            actionBar.updateActions()
        }
        if (textFormatBar2 == null)
            textFormatBar2 = TextFormatBar2(context, officeContext)
        toggleWindowBar(textFormatBar2!!)
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    @UIAction(icon = R.drawable.ic_zoom_in_white_24dp, weight = 2)
    fun ZoomIn(): Boolean {
        // Always reports the action as handled after delegating to the subclass.
        zoomIn();
        return true
    }

    @Suppress("UNUSED_PARAMETER")
    @UIAction(icon = R.drawable.ic_zoom_out_white_24dp, weight = 2)
    fun ZoomOut(): Boolean {
        zoomOut()
        return true
    }
}
