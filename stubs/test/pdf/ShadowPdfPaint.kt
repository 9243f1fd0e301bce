// Test-only stand-in: Robolectric shadow of android.graphics.Paint whose measureText(String) uses the widths of the
// font PdfBoxCanvas draws with (LEGACY graphics count one unit per character, so PdfGenerator's wrapping and "…"
// cutting would never happen). Everything else is Robolectric's ShadowPaint. Registered in robolectric.properties.
package stubs.pdf

import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPaint

@Implements(Paint::class)
class ShadowPdfPaint : ShadowPaint() {
    @Implementation
    override fun measureText(text: String): Float = PdfFonts.width(text, getTypeface(), getTextSize())
}
