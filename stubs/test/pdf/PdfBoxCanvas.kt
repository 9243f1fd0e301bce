// Test-only stand-in: the Canvas that ShadowPdfDocument hands out for each PdfDocument page. It turns the draw calls the
// app makes into PDFBox content-stream operations (Android's y-down page flipped to PDF's y-up), with the fonts of
// PdfFonts. Only the calls the app makes are drawn;
// any other Canvas call (save/translate/clip, other draw overloads) falls through to Robolectric's LEGACY no-op.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import java.awt.Shape
import java.awt.geom.AffineTransform
import java.awt.geom.Path2D
import java.awt.geom.PathIterator
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

class PdfBoxCanvas(private val doc: PDDocument, page: PDPage) : Canvas() {
    private val w = page.mediaBox.width
    private val h = page.mediaBox.height
    private val cs = PDPageContentStream(doc, page)

    fun finish() = cs.close()

    override fun drawColor(color: Int) = draw(color, Paint.Style.FILL, 0f) { cs.addRect(0f, 0f, w, h) }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        draw(paint) { cs.addRect(left, h - bottom, right - left, bottom - top) }

    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = draw(paint) {
        addShape(RoundRectangle2D.Float(rect.left, rect.top, rect.width(), rect.height(), 2 * rx, 2 * ry))
    }

    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) =
        draw(paint.color, Paint.Style.STROKE, paint.strokeWidth) { cs.moveTo(startX, h - startY); cs.lineTo(stopX, h - stopY) }

    // LEGACY graphics keep a Path as a java.awt.geom.Path2D inside ShadowLegacyPath (package-private getJavaShape());
    // the public ShadowPath.getPoints() has only the moveTo/lineTo points (no quadTo/cubicTo/close).
    override fun drawPath(path: Path, paint: Paint) = draw(paint) {
        addShape(ReflectionHelpers.callInstanceMethod<Path2D>(Shadow.extract(path), "getJavaShape"))
    }

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
        val bw = bitmap.width
        val px = IntArray(bw * bitmap.height).also { bitmap.getPixels(it, 0, bw, 0, 0, bw, bitmap.height) }
        var img = BufferedImage(bw, bitmap.height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, bw, height, px, 0, bw) }
        if (src != null) img = img.getSubimage(src.left, src.top, src.width(), src.height())
        cs.drawImage(LosslessFactory.createFromImage(doc, img), dst.left, h - dst.bottom, dst.width(), dst.height())
    }

    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        val font = PdfFonts.font(paint.typeface)
        val size = PdfFonts.size(paint.textSize)
        val s = PdfFonts.encodable(font, text)
        val width = font.getStringWidth(s) / 1000f * size
        val left = when (paint.textAlign) { Paint.Align.CENTER -> x - width / 2; Paint.Align.RIGHT -> x - width; else -> x }
        draw(paint.color, Paint.Style.FILL, 0f) {
            cs.beginText(); cs.setFont(font, size); cs.newLineAtOffset(left, h - y); cs.showText(s); cs.endText()
        }
    }

    private fun draw(paint: Paint, shape: () -> Unit) = draw(paint.color, paint.style, paint.strokeWidth, shape)

    private fun draw(argb: Int, style: Paint.Style, strokeWidth: Float, shape: () -> Unit) {
        // LEGACY: a new Paint's color is 0 (black on a device), and getColor() ignores setAlpha(): only getColor() is used.
        val c = if (argb == 0) 0xFF000000.toInt() else argb
        cs.saveGraphicsState()
        if (c ushr 24 != 255) cs.setGraphicsStateParameters(PDExtendedGraphicsState().apply {
            nonStrokingAlphaConstant = (c ushr 24) / 255f; strokingAlphaConstant = (c ushr 24) / 255f
        })
        val color = java.awt.Color(c and 0xFFFFFF)
        cs.setNonStrokingColor(color); cs.setStrokingColor(color); cs.setLineWidth(strokeWidth)
        shape()
        when (style) {
            Paint.Style.STROKE -> cs.stroke()
            Paint.Style.FILL_AND_STROKE -> cs.fillAndStroke()
            else -> cs.fill()
        }
        cs.restoreGraphicsState()
    }

    private fun addShape(shape: Shape) {
        val it = shape.getPathIterator(AffineTransform(1.0, 0.0, 0.0, -1.0, 0.0, h.toDouble()))
        val p = FloatArray(6)
        var x = 0f; var y = 0f; var startX = 0f; var startY = 0f
        while (!it.isDone) {
            when (it.currentSegment(p)) {
                PathIterator.SEG_MOVETO -> { cs.moveTo(p[0], p[1]); x = p[0]; y = p[1]; startX = x; startY = y }
                PathIterator.SEG_LINETO -> { cs.lineTo(p[0], p[1]); x = p[0]; y = p[1] }
                PathIterator.SEG_QUADTO -> { // quadratic -> cubic: control points 2/3 of the way to the quad's control point
                    cs.curveTo(x + 2 * (p[0] - x) / 3, y + 2 * (p[1] - y) / 3, p[2] + 2 * (p[0] - p[2]) / 3,
                        p[3] + 2 * (p[1] - p[3]) / 3, p[2], p[3])
                    x = p[2]; y = p[3]
                }
                PathIterator.SEG_CUBICTO -> { cs.curveTo(p[0], p[1], p[2], p[3], p[4], p[5]); x = p[4]; y = p[5] }
                PathIterator.SEG_CLOSE -> { cs.closePath(); x = startX; y = startY }
            }
            it.next()
        }
    }
}
