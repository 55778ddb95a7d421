package com.evretor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.evretor.app.core.AppTestSupport
import com.evretor.app.ui.Action
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -q test -Dtest=Launcher`; plain `mvn test` leaves it out (no test name pattern).
 * Does the host's part: starts AppActivity as a device does (first launch: install, recreate, default windows; then a
 * later launch, which restores them), lets the main looper run, prints what the screen holds and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
class Launcher {

    @Test
    fun start() {
        val controller = AppTestSupport.relaunch(AppTestSupport.launch())
        val activity = controller.get()
        for (slot in activity.appContext.windowManager.slots) {
            println("slot ${slot.slotId}" + if (slot.isVisible) "" else " (hidden)")
            println("  bar: ${slot.actionBar?.title ?: ""}")
            println("  tabs: " + slot.windows.joinToString { (if (it === slot.currentWindow) "*" else "") + it.title })
            println("  actions: " + shownActions(slot).joinToString { it.label })
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    private fun shownActions(view: View): List<Action> {
        if (!view.isShown) return emptyList()
        val own = listOfNotNull(view.tag as? Action)
        if (view !is ViewGroup) return own
        return own + (0 until view.childCount).flatMap { shownActions(view.getChildAt(it)) }
    }
}
