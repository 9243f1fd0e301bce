package com.ralmevia.cotizapro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The texts a person sees on a screen: every shown TextView (buttons too), top to bottom. */
fun textosVisibles(vista: View): List<String> = when {
    !vista.isShown -> emptyList()
    vista is TextView -> listOf(vista.text.toString())
    vista is ViewGroup -> (0 until vista.childCount).flatMap { textosVisibles(vista.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.textos(): List<String> = textosVisibles(window.decorView)

/** Runs what the main thread has queued, layout passes (and so spinner selections) included. */
fun esperar() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

fun <T : Activity> abrir(clase: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), clase)): T =
    Robolectric.buildActivity(clase, intent).setup().get().also { esperar() }

/** The screen that this activity started last, started as the app would start it. */
fun <T : Activity> Activity.siguiente(clase: Class<T>): T {
    val intent = shadowOf(this).nextStartedActivity
    assertEquals(clase.name, intent.component?.className)
    return abrir(clase, intent)
}

fun Activity.escribir(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)

fun Activity.pulsar(id: Int) {
    findViewById<View>(id).performClick()
    esperar()
}

fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()

/** Picks an option of a spinner, as a tap in its list does, and lets its listener run. */
fun Activity.seleccionar(spinner: Int, posicion: Int) {
    findViewById<Spinner>(spinner).setSelection(posicion)
    esperar()
}

/** A small PNG to pick as the business logo. */
fun logoPng(carpeta: TemporaryFolder): File = carpeta.newFile("logo.png").also {
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0xFF0000) }, "png", it)
}

fun nuevoDocumento(tipo: String = "COTIZACION"): NuevaCotizacionActivity = abrir(
    NuevaCotizacionActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), NuevaCotizacionActivity::class.java).putExtra("tipoDocumento", tipo)
)

fun NuevaCotizacionActivity.agregarItem(descripcion: String, cantidad: String, precio: String) {
    escribir(R.id.etDescripcion, descripcion)
    escribir(R.id.etCantidad, cantidad)
    escribir(R.id.etPrecioUnitario, precio)
    pulsar(R.id.btnAgregarItem)
}

/** A quotation or proforma written in the form, with the given items, open in its preview (not saved). */
fun vistaPrevia(cliente: String, vararg items: Triple<String, String, String>, tipo: String = "COTIZACION"): VistaPreviaDocumentoActivity {
    val form = nuevoDocumento(tipo)
    form.escribir(R.id.etClienteNombre, cliente)
    items.forEach { (descripcion, cantidad, precio) -> form.agregarItem(descripcion, cantidad, precio) }
    form.pulsar(R.id.btnContinuarCotizacion)
    return form.siguiente(VistaPreviaDocumentoActivity::class.java)
}

/** The same, saved with "Guardar documento". */
fun documentoGuardado(cliente: String, vararg items: Triple<String, String, String>, tipo: String = "COTIZACION") =
    vistaPrevia(cliente, *items, tipo = tipo).apply { pulsar(R.id.btnGuardarDocumento) }

fun Activity.boton(id: Int) = findViewById<Button>(id)
