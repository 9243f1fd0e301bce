// Test-only stand-in: Robolectric shadow of android.graphics.pdf.PdfDocument (LEGACY graphics has no native PDF writer:
// startPage throws "document is closed!", writeTo writes nothing). Each page is a PDFBox page drawn by a PdfBoxCanvas;
// writeTo saves the PDFBox document. Registered for every test in src/test/resources/robolectric.properties.
package stubs.pdf

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @field:RealObject private lateinit var real: PdfDocument
    private val doc = PDDocument()
    private var current: PdfBoxCanvas? = null

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        check(current == null) { "current page not finished!" }
        val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat())).also { doc.addPage(it) }
        val canvas = PdfBoxCanvas(doc, page).also { current = it }
        // PdfDocument.Page's constructor is private (and harmless: it only stores the canvas and the info)
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            from(Canvas::class.java, canvas), from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(page.canvas === current) { "invalid page" }
        current!!.finish(); current = null
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(current == null) { "current page not finished!" }
        doc.save(out) // does not close out, like the real writeTo
    }

    @Implementation
    protected fun close() {
        doc.close()
        // what the real close does besides its native part: no "close not called" warning when it is collected
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField<Any>(real, "mCloseGuard"), "close")
    }
}
