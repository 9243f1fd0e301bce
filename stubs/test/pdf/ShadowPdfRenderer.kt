// Test-only stand-in: Robolectric shadows of android.graphics.pdf.PdfRenderer and PdfRenderer.Page (on SDK 35 the real
// constructor fails under Robolectric). PDFBox opens the file behind the ParcelFileDescriptor; a page's width/height are
// in points and render() paints PDFBox's rendering (java.awt) over the bitmap's pixels, scaled to the whole bitmap.
// Registered for every test in src/test/resources/robolectric.properties.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @field:RealObject private lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) { // replaces the real constructor's body
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readAllBytes()) // not closed: the caller owns the fd
    }

    @Implementation
    protected fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page { // Page is an inner class with a private (outer, index) constructor
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real), from(Int::class.javaPrimitiveType, index))
    }

    @Implementation
    protected fun close() = doc.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc; this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = doc.getPage(index).cropBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = doc.getPage(index).cropBox.height.toInt()

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        require(destClip == null && transform == null) { "stand-in renders whole pages only (null clip and transform)" }
        val w = destination.width; val h = destination.height
        val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB) // transparent where the page draws nothing
        page.createGraphics().apply {
            background = Color(0, true) // renderPageToGraphics clears with the background color first
            PDFRenderer(doc).renderPageToGraphics(index, this, w / getWidth().toFloat(), h / getHeight().toFloat())
            dispose()
        }
        val px = IntArray(w * h).also { destination.getPixels(it, 0, w, 0, 0, w, h) }
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, px, 0, w) }
        out.createGraphics().apply { drawImage(page, 0, 0, null); dispose() } // composed over the bitmap, as on a device
        out.getRGB(0, 0, w, h, px, 0, w)
        destination.setPixels(px, 0, w, 0, 0, w, h)
    }

    @Implementation
    protected fun close() {}
}
