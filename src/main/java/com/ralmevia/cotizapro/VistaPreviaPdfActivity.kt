/*
 * Previews a document by writing its PDF to a cache file, then rendering each page into a bitmap
 * that spans the screen width less a margin. onCreate reads the document JSON and format key from
 * the intent and hands them to mostrarPdfReal. Any failure there shows a toast and leaves the
 * screen open. The path of the temporary file is kept in a field so that onDestroy can delete it.
 */
package com.ralmevia.cotizapro

import android.graphics.Color
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

class VistaPreviaPdfActivity : AppCompatActivity() {

    /**
     * Set before the PDF is generated, so even a partly written file is deleted; only the latest
     * file is tracked.
     */
    private var archivoTemporal: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vista_previa_pdf)

        // A missing extra becomes an empty string, which the JSONObject constructor rejects, so
        // missing and malformed JSON both fall back to an empty object.
        val documento = try {
            JSONObject(intent.getStringExtra("documentoJson").orEmpty())
        } catch (e: Exception) {
            JSONObject()
        }
        val formato = PdfGenerator.formatoPorKey(intent.getStringExtra("formatoKey"))
        findViewById<TextView>(R.id.tvInfoPreviewPdf).text = "${formato.nombre} · Vista exacta del documento"
        findViewById<Button>(R.id.btnCerrarPreviewPdf).setOnClickListener { finish() }
        try {
            mostrarPdfReal(documento, formato)
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo mostrar la vista previa: ${e.message ?: "error"}", Toast.LENGTH_LONG).show()
        }
    }

    private fun mostrarPdfReal(documento: JSONObject, formato: PdfGenerator.FormatoPagina) {
        val carpeta = File(cacheDir, "preview_pdf").apply { if (!exists()) mkdirs() }
        // The timestamp gives each preview its own file name.
        val archivo = File(carpeta, "preview_${System.currentTimeMillis()}.pdf")
        archivoTemporal = archivo

        // use closes the stream before the renderer opens the file, so the generated PDF has been
        // fully written.
        FileOutputStream(archivo).use { salida ->
            PdfGenerator.generar(this, documento, formato, salida)
        }

        val descriptor = ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY)
        val renderer = PdfRenderer(descriptor)
        val contenedor = findViewById<LinearLayout>(R.id.layoutPaginasPdf)
        contenedor.removeAllViews()

        val anchoPantalla = resources.displayMetrics.widthPixels
        // On a 1080px-wide screen at density 2.75, dp(32) = 88, so each page is drawn 992px wide.
        val margen = dp(32)
        val anchoVista = anchoPantalla - margen

        try {
            repeat(renderer.pageCount) { indice ->
                val pagina = renderer.openPage(indice)
                // Scaling to the width keeps the aspect ratio: a 595x842 page at 992px gives a
                // factor of about 1.667 and a height of 1403. coerceAtLeast(1) keeps createBitmap
                // away from zero sizes.
                val factor = anchoVista.toFloat() / pagina.width.toFloat()
                val altoVista = (pagina.height * factor).toInt().coerceAtLeast(1)
                val mapa = Bitmap.createBitmap(anchoVista.coerceAtLeast(1), altoVista, Bitmap.Config.ARGB_8888)
                // The bitmap is filled white first because render only draws the page content over
                // what is already there.
                mapa.eraseColor(Color.WHITE)
                pagina.render(mapa, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next one is opened.
                pagina.close()

                contenedor.addView(
                    TextView(this).apply {
                        text = "Página ${indice + 1} de ${renderer.pageCount}"
                        setTextColor(Color.parseColor("#4B5563"))
                        textSize = 12f
                        gravity = Gravity.CENTER
                        // Only the first label has no top padding; the others are spaced 14dp from
                        // the previous page.
                        setPadding(0, if (indice == 0) 0 else dp(14), 0, dp(6))
                    }
                )
                contenedor.addView(
                    ImageView(this).apply {
                        setImageBitmap(mapa)
                        adjustViewBounds = true
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setBackgroundColor(Color.WHITE)
                        elevation = dp(2).toFloat()
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { bottomMargin = dp(12) }
                    }
                )
            }
        } finally {
            // Runs even when a page fails; the pages added before the failure stay visible.
            renderer.close()
            descriptor.close()
        }
    }

    /**
     * Converts dp to pixels using the screen density, truncating toward zero.
     */
    private fun dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()

    override fun onDestroy() {
        super.onDestroy()
        // Removes only the latest preview file; the preview_pdf folder itself is kept.
        archivoTemporal?.delete()
    }
}
