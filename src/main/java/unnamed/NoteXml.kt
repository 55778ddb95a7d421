/*
 * Converts a styled note to and from a small XML format: a note root holding text elements. Each
 * element carries one run of characters and records its style as attributes. toXml cuts the text
 * at span starts and ends and records the spans found in each run. fromXml rebuilds an editable by
 * appending each element's text with spans covering the whole run. save and load wrap these with file
 * reading and writing through FileUtils.
 */
package unnamed

import android.content.Context
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import com.evretor.app.core.AppContext
import com.evretor.app.text.style.BoldSpan
import com.evretor.app.text.style.ItalicSpan
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Attr
import org.xml.sax.InputSource

object NoteXml {
	private var notesDir:File = File(AppContext.etcPath, "notes")
	
	fun getNotesDir():File {
		return notesDir
	}
	
	fun toXml(note:Editable):String {
		var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
		var doc = builder.newDocument()
		var root = doc.createElement("note")
		doc.appendChild(root)

		// Spans of every type take part in choosing cut points, though only the known style types
		// are written out.
		var spans = note.getSpans(0, note.length, Any::class.java)
		var spanMap = spans.map { input ->
			Pair(input, Position(note.getSpanStart(input), note.getSpanEnd(input)))
		}.toMap()

		var index = 0

		// split the text into runs ending at the nearest span start or end after the current index
		while (index < note.length) {
			// For example, with length 10 and spans ending at 4 and 10, index 0 finds the nearest
			// end 4 and writes run 0..4, then index 4 finds 10 and writes run 4..10. A span over
			// 6..10 alone gives runs 0..6 and 6..10.
			var map = spanMap.filter { it.value.end > index }

			var value = map.minByOrNull { it.value.end }?.value
			var start = spanMap.values.filter { it.start > index }.minOfOrNull { it.start }

			var stopIndex:Int
		    if (value != null) {
				stopIndex = minOf(value.end, start ?: value.end)
			} else {
                stopIndex = note.length
			}

			var slice = note.subSequence(index, stopIndex) as Spanned
			var element = doc.createElement("text")
			element.appendChild(doc.createTextNode(slice.toString()))

			// When several spans of one type fall in a run, setAttribute keeps only the last
			// value.
			for (span in SpanCopier.getAllSpans(slice)) {
				if (span is BoldSpan) {
					element.setAttribute("bold", "true")
				} else if (span is ItalicSpan) {
					element.setAttribute("italic", "true")
				} else if (span is UnderlineStyleSpan) {
					element.setAttribute("underline", "true")
				} else if (span is StrikethroughStyleSpan) {
					element.setAttribute("strikethrough", "true")
				} else if (span is SizeSpan) {
					element.setAttribute("size", (span as SizeSpan).getSize().toString())
				} else if (span is ColorSpan) {
					// Integer.toString(16) keeps a minus sign for negative colors, so opaque black
					// -16777216 is written as -1000000. fromXml's parseInt with radix 16 reads
					// that form back to the same value.
					element.setAttribute("color", Integer.valueOf((span as ColorSpan).getColor()).toString(16))
				} else if (span is BackgroundStyleSpan) {
					element.setAttribute("background_color", Integer.valueOf((span as BackgroundStyleSpan).getColor()).toString(16))
				}
			}
			root.appendChild(element)

			index = stopIndex
		}

		var transformer = TransformerFactory.newInstance().newTransformer()
		var source = DOMSource(doc)
		var out = ByteArrayOutputStream()
		transformer.transform(source, StreamResult(out))
		return out.toString()
	}

	fun fromXml(context:Context, xml:String):Editable {
		var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
		// external entities resolve to nothing
		builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
		var document = builder.parse(ByteArrayInputStream(xml.toByteArray()))
        var list = document.getDocumentElement().getChildNodes()

		var editable = SpannableStringBuilder()

		// Every child node of the root is read as a text element whose text and attributes make
		// one run.
		for (i in 0..list.getLength() - 1) {
			var child = list.item(i)
			var string = SpannableString(child.getTextContent())
			var attributes = child.getAttributes()

			for (j in 0..attributes.getLength() - 1) {
				var attr = attributes.item(j) as Attr
				when (attr.getName()) {
					"italic" -> {
							SpanCopier.setWholeSpan(string, ItalicSpan())}
					"underline" -> {
							SpanCopier.setWholeSpan(string, UnderlineStyleSpan())}
					"strikethrough" -> {
							SpanCopier.setWholeSpan(string, StrikethroughStyleSpan())}
					"bold" -> {
							SpanCopier.setWholeSpan(string, BoldSpan())}
					"size" -> {
							// A malformed size or color value throws NumberFormatException out of
							// fromXml.
							SpanCopier.setWholeSpan(string, SizeSpan(context, attr.getValue().toFloat(), TypedValue.COMPLEX_UNIT_PT))}
					"color" -> {
							SpanCopier.setWholeSpan(string, ColorSpan(Integer.parseInt(attr.getValue(), 16)))}
					"background_color" -> {
							SpanCopier.setWholeSpan(string, BackgroundStyleSpan(Integer.parseInt(attr.getValue(), 16)))}
					else -> {throw IllegalArgumentException("Unknown attribute " + attr)}
				}
			}
			editable.append(string)
		}

		return editable
	}

	fun save(note:Editable, file:File) {
		FileUtils.writeText(toXml(note), file)
	}

	fun load(context:Context, file:File):Editable {
		// Nothing is caught here, so parse and format errors from fromXml reach the caller.
		return fromXml(context, FileUtils.readText(file))
	}

	
}
