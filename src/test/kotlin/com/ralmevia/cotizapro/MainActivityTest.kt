/*
 * Checks the home screen: the business card and latest rows built from stored data, and which
 * activity and extra each card starts. It also checks that data changed while the screen is
 * stopped appears on resume without recreating the activity.
 */
package com.ralmevia.cotizapro

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val carpeta = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun muestraElNegocioYLosDocumentosRecientes() {
        val logo = logoPng(carpeta)
        // apply() updates the in-memory preferences at once, so the activity opened next reads
        // these values.
        app.getSharedPreferences("cotizapro_negocio", 0).edit().putString("nombre", "Ferretería Sol")
            .putString("tipoIdentificacion", "NIT").putString("identificacion", "1234567").putString("whatsapp", "70012345")
            .putString("ciudad", "La Paz").putString("pais", "Bolivia").putString("logoUri", Uri.fromFile(logo).toString()).apply()
        documentoGuardado("Ana Pérez", Triple("Martillo", "2", "50"))

        val inicio = abrir(MainActivity::class.java)
        assertEquals("Ferretería Sol", inicio.texto(R.id.tvNegocioInicio))
        // The ID type, number, WhatsApp and place are joined by " · " in that order, with city and
        // country joined by a comma.
        assertEquals("NIT: 1234567 · 70012345 · La Paz, Bolivia", inicio.texto(R.id.tvNegocioDetalleInicio))
        assertNotNull(inicio.findViewById<ImageView>(R.id.imgLogoInicio).drawable)
        // Both icons show: the logo because logoUri is set, and WhatsApp because that number is
        // filled.
        assertTrue(inicio.findViewById<View>(R.id.imgLogoInicio).isShown && inicio.findViewById<View>(R.id.imgWhatsappInicio).isShown)
        val fila = inicio.findViewById<LinearLayout>(R.id.layoutRecientes).getChildAt(0) as TextView
        // Two at 50 makes 100, shown as "US$ 100,00". The date after the last separator is left
        // out because it is the day the test runs.
        assertTrue(fila.text.startsWith("COT-0001 · Cotización\nAna Pérez\nUS$ 100,00 · "))
        assertEquals(View.GONE, inicio.findViewById<View>(R.id.tvSinRecientes).visibility)
    }

    @Test
    fun lasTarjetasAbrenCadaParte() {
        val inicio = abrir(MainActivity::class.java)
        // Each call clicks one view and takes the intent it started, so the clicks are checked one
        // by one in order.
        fun abre(id: Int): android.content.Intent {
            inicio.pulsar(id)
            return shadowOf(inicio).nextStartedActivity
        }
        // Both new-document cards open the same form; only the tipoDocumento extra differs.
        assertEquals("COTIZACION", abre(R.id.cardNuevaCotizacion).getStringExtra("tipoDocumento"))
        val proforma = abre(R.id.cardNuevaProforma)
        assertEquals(NuevaCotizacionActivity::class.java.name, proforma.component!!.className)
        assertEquals("PROFORMA", proforma.getStringExtra("tipoDocumento"))
        assertEquals(DocumentosActivity::class.java.name, abre(R.id.cardDocumentos).component!!.className)
        assertEquals(DocumentosActivity::class.java.name, abre(R.id.btnVerTodos).component!!.className)
        assertEquals(MiNegocioActivity::class.java.name, abre(R.id.cardMiNegocio).component!!.className)
        assertEquals(MiNegocioActivity::class.java.name, abre(R.id.cardNegocioInicio).component!!.className)
    }

    @Test
    fun alVolverMuestraLoNuevoYUnRecienteSeAbre() {
        val controlador = Robolectric.buildActivity(MainActivity::class.java).setup()
        val inicio = controlador.get()
        // Nothing is stored yet, so the empty message is on screen.
        assertTrue(inicio.findViewById<View>(R.id.tvSinRecientes).isShown)

        // The activity is stopped, not destroyed, so the same instance must pick up the new data.
        controlador.pause().stop()
        app.getSharedPreferences("cotizapro_negocio", 0).edit().putString("nombre", "Ferretería Sol").apply()
        documentoGuardado("Ana Pérez", Triple("Martillo", "2", "50"))
        // restart and resume run onResume again, which rereads the profile and the documents.
        controlador.restart().resume()
        esperar()
        assertEquals("Ferretería Sol", inicio.texto(R.id.tvNegocioInicio))
        assertEquals(View.GONE, inicio.findViewById<View>(R.id.tvSinRecientes).visibility)

        shadowOf(inicio).clearNextStartedActivities()
        inicio.findViewById<LinearLayout>(R.id.layoutRecientes).getChildAt(0).performClick()
        val vista = inicio.siguiente(VistaPreviaDocumentoActivity::class.java)
        // The preview receives the id of the only stored document and shows its number with a
        // GUARDADO state.
        assertEquals(DocumentoStore.listar(app).single().getString("id"), vista.intent.getStringExtra("documentoId"))
        assertEquals("N.º COT-0001", vista.texto(R.id.tvNumeroDocumento))
        assertEquals("GUARDADO", vista.texto(R.id.tvEstadoDocumento))
    }
}
