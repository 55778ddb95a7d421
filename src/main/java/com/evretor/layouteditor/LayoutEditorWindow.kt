/*
 * Shows a live preview of an Android layout XML file. On a background task it compiles the file's
 * resource directory with aapt, unzips the output, and turns the compiled layout into a parser by
 * reflecting on the platform XmlBlock class. It then inflates that parser into a View, which is
 * posted back as the window content. The Edit action creates one XML editor window for the same
 * file on first use and swaps this window out for it. Saved state and serialization are passed to
 * that editor once it exists.
 */
package com.evretor.layouteditor

import android.content.Context
import android.content.res.XmlResourceParser
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.evretor.app.core.AppContext
import com.evretor.app.ui.UIAction
import com.evretor.app.ui.Window
import com.evretor.app.util.Savable
import com.evretor.editor.markup.MarkupEditorWindow
import com.evretor.editor.markup.XmlEditorWindow
import com.evretor.app.ui.setTitle
import unnamed.DimensionUtils
import unnamed.FileHelper
import unnamed.FileLookup
import unnamed.FileUtils
import unnamed.LayoutEditorSupport
import unnamed.ToastUtils
import unnamed.ZipExtractor
import java.io.File

open class LayoutEditorWindow 

	:	Window

	,	Savable
	{

	companion object {
		private val cachedClass = LayoutEditorSupport::class.java
		private const val serialVersionUID = 0L;
		}

	// Only stores the file; the title and the layout loading happen later, in init.
	constructor(file: File) : super() {
		this.file = file
		}
	val file: File

	private var editor: MarkupEditorWindow? = null

	// The window is offered for restore only while the file still exists on disk and the base
	// class also allows it.
	override var isRestorable: Boolean
		get() = file.exists() && super.isRestorable
		set(restorable) {
			super.isRestorable = restorable
		}

	// With no editor yet, nothing can be unsaved, because the preview never changes the file.
	override fun isSaved(): Boolean {
		return editor == null || (editor as MarkupEditorWindow).isSaved();
		}

	override fun init() {
		val title = file.name
		setTitle(title)
		load()
		}

	private fun load() {
		// The posted block turns the progress bar off even when inflation returned null, so a
		// failed load leaves the previous content in place.
		enableProgressBar(true)
		AppContext.submit {
			val view: View? = inflateLayout()
			AppContext.post {
				if (view != null) setContent(view);
				enableProgressBar(false);
				}
			}
		}

	// Runs off the main thread. It returns null for a missing manifest, a nonzero aapt exit code
	// or any thrown error, and load then keeps the old content.
	private fun inflateLayout(): View? {
		try {
			val start = DimensionUtils.nowMillis();
			// Expects the file to sit at res/layout/name.xml, so two parents up is the res
			// directory. For example, /p/res/layout/main.xml gives /p/res.
			val resDir = file.parentFile.parentFile;
			val manifestFile = FileLookup.find("AndroidManifest.xml", file)
				?: return null;
			// The file's hash code names the output, so different layouts do not overwrite each
			// other's compiled resources. The -f flag lets a reload replace the file.
			val compiledRes = File(AppContext.tmpPath, "layouteditor/" + file.hashCode() + ".res")
			compiledRes.getParentFile().mkdirs()
			// aapt package -f -S res -M AndroidManifest.xml -I android.jar -F out.res
			val cmd = arrayOf<String>(
				"aapt",
				"package",
				"-f",
				"-S",
				resDir.path,
				"-M",
				manifestFile.path,
				"-I",
				AppContext.libPath + "/android.jar",
				"-F",
				compiledRes.path
			);
			val aapt = AppContext.exec(*cmd)
				
			// aapt's output is read to the end before waitFor, so a full output pipe cannot stall
			// the process.
			val log = aapt.inputStream
			FileUtils.copyStream(log, System.out)
			if (aapt.waitFor() != 0) return null;
			// extract
			val extracted = File(compiledRes.parent, FileHelper.baseName(compiledRes))
			ZipExtractor.unzipFile(compiledRes, extracted)
			// find wanted layout res
			val layoutFile = File(extracted, "res/layout/" + file.name)
				
			// prepare XmlBlock
			val xmlBlockClass = Class.forName("android.content.res.XmlBlock")
			// XmlBlock is a hidden platform class. Built from compiled binary XML bytes, it yields
			// an XmlResourceParser that LayoutInflater accepts.
			val xmlBlockConstructor = xmlBlockClass.getConstructor(ByteArray::class.java)
			xmlBlockConstructor.setAccessible(true)
			val xmlBlock = xmlBlockConstructor.newInstance(FileHelper.readBytes(layoutFile))
			val newParserMethod = xmlBlockClass.getMethod("newParser")
			newParserMethod.setAccessible(true)
			val parser: XmlResourceParser = newParserMethod.invoke(xmlBlock) as XmlResourceParser
			// xml block ready
				
			val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			// With a null root, the inflated view has no parent.
			val view: View? = inflater.inflate(parser, null)
			Log.i(TAG, "Loading layout took " + (DimensionUtils.nowMillis() - start))
			return view
		} catch (t: Throwable) {
			t.printStackTrace()
			return null
		}
	}

	// Only an initialized editor is serialized, while deserialization runs for any editor that
	// exists.
	override fun onSerialize() {
		if (editor != null && editor!!.isInitialized()) editor!!.onSerialize()
		}

	override fun onDeserialize() {
		if (editor != null) editor!!.onDeserialize()
		}

	@UIAction(icon = 2131165291, style = 1, priority = 10)
	fun Edit(): Boolean {
		// The editor is created once and kept, so later Edit calls reuse it along with its unsaved
		// changes.
		if (editor == null) {
			editor = XmlEditorWindow(ToastUtils.toUri(file))
			editor!!.init(appContext)
		}
		windowManager.replaceWindow(this, editor!!)
		return true
		}

	}
