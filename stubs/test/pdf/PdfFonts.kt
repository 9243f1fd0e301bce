// Test-only stand-in: the fonts of the PDF stand-ins (Standard 14 Helvetica and Helvetica-Bold, WinAnsi), shared by
// PdfBoxCanvas, which draws the text, and ShadowPdfPaint, which measures it, so that PdfGenerator wraps and cuts text
// by the widths it is drawn with. A character the font can't encode becomes '?'.
package stubs.pdf

import android.graphics.Typeface
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName

object PdfFonts {
    private val regular = PDType1Font(FontName.HELVETICA)
    private val bold = PDType1Font(FontName.HELVETICA_BOLD)

    // LEGACY Typeface.isBold() is false even for BOLD; getStyle() is right.
    fun font(typeface: Typeface?): PDFont = if ((typeface?.style ?: 0) and Typeface.BOLD != 0) bold else regular

    // A new Paint's textSize is 0 in LEGACY graphics (12 on a device).
    fun size(textSize: Float) = textSize.takeIf { it > 0f } ?: 12f

    fun encodable(font: PDFont, text: String) = buildString {
        text.codePoints().forEach { cp ->
            val c = String(Character.toChars(cp))
            append(if (runCatching { font.encode(c) }.isSuccess) c else "?")
        }
    }

    fun width(text: String, typeface: Typeface?, textSize: Float): Float {
        val font = font(typeface)
        return font.getStringWidth(encodable(font, text)) / 1000f * size(textSize)
    }
}
