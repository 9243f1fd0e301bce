/*
 * Tests the business profile screen from end to end. It covers saving and reloading the profile
 * with a custom ID type and colour, and the empty-name check. It covers picking a logo and seeing
 * it on the home screen, the preview and the PDF, and the device code and trial status with a
 * rejected licence. It also covers creating and restoring a local backup. Pickers are answered
 * through Robolectric's record of activities started for a result, and the assertions read the
 * cotizapro_negocio preferences directly.
 */
package com.ralmevia.cotizapro

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MiNegocioActivityTest {
    @get:Rule val carpeta = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private val negocio get() = app.getSharedPreferences("cotizapro_negocio", Context.MODE_PRIVATE)

    private fun pantalla() = abrir(MiNegocioActivity::class.java)

    /** Answers the document picker that the last click opened with this file. */
    private fun Activity.elegir(archivo: File): Intent {
        // Takes the last activity started for a result, so this must follow the click that opened
        // the picker.
        val pedido = shadowOf(this).nextStartedActivityForResult
        // The result carries the file's Uri as data with RESULT_OK, the shape a document picker
        // returns.
        shadowOf(this).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(archivo)))
        esperar()
        return pedido.intent
    }

    @Test
    fun guardaElPerfilYLoMuestraAlVolver() {
        val pantalla = pantalla()
        pantalla.escribir(R.id.etNombreNegocio, "Ferretería Sol")
        pantalla.escribir(R.id.etWhatsApp, "70012345")
        pantalla.escribir(R.id.etCiudad, "La Paz")
        // Position 11 reveals a free-text ID type, and the typed "NIF" is what gets stored.
        pantalla.seleccionar(R.id.spinnerTipoIdNegocio, 11)
        pantalla.escribir(R.id.etTipoIdNegocioPersonalizado, "NIF")
        pantalla.escribir(R.id.etIdentificacion, "1234567")
        // The custom colour is typed before position 7 is chosen, and the preview then paints that
        // value as opaque 0xFFFFD700.
        pantalla.escribir(R.id.etColorDocumentoPersonalizado, "FFD700")
        pantalla.seleccionar(R.id.spinnerColorDocumento, 7)
        assertEquals("Color seleccionado: Otro / personalizado", pantalla.texto(R.id.tvVistaColorDocumento))
        assertEquals(0xFFFFD700.toInt(), (pantalla.findViewById<View>(R.id.tvVistaColorDocumento).background as GradientDrawable).color!!.defaultColor)
        pantalla.pulsar(R.id.btnGuardarNegocio)

        assertEquals("Datos guardados correctamente", ShadowToast.getTextOfLatestToast())
        assertEquals("NIF", negocio.getString("tipoIdentificacion", null))
        // The hex was typed without a hash but is stored with one.
        assertEquals("#FFD700", negocio.getString("colorDocumento", null))
        // A fresh screen shows the saved values come back from preferences: both spinners return
        // to their custom positions with the typed text.
        val otra = pantalla()
        assertEquals("Ferretería Sol", otra.texto(R.id.etNombreNegocio))
        assertEquals("1234567", otra.texto(R.id.etIdentificacion))
        assertEquals(11, otra.findViewById<Spinner>(R.id.spinnerTipoIdNegocio).selectedItemPosition)
        assertEquals("NIF", otra.texto(R.id.etTipoIdNegocioPersonalizado))
        assertEquals(7, otra.findViewById<Spinner>(R.id.spinnerColorDocumento).selectedItemPosition)
    }

    @Test
    fun unNombreVacioSeRechazaSinGuardarNada() {
        val pantalla = pantalla()
        pantalla.escribir(R.id.etWhatsApp, "70012345")
        pantalla.pulsar(R.id.btnGuardarNegocio)

        // The name error blocks the save, and the preferences stay completely empty even though
        // WhatsApp was filled.
        assertEquals("Ingresa un nombre", pantalla.findViewById<EditText>(R.id.etNombreNegocio).error)
        assertTrue(negocio.all.isEmpty())
    }

    @Test
    fun elLogoElegidoSeMuestraYSeGuarda() {
        val pantalla = pantalla()
        pantalla.pulsar(R.id.btnSeleccionarLogo)
        val pedido = pantalla.elegir(logoPng(carpeta))

        // The logo picker asks to open a document limited to images.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pedido.action)
        assertEquals(listOf("image/*"), pedido.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertNotNull(pantalla.findViewById<ImageView>(R.id.imgLogoNegocio).drawable)
        // The stored logoUri is the picked file's Uri, which the home screen and the preview then
        // show.
        assertTrue(negocio.getString("logoUri", "")!!.endsWith("logo.png"))
        assertEquals(View.VISIBLE, abrir(MainActivity::class.java).findViewById<View>(R.id.imgLogoInicio).visibility)
        assertEquals(View.VISIBLE, vistaPrevia("Ana", Triple("Martillo", "1", "5")).findViewById<View>(R.id.imgLogoVista).visibility)
        val pdf = ByteArrayOutputStream().also {
            PdfGenerator.generar(app, JSONObject().put("negocio", DocumentoStore.crearSnapshotNegocio(app)), PdfGenerator.formatoPorKey("A4"), it)
        }
        // The first PDF page holds exactly one image object, the logo taken from the business
        // snapshot.
        assertEquals(1, Loader.loadPDF(pdf.toByteArray()).use { it.getPage(0).resources.xObjectNames.count() })
    }

    @Test
    fun licenciaCodigoPruebaYActivacionRechazada() {
        val codigo = LicenciaCotiza.codigo(app)
        // Five groups of four uppercase hex digits, separated by hyphens.
        assertTrue(Regex("([0-9A-F]{4}-){4}[0-9A-F]{4}").matches(codigo))
        documentoGuardado("Ana", Triple("Martillo", "1", "5"))
        documentoGuardado("Luis", Triple("Martillo", "1", "5"))
        val pantalla = pantalla()
        assertEquals("Código de dispositivo: $codigo", pantalla.texto(R.id.tvCodigoLicencia))
        // Two saved documents count against the five documents of the trial.
        assertEquals("Prueba gratuita: 2 de 5 documentos", pantalla.texto(R.id.tvEstadoLicencia))

        pantalla.pulsar(R.id.btnCopiarCodigoLicencia)
        val portapapeles = app.getSystemService(ClipboardManager::class.java)
        // The copy button puts the exact code on the clipboard.
        assertEquals(codigo, portapapeles.primaryClip!!.getItemAt(0).text)

        // signed or not, a licence written for another device's code is refused before its signature is looked at
        val datos = Base64.getUrlEncoder().withoutPadding().encodeToString("CP1|0000-0000-0000-0000-0000|PERM|a|b|c".toByteArray())
        // The activation dialog's only text field gets a token made of three dot-separated parts.
        pantalla.pulsar(R.id.btnActivarLicencia)
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        buscarEditText(dialogo.window!!.decorView)!!.setText("CP1.$datos.firma")
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar()
        assertEquals("Licencia inválida o de otro dispositivo", ShadowToast.getTextOfLatestToast())
        // The rejection leaves the trial status as it was.
        assertEquals("Prueba gratuita: 2 de 5 documentos", pantalla.texto(R.id.tvEstadoLicencia))
        repeat(3) { documentoGuardado("Cliente $it", Triple("Martillo", "1", "5")) }
        // Three more documents reach five, and a freshly opened screen shows the trial used up.
        assertEquals("Prueba gratuita agotada · Activa Pro por Bs 79", pantalla().texto(R.id.tvEstadoLicencia))
    }

    /**
     * Depth-first search for the first EditText under vista; returns null when there is none.
     */
    private fun buscarEditText(vista: View): EditText? = vista as? EditText
        ?: (vista as? ViewGroup)?.let { grupo -> (0 until grupo.childCount).firstNotNullOfOrNull { buscarEditText(grupo.getChildAt(it)) } }

    @Test
    fun laCopiaGuardaLasTresPreferenciasYElLogo() {
        negocio.edit().putString("nombre", "Ferretería Sol").putString("logoUri", Uri.fromFile(logoPng(carpeta)).toString()).apply()
        documentoGuardado("Ana", Triple("Martillo", "1", "5"))
        val pantalla = pantalla()
        pantalla.pulsar(R.id.btnCrearRespaldo)
        val destino = carpeta.newFile("respaldo.json")
        val pedido = pantalla.elegir(destino)

        // Creating a backup asks for a new JSON document.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.action)
        assertEquals("application/json", pedido.type)
        assertEquals("Copia de seguridad guardada", ShadowToast.getTextOfLatestToast())
        val respaldo = JSONObject(destino.readText())
        val preferencias = respaldo.getJSONObject("preferencias")
        // The backup holds the three preference files by name. A key such as nombre is stored as
        // an object with its value under "valor", and there is also a non-empty logoBase64.
        assertEquals(listOf("cotizapro_ajustes", "cotizapro_documentos", "cotizapro_negocio"), preferencias.keys().asSequence().sorted().toList())
        assertEquals("Ferretería Sol", preferencias.getJSONObject("cotizapro_negocio").getJSONObject("nombre").getString("valor"))
        assertTrue(preferencias.getJSONObject("cotizapro_documentos").toString().contains("COT-0001"))
        assertTrue(respaldo.getString("logoBase64").isNotEmpty())
    }

    @Test
    fun restaurarDevuelveLosDatosYRechazaOtrosArchivos() {
        negocio.edit().putString("nombre", "Ferretería Sol").apply()
        documentoGuardado("Ana", Triple("Martillo", "1", "5"))
        val respaldo = carpeta.newFile("respaldo.json")
        RespaldoLocal.crear(app, Uri.fromFile(respaldo))
        // Changes made after the backup, a new name and a second document, are both expected to be
        // undone by the restore.
        negocio.edit().putString("nombre", "Otro nombre").apply()
        documentoGuardado("Luis", Triple("Martillo", "1", "5"))

        val pantalla = pantalla()
        pantalla.pulsar(R.id.btnRestaurarRespaldo)
        pantalla.elegir(respaldo)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar()
        assertEquals("Copia restaurada correctamente", ShadowToast.getTextOfLatestToast())
        // After restoring, the screen starts itself again, and the new instance shows the restored
        // name.
        val recargada = pantalla.siguiente(MiNegocioActivity::class.java)
        assertEquals("Ferretería Sol", recargada.texto(R.id.etNombreNegocio))
        // Only Ana remains, because the restored documents replace the current ones instead of
        // being merged with them.
        assertEquals(listOf("Ana"), DocumentoStore.listar(app).map { it.getJSONObject("cliente").getString("nombre") })

        // A JSON file whose formato belongs to another app is refused with an explanatory toast.
        val otro = carpeta.newFile("otro.json").apply { writeText("""{"formato":"otra-app","version":1}""") }
        recargada.pulsar(R.id.btnRestaurarRespaldo)
        recargada.elegir(otro)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar()
        assertEquals("No se pudo restaurar: Este archivo no es una copia compatible de Cotiza Pro", ShadowToast.getTextOfLatestToast())
        // The refused file leaves the profile and the single document untouched.
        assertEquals("Ferretería Sol", negocio.getString("nombre", null))
        assertEquals(1, DocumentoStore.listar(app).size)
    }
}
