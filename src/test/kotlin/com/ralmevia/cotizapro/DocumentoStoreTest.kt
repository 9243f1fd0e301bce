/*
 * Checks DocumentoStore on its own against Robolectric's application preferences. It covers
 * per-type numbering and ordering, the trial count that each save adds, and whether a local backup
 * brings back both the documents and their counters.
 */
package com.ralmevia.cotizapro

import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocumentoStoreTest {
    @get:Rule val carpeta = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun guardar(tipo: String) = DocumentoStore.guardarNuevo(app, JSONObject().put("tipoDocumento", tipo))

    @Test
    fun cadaTipoLlevaSuPropiaSecuencia() {
        // Two quotations, then a proforma, then a third quotation: the proforma starts its own
        // count at 1 while quotations continue to 3.
        val numeros = listOf("COTIZACION", "COTIZACION", "PROFORMA", "COTIZACION").map { guardar(it).getString("numero") }
        assertEquals(listOf("COT-0001", "COT-0002", "PRO-0001", "COT-0003"), numeros)
        assertEquals(numeros.reversed(), DocumentoStore.listar(app).map { it.getString("numero") })
        // Index 1 of the newest-first list is the proforma, the third document saved.
        val proforma = DocumentoStore.listar(app)[1]
        assertEquals(proforma.toString(), DocumentoStore.obtener(app, proforma.getString("id")).toString())
        assertTrue(proforma.getLong("fechaMillis") > 0)
    }

    @Test
    fun laPruebaSigueALosDocumentosGuardados() {
        repeat(4) { guardar("COTIZACION") }
        // Four saves leave the trial open and the fifth closes it, whichever type it is.
        assertEquals(4, LicenciaCotiza.usados(app))
        assertTrue(LicenciaCotiza.disponibles(app))
        guardar("PROFORMA")
        assertEquals(5, LicenciaCotiza.usados(app))
        assertFalse(LicenciaCotiza.disponibles(app))
    }

    @Test
    fun unaCopiaRestauradaDevuelveLosDocumentos() {
        // Reversed so the list matches the newest-first order of listar.
        val guardados = listOf(guardar("COTIZACION"), guardar("PROFORMA")).reversed().map { it.toString() }
        val copia = Uri.fromFile(carpeta.newFile("copia.json"))
        RespaldoLocal.crear(app, copia)
        app.getSharedPreferences("cotizapro_documentos", 0).edit().clear().commit()
        assertEquals(0, DocumentoStore.listar(app).size)

        RespaldoLocal.restaurar(app, copia)
        assertEquals(guardados, DocumentoStore.listar(app).map { it.toString() })
        // One quotation was in the backup, so the restored counter makes the next one COT-0002
        // rather than COT-0001.
        assertEquals("COT-0002", guardar("COTIZACION").getString("numero"))
    }
}
