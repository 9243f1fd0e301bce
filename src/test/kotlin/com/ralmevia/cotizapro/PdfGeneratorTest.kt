/*
 * Tests PdfGenerator by writing a small document JSON to a byte stream, loading the bytes back
 * with PDFBox and checking the page count and extracted text. Both tests build their input with
 * documento and read it back through texto. The first test also opens VistaPreviaPdfActivity on
 * the same JSON to check its page labels, and the second checks how long text is wrapped or cut.
 */
package com.ralmevia.cotizapro

import android.content.Intent
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PdfGeneratorTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each of the n items costs 10.0 and totalFinal is 10.0 × n, so documento(20) totals 200.0,
     * which is expected as "Bs 200,00". Items are named "<descripcion> 1" to "<descripcion> n".
     * The very long business name exists to be cut.
     */
    private fun documento(items: Int, descripcion: String = "Martillo") = JSONObject()
        .put("numero", "COT-0007").put("moneda", "Bs").put("totalFinal", 10.0 * items)
        .put("negocio", JSONObject().put("nombre", "Distribuidora y Ferretería Industrial del Sol de Los Andes Limitada"))
        .put("items", JSONArray((1..items).map { JSONObject().put("descripcion", "$descripcion $it").put("cantidad", 1).put("total", 10.0) }))

    /**
     * Asserts that the first page is 842 points high, the A4 height. It returns the page count
     * paired with all the page text.
     */
    private fun texto(documento: JSONObject, formato: String): Pair<Int, String> {
        val salida = ByteArrayOutputStream()
        PdfGenerator.generar(app, documento, PdfGenerator.formatoPorKey(formato), salida)
        return Loader.loadPDF(salida.toByteArray()).use { pdf ->
            assertEquals(842f, pdf.getPage(0).mediaBox.height)
            pdf.numberOfPages to PDFTextStripper().getText(pdf)
        }
    }

    @Test
    fun unDocumentoLargoSigueEnOtraPagina() {
        val (paginas, texto) = texto(documento(20), "A4")
        assertEquals(2, paginas)
        assertTrue("COTIZACIÓN · COT-0007" in texto && "Página 2" in texto && "Martillo 20" in texto && "Bs 200,00" in texto)

        val intent = Intent(app, VistaPreviaPdfActivity::class.java).putExtra("documentoJson", documento(20).toString())
        val vista = abrir(VistaPreviaPdfActivity::class.java, intent)
        assertTrue(vista.textos().containsAll(listOf("A4 (210 × 297 mm) · Vista exacta del documento", "Página 1 de 2", "Página 2 de 2")))
    }

    @Test
    fun elTextoLargoSeParteOSeCorta() {
        val descripcion = "Cemento portland de alta resistencia en bolsa de cincuenta kilogramos"
        val observaciones = (1..40).joinToString(" ") { "nota$it" }
        // The "desconocido" key still has to give an 842-point page in texto, so an unknown format
        // is expected to fall back to A4.
        val (paginas, texto) = texto(documento(1, descripcion).put("observaciones", observaciones), "desconocido")
        assertEquals(1, paginas)
        val lineas = texto.lines()
        assertTrue(lineas.none { descripcion in it })
        assertTrue(descripcion.split(" ").all { palabra -> lineas.any { palabra in it } })
        assertTrue(lineas.any { it.startsWith("Distribuidora y Ferretería") && it.endsWith("…") })
        // Each line is split on spaces so that "nota1" is not satisfied by a line that only
        // contains "nota10".
        assertTrue(observaciones.split(" ").all { nota -> lineas.any { nota in it.split(" ") } })
    }
}
