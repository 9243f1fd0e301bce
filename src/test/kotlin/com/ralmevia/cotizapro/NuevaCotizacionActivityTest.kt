/*
 * Fills the new-document form the way a user does. It goes through the client step, the items step
 * with add, edit and delete, and the summary step with discount and conditions, then reads the
 * JSON handed to the next activity. Other tests check each item field's validation, the guards
 * before continuing, the discount clamp, the proforma variant and how the default currency is
 * chosen.
 */
package com.ralmevia.cotizapro

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NuevaCotizacionActivityTest {

    private fun NuevaCotizacionActivity.visible(id: Int) = findViewById<View>(id).isShown

    /** The Editar (0) or Eliminar (1) button of an item row. */
    private fun NuevaCotizacionActivity.botonDeFila(fila: Int, boton: Int): Button {
        // Each item row is a LinearLayout whose third child holds its buttons.
        val filaVista = findViewById<LinearLayout>(R.id.layoutItems).getChildAt(fila) as LinearLayout
        return (filaVista.getChildAt(2) as LinearLayout).getChildAt(boton) as Button
    }

    @Test
    fun escribeUnaCotizacionEnTresPasos() {
        val form = nuevoDocumento()
        assertEquals("Nueva cotización", form.texto(R.id.tvTituloDocumento))
        form.escribir(R.id.etClienteNombre, "Ana Pérez")
        form.pulsar(R.id.btnToggleClienteOpcional)
        // Position 5 of the client ID types is RUC, as the saved JSON confirms further down.
        form.seleccionar(R.id.spinnerTipoIdCliente, 5)
        form.escribir(R.id.etClienteIdentificacion, "20123456789")
        form.pulsar(R.id.btnSiguienteProductos)
        assertTrue(form.visible(R.id.panelProductos) && !form.visible(R.id.panelCliente))

        form.seleccionar(R.id.spinnerMoneda, 2)
        // A comma is accepted as the decimal mark: 2,5 × 40 = 100, shown as "€ 100,00" once the
        // euro is chosen at position 2.
        form.escribir(R.id.etCantidad, "2,5")
        form.escribir(R.id.etPrecioUnitario, "40")
        assertEquals("€ 100,00", form.texto(R.id.tvTotal))
        form.escribir(R.id.etDescripcion, "Pintura látex")
        // The running total shows before the item is added, and the description can be filled
        // last.
        form.pulsar(R.id.btnAgregarItem)
        assertEquals("Producto o servicio agregado", ShadowToast.getTextOfLatestToast())
        // Position 19 of the units reveals a free-text unit, which the next item, Brocha, takes as
        // "galón".
        form.seleccionar(R.id.spinnerUnidad, 19)
        assertTrue(form.visible(R.id.etUnidadPersonalizada))
        form.escribir(R.id.etUnidadPersonalizada, "galón")
        form.agregarItem("Brocha", "3", "15.5")
        form.agregarItem("Lija", "1", "2")

        // Editing row 0 loads it back into the fields; with price 42 the item becomes 2.5 × 42 =
        // 105.
        form.botonDeFila(0, 0).performClick()
        assertEquals("Pintura látex", form.texto(R.id.etDescripcion))
        form.escribir(R.id.etPrecioUnitario, "42")
        form.pulsar(R.id.btnAgregarItem)
        assertEquals("Producto o servicio actualizado", ShadowToast.getTextOfLatestToast())
        // Deleting row 2, the Lija item, leaves two rows.
        form.botonDeFila(2, 1).performClick()
        esperar()
        assertEquals(2, form.findViewById<LinearLayout>(R.id.layoutItems).childCount)

        form.pulsar(R.id.btnSiguienteResumen)
        // After the delete the subtotal is 105 + 3 × 15.5 = 151.5.
        assertEquals("Subtotal: € 151,50", form.texto(R.id.tvSubtotalGeneral))
        form.escribir(R.id.etDescuento, "1.5")
        // A discount of 1.5 leaves 150.00, so a dot also works as the decimal mark.
        assertEquals("Total: € 150,00", form.texto(R.id.tvTotalFinal))
        form.pulsar(R.id.btnToggleCondiciones)
        form.seleccionar(R.id.spinnerFormaPago, 2)
        // Position 6 of the delivery times reveals the free-text field whose text is saved as
        // tiempoEntrega.
        form.seleccionar(R.id.spinnerTiempoEntrega, 6)
        form.escribir(R.id.etTiempoEntregaPersonalizada, "Una semana")
        form.escribir(R.id.etVigencia, "10 días")
        form.escribir(R.id.etObservaciones, "Incluye transporte")
        assertTrue(form.findViewById<Spinner>(R.id.spinnerFormaPago).adapter is SpinnerTextoAdapter)
        assertTrue(form.findViewById<Spinner>(R.id.spinnerUnidad).adapter is UnidadAdapter)
        form.pulsar(R.id.btnContinuarCotizacion)

        // The whole document travels as a JSON string in the documentoJson extra.
        val documento = JSONObject(shadowOf(form).nextStartedActivity.getStringExtra("documentoJson")!!)
        assertEquals("COTIZACION", documento.getString("tipoDocumento"))
        assertEquals("RUC", documento.getJSONObject("cliente").getString("tipoIdentificacion"))
        assertEquals("20123456789", documento.getJSONObject("cliente").getString("identificacion"))
        val items = documento.getJSONArray("items")
        assertEquals(listOf("Pintura látex", "Brocha"), (0 until items.length()).map { items.getJSONObject(it).getString("descripcion") })
        // Only the edited price counts: 2.5 × 42.
        assertEquals(105.0, items.getJSONObject(0).getDouble("total"), 0.0)
        assertEquals("galón", items.getJSONObject(1).getString("unidad"))
        assertEquals(150.0, documento.getDouble("totalFinal"), 0.0)
        assertEquals("€", documento.getString("moneda"))
        assertEquals("QR", documento.getString("formaPago"))
        assertEquals("Una semana", documento.getString("tiempoEntrega"))
        assertEquals("10 días", documento.getString("vigencia"))
        assertEquals("Incluye transporte", documento.getString("observaciones"))
    }

    @Test
    fun cadaCampoDelItemSeRevisaAntesDeAgregarlo() {
        val form = nuevoDocumento()
        fun error(id: Int) = form.findViewById<EditText>(id).error?.toString()

        // Each call corrects the previous field's input, so the fields are checked one at a time:
        // description, quantity, custom unit, then price.
        form.agregarItem("", "1", "5")
        assertEquals("Ingresa una descripción", error(R.id.etDescripcion))
        // A quantity of zero is rejected.
        form.agregarItem("Martillo", "0", "5")
        assertEquals("Ingresa una cantidad válida", error(R.id.etCantidad))
        form.seleccionar(R.id.spinnerUnidad, 19)
        form.agregarItem("Martillo", "1", "5")
        assertEquals("Ingresa una unidad", error(R.id.etUnidadPersonalizada))
        form.seleccionar(R.id.spinnerUnidad, 0)
        form.agregarItem("Martillo", "1", "")
        assertEquals("Ingresa un precio válido", error(R.id.etPrecioUnitario))
        // None of the rejected attempts added a row.
        assertEquals(0, form.findViewById<LinearLayout>(R.id.layoutItems).childCount)
        // A price of zero is accepted, unlike a zero quantity.
        form.agregarItem("Martillo", "1", "0")
        assertEquals(1, form.findViewById<LinearLayout>(R.id.layoutItems).childCount)
    }

    @Test
    fun noContinuaSinItemsNiConUnItemEnEdicion() {
        val form = nuevoDocumento()
        form.pulsar(R.id.btnContinuarCotizacion)
        assertEquals("Agrega al menos un producto o servicio", ShadowToast.getTextOfLatestToast())
        form.agregarItem("Martillo", "1", "5")
        // A row opened for editing blocks continuing until its update is finished.
        form.botonDeFila(0, 0).performClick()
        form.pulsar(R.id.btnContinuarCotizacion)
        assertEquals("Termina de actualizar el producto o servicio antes de continuar", ShadowToast.getTextOfLatestToast())
        // Neither refusal starts another activity.
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun unDescuentoMayorQueElSubtotalDejaElTotalEnCero() {
        val form = nuevoDocumento()
        form.agregarItem("Martillo", "2", "50")
        // 500 off a subtotal of 2 × 50 = 100 would go negative, so the total stops at zero; the
        // currency is US$ here.
        form.escribir(R.id.etDescuento, "500")
        assertEquals("Subtotal: US$ 100,00", form.texto(R.id.tvSubtotalGeneral))
        assertEquals("Total: US$ 0,00", form.texto(R.id.tvTotalFinal))
    }

    @Test
    fun unaProformaNoPideVigencia() {
        val form = nuevoDocumento("PROFORMA")
        assertEquals("Nueva proforma", form.texto(R.id.tvTituloDocumento))
        // A proforma hides the vigencia field entirely.
        assertEquals(View.GONE, form.findViewById<View>(R.id.etVigencia).visibility)
    }

    @Test
    @Config(qualifiers = "es-rBO")
    fun laMonedaSaleDeLaRegionYLuegoDeLaUltimaUsada() {
        val spinner = R.id.spinnerMoneda
        assertEquals(0, nuevoDocumento().findViewById<Spinner>(spinner).selectedItemPosition) // Bs

        val form = nuevoDocumento()
        form.seleccionar(spinner, 11)
        form.escribir(R.id.etMonedaPersonalizada, "PYG")
        form.agregarItem("Martillo", "1", "5")
        // A custom currency code is placed as-is before the amount.
        assertEquals("PYG 5,00", form.texto(R.id.tvTotalFinal).removePrefix("Total: "))
        form.pulsar(R.id.btnContinuarCotizacion)

        val siguiente = nuevoDocumento()
        assertEquals(11, siguiente.findViewById<Spinner>(spinner).selectedItemPosition)
        assertEquals("PYG", siguiente.texto(R.id.etMonedaPersonalizada))
        // The last-used currency is kept under "moneda" in cotizapro_ajustes. Writing "€" there
        // directly makes the next form select position 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("cotizapro_ajustes", 0).edit().putString("moneda", "€").apply()
        assertEquals(2, nuevoDocumento().findViewById<Spinner>(spinner).selectedItemPosition)
    }
}
