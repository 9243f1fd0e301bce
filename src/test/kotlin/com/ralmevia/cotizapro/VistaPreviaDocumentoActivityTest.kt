/*
 * Drives the document flow through the screen helpers: form, then preview, then save, followed by
 * the PDF preview, saving to a picked file, sharing, the free-document limit and conversion to a
 * proforma. Each test expects numbering to start at COT-0001 or PRO-0001 with no stored documents.
 * So documents, counters and the remembered paper format must not carry over between tests.
 * Results are read from visible texts, DocumentoStore, LicenciaCotiza, toasts, dialogs and the
 * intents the activity starts.
 */
package com.ralmevia.cotizapro

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VistaPreviaDocumentoActivityTest {
    /**
     * Holds the file that the save-PDF test hands back as the picked destination.
     */
    @get:Rule val carpeta = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Items are (description, quantity, unit price) as typed into the form. The hammer gives 2 ×
     * 50 = 100 and the nails 3.5 × 20 = 70, for a subtotal of 170.
     */
    private val martillo = Triple("Martillo de acero", "2", "50")
    private val clavos = Triple("Clavos", "3.5", "20")

    @Test
    fun muestraElDocumentoYRecuerdaElFormatoDePapel() {
        // The business data is stored before the form opens, so the preview can show the name and
        // the WhatsApp line.
        app.getSharedPreferences("cotizapro_negocio", 0).edit().putString("nombre", "Ferretería Sol")
            .putString("whatsapp", "70012345").apply()
        val form = nuevoDocumento()
        form.escribir(R.id.etClienteNombre, "Ana Pérez")
        form.agregarItem(martillo.first, martillo.second, martillo.third)
        form.agregarItem(clavos.first, clavos.second, clavos.third)
        // The discount is expected as an amount, not a percentage: 170 − 10 = 160, shown as "-US$
        // 10,00" and "US$ 160,00". A 10% discount would have been 17.
        form.escribir(R.id.etDescuento, "10")
        form.escribir(R.id.etVigencia, "15 días")
        form.pulsar(R.id.btnContinuarCotizacion)
        val vista = form.siguiente(VistaPreviaDocumentoActivity::class.java)

        val textos = vista.textos()
        // "US$ 20,00" is the nails' unit price and "US$ 70,00" is their line total.
        listOf(
            "Resumen de cotización", "COTIZACIÓN", "BORRADOR", "Número: se asignará al guardar", "Ferretería Sol",
            "WhatsApp: 70012345", "Ana Pérez", "Martillo de acero", "3.5", "US$ 20,00", "US$ 70,00", "US$ 170,00",
            "-US$ 10,00", "US$ 160,00", "Vigencia: 15 días"
        ).forEach { assertTrue("$it in $textos", it in textos) }
        assertEquals(2, vista.findViewById<LinearLayout>(R.id.layoutItemsVista).childCount)

        vista.seleccionar(R.id.spinnerFormatoPagina, 1)
        assertEquals("El PDF se generará en Carta / Letter (8.5 × 11 in).", vista.texto(R.id.tvFormatoSeleccionado))
        // A new preview opens with position 1 already selected, so the chosen paper format is
        // remembered across screens.
        val otra = vistaPrevia("Luis", martillo)
        assertEquals(1, otra.findViewById<Spinner>(R.id.spinnerFormatoPagina).selectedItemPosition)
    }

    @Test
    fun guardarLeDaNumeroYCuentaParaLaPrueba() {
        val vista = vistaPrevia("Ana Pérez", martillo)
        vista.pulsar(R.id.btnGuardarDocumento)

        assertEquals("GUARDADO", vista.texto(R.id.tvEstadoDocumento))
        assertEquals("N.º COT-0001", vista.texto(R.id.tvNumeroDocumento))
        assertEquals("COT-0001 guardado correctamente", ShadowToast.getTextOfLatestToast())
        assertFalse(vista.boton(R.id.btnGuardarDocumento).isEnabled)
        // Only saving assigns the number; before that the preview reads "se asignará al guardar".
        assertEquals(listOf("COT-0001"), DocumentoStore.listar(app).map { it.optString("numero") })
        assertEquals(1, LicenciaCotiza.usados(app))

        // On a rotation Android makes the screen again from the same intent: it shows the saved document.
        val girada = abrir(VistaPreviaDocumentoActivity::class.java, vista.intent)
        assertEquals("N.º COT-0001", girada.texto(R.id.tvNumeroDocumento))
        // Saving again on the recreated screen must not store a second copy.
        girada.pulsar(R.id.btnGuardarDocumento)
        assertEquals(1, DocumentoStore.listar(app).size)
    }

    @Test
    fun sinLicenciaElSextoDocumentoNoSeGuarda() {
        // Five saved documents use up the free allowance. The sixth save shows the dialog, and the
        // status and store stay unchanged.
        repeat(5) { documentoGuardado("Cliente $it", martillo) }
        val sexto = vistaPrevia("Cliente 6", martillo)
        sexto.pulsar(R.id.btnGuardarDocumento)

        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(dialogo.isShowing)
        assertTrue(dialogo.findViewById<TextView>(android.R.id.message).text.startsWith("Ya creaste 5 documentos gratuitos"))
        assertEquals("BORRADOR", sexto.texto(R.id.tvEstadoDocumento))
        assertEquals(5, DocumentoStore.listar(app).size)
    }

    @Test
    fun laVistaPreviaDelPdfMuestraCadaPaginaEnElFormatoElegido() {
        // The document is saved first and Letter is chosen before the PDF preview opens.
        val vista = documentoGuardado("Ana Pérez", martillo, clavos)
        vista.seleccionar(R.id.spinnerFormatoPagina, 1)
        vista.pulsar(R.id.btnVistaPreviaPdf)
        val pdf = vista.siguiente(VistaPreviaPdfActivity::class.java)

        assertTrue(pdf.textos().containsAll(listOf("Carta / Letter (8.5 × 11 in) · Vista exacta del documento", "Página 1 de 1")))
        // The first page's image is expected at child index 1 of the pages layout.
        val pagina = (pdf.findViewById<LinearLayout>(R.id.layoutPaginasPdf).getChildAt(1) as ImageView).drawable as BitmapDrawable
        val mapa = pagina.bitmap
        // Letter is 8.5 × 11 in, which is 612 × 792 points, so height over width is about 1.294,
        // within 0.01.
        assertEquals(792.0 / 612.0, mapa.height.toDouble() / mapa.width, 0.01)
        // the header band is drawn in the document colour, the page's middle stays white
        assertTrue(mapa.getPixel(mapa.width - 5, 5) != Color.WHITE)
        assertEquals(Color.WHITE, mapa.getPixel(mapa.width / 2, mapa.height / 2 + 40))
    }

    @Test
    fun guardarPdfGuardaElDocumentoYEscribeElArchivo() {
        // The preview is left unsaved: pressing "Guardar PDF" is expected to save the document
        // first, which is why the suggested title is already COT-0001.pdf.
        val vista = vistaPrevia("Ana Pérez", martillo, clavos)
        vista.pulsar(R.id.btnGuardarPdf)

        val pedido = shadowOf(vista).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.intent.action)
        assertEquals("COT-0001.pdf", pedido.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("GUARDADO", vista.texto(R.id.tvEstadoDocumento))
        val archivo = File(carpeta.root, "elegido.pdf")
        // Stands in for the system file picker returning a uri, after which the PDF must be
        // written to that file.
        shadowOf(vista).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))

        assertEquals("PDF guardado correctamente", ShadowToast.getTextOfLatestToast())
        val texto = Loader.loadPDF(archivo).use { PDFTextStripper().getText(it) }
        listOf("COTIZACIÓN", "N.º COT-0001", "Ana Pérez", "Martillo de acero", "Clavos", "US$ 170,00")
            .forEach { assertTrue("$it in $texto", it in texto) }
    }

    @Test
    fun compartirPdfLoEntregaPorElFileProvider() {
        // The PROFORMA type switches the number prefix to PRO-.
        val vista = vistaPrevia("Ana Pérez", martillo, tipo = "PROFORMA")
        vista.pulsar(R.id.btnCompartirPdf)

        val selector = shadowOf(vista).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, selector.action)
        val envio = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals("PRO-0001 - Proforma", envio.getStringExtra(Intent.EXTRA_SUBJECT))
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The PDF is expected to be shared through the app's FileProvider authority under the
        // "pdfs" path, named after the number.
        assertEquals("content://com.ralmevia.cotizapro.fileprovider/pdfs/PRO-0001.pdf", uri.toString())
        // Reading the uri back through the ContentResolver shows that the provider serves the
        // file, and "%PDF" is the PDF file header.
        val pdf = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals("%PDF", String(pdf, 0, 4))
    }

    @Test
    fun unaCotizacionGuardadaSeConvierteEnProforma() {
        val cotizacion = documentoGuardado("Ana Pérez", martillo, clavos)
        // Snapshot of the stored quotation, used later to prove that conversion leaves it
        // untouched.
        val original = DocumentoStore.listar(app).single().toString()
        cotizacion.pulsar(R.id.btnConvertirProforma)
        val form = cotizacion.siguiente(NuevaCotizacionActivity::class.java)

        assertEquals("Nueva proforma", form.texto(R.id.tvTituloDocumento))
        assertTrue(form.texto(R.id.tvOrigenDocumento).startsWith("Basada en COT-0001."))
        assertEquals(2, form.findViewById<LinearLayout>(R.id.layoutItems).childCount)
        form.pulsar(R.id.btnContinuarCotizacion)
        val proforma = form.siguiente(VistaPreviaDocumentoActivity::class.java)
        assertEquals("Basada en COT-0001", proforma.texto(R.id.tvOrigenVista))
        proforma.pulsar(R.id.btnGuardarDocumento)

        // The destructuring expects listar to return the new proforma before the quotation.
        val (nueva, cotizacionGuardada) = DocumentoStore.listar(app)
        assertEquals("PRO-0001", nueva.optString("numero"))
        assertEquals(cotizacionGuardada.optString("id"), nueva.optString("origenCotizacionId"))
        assertEquals("COT-0001", nueva.optString("origenCotizacionNumero"))
        assertEquals(original, cotizacionGuardada.toString())
    }
}
