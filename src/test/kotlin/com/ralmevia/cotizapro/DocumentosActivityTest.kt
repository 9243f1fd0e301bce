/*
 * Drives DocumentosActivity over saved documents, checking the newest-first order, each filter
 * button, the empty message and opening a row.
 */
package com.ralmevia.cotizapro

import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentosActivityTest {
    private val martillo = Triple("Martillo", "2", "50")

    /**
     * Reads each row's number as the text before the first " ·", which filaDocumento puts right
     * after the number.
     */
    private fun DocumentosActivity.numeros(): List<String> {
        val lista = findViewById<LinearLayout>(R.id.layoutDocumentos)
        return (0 until lista.childCount).map { (lista.getChildAt(it) as TextView).text.toString().substringBefore(" ·") }
    }

    @Test
    fun listaFiltraYAbreLosDocumentos() {
        documentoGuardado("Ana", martillo)
        documentoGuardado("Luis", martillo)
        val lista = abrir(DocumentosActivity::class.java)
        assertEquals(listOf("COT-0002", "COT-0001"), lista.numeros())
        lista.pulsar(R.id.btnProformas)
        assertEquals(emptyList<String>(), lista.numeros())
        assertTrue(lista.findViewById<TextView>(R.id.tvSinDocumentos).isShown)

        documentoGuardado("Eva", martillo, tipo = "PROFORMA")
        // A second screen is opened because the first reloads only in onResume, and the proforma
        // was saved after that screen was shown.
        val otra = abrir(DocumentosActivity::class.java)
        assertEquals(listOf("PRO-0001", "COT-0002", "COT-0001"), otra.numeros())
        otra.pulsar(R.id.btnCotizaciones)
        assertEquals(listOf("COT-0002", "COT-0001"), otra.numeros())
        otra.pulsar(R.id.btnProformas)
        assertEquals(listOf("PRO-0001"), otra.numeros())
        otra.pulsar(R.id.btnTodos)
        assertEquals(3, otra.numeros().size)

        // Earlier starts are cleared so the next started activity is the one the row click
        // launches.
        shadowOf(otra).clearNextStartedActivities()
        // Row 1 of the unfiltered list is COT-0002, behind the newer PRO-0001.
        otra.findViewById<LinearLayout>(R.id.layoutDocumentos).getChildAt(1).performClick()
        assertEquals("N.º COT-0002", otra.siguiente(VistaPreviaDocumentoActivity::class.java).texto(R.id.tvNumeroDocumento))
    }
}
