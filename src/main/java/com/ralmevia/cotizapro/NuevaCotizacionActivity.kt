/*
 * Runs a three-step form (client, items, summary) that builds a quotation or, when the intent
 * extra asks for it, a proforma, and hands the result as a JSON string to
 * VistaPreviaDocumentoActivity. Line items live in the in-memory items list; guardarItem,
 * editarItem and eliminarItem change it, and mostrarItems rebuilds the item cards from it and then
 * calls recalcularTotales. Several spinners pair a shown label with a stored value, and their last
 * entry switches to a free-text field. onCreate binds every view before any configurar or cargar
 * call runs. The currency from shared preferences or the region is set first, and fields from an
 * optional base document JSON are loaded after it, so a base document's currency replaces the
 * default.
 */
package com.ralmevia.cotizapro

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class NuevaCotizacionActivity : AppCompatActivity() {

    /**
     * One line item. total is computed again on each read, so it always matches cantidad and
     * precioUnitario; for example, 2.5 × 12.0 gives 30.0.
     */
    private data class ItemCotizacion(
        val descripcion: String,
        val cantidad: Double,
        val unidad: String,
        val precioUnitario: Double
    ) {
        val total: Double
            get() = cantidad * precioUnitario
    }

    /**
     * nombre is the label shown in the unit spinner and valor is the text stored on the item; the
     * one entry with an empty valor marks the custom choice.
     */
    private data class UnidadOpcion(
        val nombre: String,
        val valor: String
    )
    /**
     * simbolo is both the currency stored in the document and the prefix that monto puts before
     * every amount shown.
     */
    private data class MonedaOpcion(
        val nombre: String,
        val simbolo: String
    )
    /**
     * Shared by payment terms and delivery times; in both lists the first and last entries have an
     * empty valor, the first meaning "not chosen" and the last meaning custom text.
     */
    private data class OpcionTexto(
        val nombre: String,
        val valor: String
    )
    /**
     * valor is what goes into the client JSON as tipoIdentificacion; the last entry's empty valor
     * marks the custom choice.
     */
    private data class TipoIdOpcion(
        val nombre: String,
        val valor: String
    )

    private lateinit var tvTituloDocumento: TextView
    private lateinit var tvSubtituloDocumento: TextView
    private lateinit var tvOrigenDocumento: TextView

    private lateinit var etClienteNombre: EditText
    private lateinit var spinnerTipoIdCliente: Spinner
    private lateinit var etTipoIdClientePersonalizado: EditText
    private lateinit var etClienteIdentificacion: EditText
    private lateinit var etClienteTelefono: EditText
    private lateinit var etClienteDireccion: EditText
    private lateinit var etDescripcion: EditText
    private lateinit var etCantidad: EditText
    private lateinit var spinnerUnidad: Spinner
    private lateinit var etUnidadPersonalizada: EditText
    private lateinit var etPrecioUnitario: EditText
    private lateinit var spinnerMoneda: Spinner
    private lateinit var etMonedaPersonalizada: EditText
    private lateinit var etDescuento: EditText
    private lateinit var spinnerFormaPago: Spinner
    private lateinit var etFormaPagoPersonalizada: EditText
    private lateinit var spinnerTiempoEntrega: Spinner
    private lateinit var etTiempoEntregaPersonalizada: EditText
    private lateinit var etVigencia: EditText
    private lateinit var etObservaciones: EditText

    private lateinit var layoutClienteOpcional: LinearLayout
    private lateinit var layoutCondicionesOpcionales: LinearLayout
    private lateinit var btnToggleClienteOpcional: Button
    private lateinit var btnToggleCondiciones: Button

    private lateinit var tvTotal: TextView
    private lateinit var tvTituloItems: TextView
    private lateinit var layoutItems: LinearLayout
    private lateinit var tvSubtotalGeneral: TextView
    private lateinit var tvTotalFinal: TextView
    private lateinit var btnAgregarItem: Button
    private lateinit var btnContinuarCotizacion: Button

    /**
     * The one source for the item cards, both totals and the exported items array; list order is
     * display order, and card buttons refer to items by index.
     */
    private val items = mutableListOf<ItemCotizacion>()

    /**
     * Null while adding; while editing it holds the index in items that guardarItem overwrites,
     * and abrirVistaPrevia refuses to continue until it is null again.
     */
    private var indiceEdicion: Int? = null

    /**
     * Only compared against "PROFORMA"; any other value, including the default, is handled as a
     * quotation.
     */
    private var tipoDocumento: String = "COTIZACION"
    /**
     * Filled from the base document's id and numero; they reach the output JSON only for a
     * proforma with a non-empty id.
     */
    private var documentoOrigenId: String = ""
    private var documentoOrigenNumero: String = ""


    /**
     * Spinner positions equal list indices. The custom entry must stay last because the code tests
     * lastIndex, and index 0 is what limpiarCampos selects again.
     */
    private val unidades = listOf(
        UnidadOpcion("Unidad", "Unidad"),
        UnidadOpcion("Caja", "Caja"),
        UnidadOpcion("Paquete", "Paquete"),
        UnidadOpcion("Docena", "Docena"),
        UnidadOpcion("Par", "Par"),
        UnidadOpcion("Juego", "Juego"),
        UnidadOpcion("Bolsa", "Bolsa"),
        UnidadOpcion("Botella", "Botella"),
        UnidadOpcion("Rollo", "Rollo"),
        UnidadOpcion("Kilogramo (kg)", "kg"),
        UnidadOpcion("Gramo (g)", "g"),
        UnidadOpcion("Litro (L)", "L"),
        UnidadOpcion("Mililitro (ml)", "ml"),
        UnidadOpcion("Metro (m)", "m"),
        UnidadOpcion("Metro cuadrado (m²)", "m²"),
        UnidadOpcion("Metro cúbico (m³)", "m³"),
        UnidadOpcion("Hora", "Hora"),
        UnidadOpcion("Día", "Día"),
        UnidadOpcion("Servicio", "Servicio"),
        UnidadOpcion("Otra / personalizada", "")
    )

    /**
     * Index 0 is the generic default; "Documento / ID" is also returned when the custom field is
     * left blank.
     */
    private val tiposIdentificacion = listOf(
        TipoIdOpcion("Documento / ID", "Documento / ID"),
        TipoIdOpcion("CI — Cédula / Carnet de identidad", "CI"),
        TipoIdOpcion("DNI — Documento nacional de identidad", "DNI"),
        TipoIdOpcion("Pasaporte", "Pasaporte"),
        TipoIdOpcion("NIT / Tax ID", "NIT"),
        TipoIdOpcion("RUC", "RUC"),
        TipoIdOpcion("RFC", "RFC"),
        TipoIdOpcion("CUIT", "CUIT"),
        TipoIdOpcion("CNPJ", "CNPJ"),
        TipoIdOpcion("EIN", "EIN"),
        TipoIdOpcion("VAT", "VAT"),
        TipoIdOpcion("Otra / personalizada", "")
    )

    /**
     * Index 0 is a placeholder whose empty valor makes formaPagoActual return "", so no payment
     * term is recorded.
     */
    private val formasPago = listOf(
        OpcionTexto("Seleccionar forma de pago", ""),
        OpcionTexto("Efectivo / contado", "Efectivo / contado"),
        OpcionTexto("QR", "QR"),
        OpcionTexto("Transferencia bancaria", "Transferencia bancaria"),
        OpcionTexto("Tarjeta", "Tarjeta"),
        OpcionTexto("Crédito", "Crédito"),
        OpcionTexto("Contraentrega", "Contraentrega"),
        OpcionTexto("Otra / personalizada", "")
    )

    /**
     * Same layout as formasPago: index 0 is a "not chosen" placeholder and the last entry opens
     * the custom field.
     */
    private val tiemposEntrega = listOf(
        OpcionTexto("Seleccionar tiempo de entrega", ""),
        OpcionTexto("Inmediata", "Inmediata"),
        OpcionTexto("24 horas", "24 horas"),
        OpcionTexto("2–3 días", "2–3 días"),
        OpcionTexto("5–7 días", "5–7 días"),
        OpcionTexto("A coordinar", "A coordinar"),
        OpcionTexto("Otra / personalizada", "")
    )
    /**
     * Unlike the text option lists there is no placeholder, so index 0 is also the fallback in
     * monedaActual when the spinner reports no valid position.
     */
    private val monedas = listOf(
        MonedaOpcion("Bs — Boliviano (BOB)", "Bs"),
        MonedaOpcion("US$ — Dólar estadounidense (USD)", "US$"),
        MonedaOpcion("€ — Euro (EUR)", "€"),
        MonedaOpcion("R$ — Real brasileño (BRL)", "R$"),
        MonedaOpcion("MX$ — Peso mexicano (MXN)", "MX$"),
        MonedaOpcion("S/ — Sol peruano (PEN)", "S/"),
        MonedaOpcion("CLP$ — Peso chileno (CLP)", "CLP$"),
        MonedaOpcion("COP$ — Peso colombiano (COP)", "COP$"),
        MonedaOpcion("ARS$ — Peso argentino (ARS)", "ARS$"),
        MonedaOpcion("£ — Libra esterlina (GBP)", "£"),
        MonedaOpcion("¥ — Yen japonés (JPY)", "¥"),
        MonedaOpcion("Otra / personalizada", "")
    )

    /**
     * The order matters. Views are bound first, the spinners get their adapters before any
     * setSelection, the saved or regional currency is applied before the base document can replace
     * it, and the text watchers are attached before the base document fills the discount field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_nueva_cotizacion)

        // A missing extra gives a quotation.
        tipoDocumento = intent.getStringExtra("tipoDocumento")
            ?: "COTIZACION"

        tvTituloDocumento = findViewById(R.id.tvTituloDocumento)
        tvSubtituloDocumento = findViewById(R.id.tvSubtituloDocumento)
        tvOrigenDocumento = findViewById(R.id.tvOrigenDocumento)

        etClienteNombre = findViewById(R.id.etClienteNombre)
        spinnerTipoIdCliente = findViewById(R.id.spinnerTipoIdCliente)
        etTipoIdClientePersonalizado = findViewById(R.id.etTipoIdClientePersonalizado)
        etClienteIdentificacion = findViewById(R.id.etClienteIdentificacion)
        etClienteTelefono = findViewById(R.id.etClienteTelefono)
        etClienteDireccion = findViewById(R.id.etClienteDireccion)
        etDescripcion = findViewById(R.id.etDescripcion)
        etCantidad = findViewById(R.id.etCantidad)
        spinnerUnidad = findViewById(R.id.spinnerUnidad)
        etUnidadPersonalizada = findViewById(R.id.etUnidadPersonalizada)
        etPrecioUnitario = findViewById(R.id.etPrecioUnitario)
        spinnerMoneda = findViewById(R.id.spinnerMoneda)
        etMonedaPersonalizada = findViewById(R.id.etMonedaPersonalizada)
        etDescuento = findViewById(R.id.etDescuento)
        spinnerFormaPago = findViewById(R.id.spinnerFormaPago)
        etFormaPagoPersonalizada = findViewById(R.id.etFormaPagoPersonalizada)
        spinnerTiempoEntrega = findViewById(R.id.spinnerTiempoEntrega)
        etTiempoEntregaPersonalizada = findViewById(R.id.etTiempoEntregaPersonalizada)
        etVigencia = findViewById(R.id.etVigencia)
        etObservaciones = findViewById(R.id.etObservaciones)

        layoutClienteOpcional = findViewById(R.id.layoutClienteOpcional)
        layoutCondicionesOpcionales = findViewById(R.id.layoutCondicionesOpcionales)
        btnToggleClienteOpcional = findViewById(R.id.btnToggleClienteOpcional)
        btnToggleCondiciones = findViewById(R.id.btnToggleCondiciones)

        tvTotal = findViewById(R.id.tvTotal)
        tvTituloItems = findViewById(R.id.tvTituloItems)
        layoutItems = findViewById(R.id.layoutItems)
        tvSubtotalGeneral = findViewById(R.id.tvSubtotalGeneral)
        tvTotalFinal = findViewById(R.id.tvTotalFinal)
        btnAgregarItem = findViewById(R.id.btnAgregarItem)
        btnContinuarCotizacion = findViewById(R.id.btnContinuarCotizacion)

        val panelCliente = findViewById<LinearLayout>(R.id.panelCliente)
        val panelProductos = findViewById<LinearLayout>(R.id.panelProductos)
        val panelResumen = findViewById<LinearLayout>(R.id.panelResumen)

        // Buttons and panels are matched by index in mostrarPaso, so both lists must keep the same
        // step order.
        val botonesPasos = listOf(
            findViewById<Button>(R.id.btnPaso1),
            findViewById<Button>(R.id.btnPaso2),
            findViewById<Button>(R.id.btnPaso3)
        )
        val panelesPasos = listOf(
            panelCliente,
            panelProductos,
            panelResumen
        )

        botonesPasos.forEachIndexed { indice, boton ->
            boton.setOnClickListener {
                mostrarPaso(panelesPasos, botonesPasos, indice)
            }
        }

        findViewById<Button>(R.id.btnSiguienteProductos).setOnClickListener {
            mostrarPaso(panelesPasos, botonesPasos, 1)
        }

        findViewById<Button>(R.id.btnSiguienteResumen).setOnClickListener {
            mostrarPaso(panelesPasos, botonesPasos, 2)
        }

        // Opens on the client step.
        mostrarPaso(panelesPasos, botonesPasos, 0)
        // For a proforma only the input is hidden; crearDocumentoJson still writes whatever text
        // etVigencia holds, such as a value loaded from a base document.
        if (tipoDocumento == "PROFORMA") {
            etVigencia.visibility = View.GONE
        }

        configurarTipoDocumento()

        configurarSelectorTipoIdCliente()

        configurarSelectorUnidad()
        configurarSelectorMoneda()
        configurarSelectorFormaPago()
        configurarSelectorTiempoEntrega()

        cargarPreferenciasDocumento()

        configurarSeccionesOpcionales()
        configurarCalculos()
        // Runs after the preferred currency is applied, so a non-blank currency in the base
        // document takes over the spinner.
        cargarDocumentoBaseSiExiste()

        btnAgregarItem.setOnClickListener {
            guardarItem()
        }

        btnContinuarCotizacion.setOnClickListener {
            abrirVistaPrevia()
        }

        // Fills the subtotal and total labels even when no base document was loaded and items is
        // empty.
        recalcularTotales()
    }
    /**
     * Shows only the panel at indice and hides the others. The matching step button gets the dark
     * tint and white text, and every other button gets the light tint and dark text. alpha is
     * reset to 1 on every button.
     */
    private fun mostrarPaso(
        paneles: List<LinearLayout>,
        botones: List<Button>,
        indice: Int
    ) {
        paneles.forEachIndexed { posicion, panel ->
            panel.visibility = if (posicion == indice) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        botones.forEachIndexed { posicion, boton ->
            boton.alpha = 1f
            boton.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(
                    if (posicion == indice) {
                        "#0758D6"
                    } else {
                        "#C9DDFF"
                    }
                )
            )

            boton.setTextColor(
                Color.parseColor(
                    if (posicion == indice) {
                        "#FFFFFF"
                    } else {
                        "#063C9E"
                    }
                )
            )

            boton.isSelected = posicion == indice
        }

        // Posting delays the scroll to the top until after the layout pass caused by the
        // visibility changes; scrolling at once would use the old panel's height.
        findViewById<ScrollView>(R.id.scrollFormulario).post {
            findViewById<ScrollView>(R.id.scrollFormulario).smoothScrollTo(0, 0)
        }
    }

    /**
     * Only the title and subtitle depend on the type; both branches set the same label on the
     * continue button.
     */
    private fun configurarTipoDocumento() {

        if (tipoDocumento == "PROFORMA") {
            tvTituloDocumento.text = "Nueva proforma"
            tvSubtituloDocumento.text =
                "Registra lo acordado con el cliente. Puedes ajustar productos, servicios, cantidades y condiciones."
            btnContinuarCotizacion.text = "Continuar al resumen"
        } else {
            tvTituloDocumento.text = "Nueva cotización"
            tvSubtituloDocumento.text =
                "Prepara una propuesta rápida de productos o servicios para enviarla al cliente."
            btnContinuarCotizacion.text = "Continuar al resumen"
        }
    }

    /**
     * Starts at the generic entry, and the custom ID-type field appears only while the last entry
     * is selected.
     */
    private fun configurarSelectorTipoIdCliente() {
        val adapter = TipoIdClienteAdapter(this, tiposIdentificacion.map { it.nombre })

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerTipoIdCliente.adapter = adapter
        spinnerTipoIdCliente.setPopupBackgroundDrawable(
            ColorDrawable(Color.WHITE)
        )
        spinnerTipoIdCliente.setSelection(0)

        spinnerTipoIdCliente.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                etTipoIdClientePersonalizado.visibility =
                    if (position == tiposIdentificacion.lastIndex) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Returns the stored value of the selected entry, or the typed text for the custom entry,
     * falling back to "Documento / ID" when that text is blank. getOrElse covers a position
     * outside the list, such as -1 for no selection.
     */
    private fun tipoIdClienteActual(): String {
        val posicion = spinnerTipoIdCliente.selectedItemPosition

        return if (posicion == tiposIdentificacion.lastIndex) {
            etTipoIdClientePersonalizado.text.toString().trim()
                .ifBlank { "Documento / ID" }
        } else {
            tiposIdentificacion.getOrElse(posicion) { tiposIdentificacion.first() }.valor
        }
    }

    /**
     * Selects the entry whose non-empty valor matches case-insensitively, for example "dni"
     * selects DNI. Any other non-blank text goes into the custom field, and blank text selects
     * index 0.
     */
    private fun seleccionarTipoIdCliente(valor: String) {
        val texto = valor.trim()
        val posicion = tiposIdentificacion.indexOfFirst {
            it.valor.isNotBlank() && it.valor.equals(texto, ignoreCase = true)
        }

        if (posicion >= 0) {
            spinnerTipoIdCliente.setSelection(posicion)
            etTipoIdClientePersonalizado.setText("")
            etTipoIdClientePersonalizado.visibility = View.GONE
            return
        }

        if (texto.isNotBlank() && !texto.equals("Documento / ID", ignoreCase = true)) {
            spinnerTipoIdCliente.setSelection(tiposIdentificacion.lastIndex)
            etTipoIdClientePersonalizado.setText(texto)
            etTipoIdClientePersonalizado.visibility = View.VISIBLE
        } else {
            spinnerTipoIdCliente.setSelection(0)
        }
    }

    /**
     * The unit spinner starts on "Unidad", and its listener shows the custom unit field only for
     * the last entry.
     */
    private fun configurarSelectorUnidad() {
        val adapter = UnidadAdapter(this, unidades.map { it.nombre })

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerUnidad.adapter = adapter
        spinnerUnidad.setPopupBackgroundDrawable(
            ColorDrawable(Color.WHITE)
        )
        spinnerUnidad.setSelection(0)

        spinnerUnidad.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val esOtra = position == unidades.lastIndex
                etUnidadPersonalizada.visibility = if (esOtra) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * No setSelection here; cargarPreferenciasDocumento chooses the starting currency later in
     * onCreate.
     */
    private fun configurarSelectorMoneda() {
        val adapter = MonedaAdapter(this, monedas.map { it.nombre })

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinnerMoneda.adapter = adapter
        spinnerMoneda.setPopupBackgroundDrawable(ColorDrawable(Color.WHITE))

        spinnerMoneda.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val esPersonalizada = position == monedas.lastIndex

                etMonedaPersonalizada.visibility = if (esPersonalizada) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // Both totals and the current line preview carry the currency prefix, so they are
                // redrawn whenever the currency changes.
                recalcularTotales()
                calcularTotalActual()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }
    /**
     * Only the visibility of the custom field is handled by the callback; the value itself is read
     * on demand by formaPagoActual.
     */
    private fun configurarSelectorFormaPago() {
        configurarSpinnerTexto(
            spinner = spinnerFormaPago,
            opciones = formasPago,
            onSeleccionado = { posicion ->
                etFormaPagoPersonalizada.visibility =
                    if (posicion == formasPago.lastIndex) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        )

        spinnerFormaPago.setSelection(0)
    }

    private fun configurarSelectorTiempoEntrega() {
        configurarSpinnerTexto(
            spinner = spinnerTiempoEntrega,
            opciones = tiemposEntrega,
            onSeleccionado = { posicion ->
                etTiempoEntregaPersonalizada.visibility =
                    if (posicion == tiemposEntrega.lastIndex) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        )

        spinnerTiempoEntrega.setSelection(0)
    }

    /**
     * Shared setup for the payment and delivery spinners, putting the labels in an adapter and
     * passing the selected position to onSeleccionado through the listener.
     */
    private fun configurarSpinnerTexto(
        spinner: Spinner,
        opciones: List<OpcionTexto>,
        onSeleccionado: (Int) -> Unit
    ) {
        val adapter = SpinnerTextoAdapter(this, opciones.map { it.nombre })

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner.adapter = adapter
        spinner.setPopupBackgroundDrawable(ColorDrawable(Color.WHITE))

        spinner.onItemSelectedListener = SpinnerTextoListener(onSeleccionado)
    }

    /**
     * The custom entry returns the typed text, which may be empty. The placeholder returns "", as
     * does any position outside the list.
     */
    private fun formaPagoActual(): String {
        val posicion = spinnerFormaPago.selectedItemPosition

        return when {
            posicion == formasPago.lastIndex ->
                etFormaPagoPersonalizada.text.toString().trim()

            posicion in formasPago.indices ->
                formasPago[posicion].valor

            else -> ""
        }
    }

    /**
     * Same rules as formaPagoActual, applied to the delivery-time spinner and field.
     */
    private fun tiempoEntregaActual(): String {
        val posicion = spinnerTiempoEntrega.selectedItemPosition

        return when {
            posicion == tiemposEntrega.lastIndex ->
                etTiempoEntregaPersonalizada.text.toString().trim()

            posicion in tiemposEntrega.indices ->
                tiemposEntrega[posicion].valor

            else -> ""
        }
    }

    private fun seleccionarFormaPago(valor: String) {
        seleccionarOpcionTexto(
            valor = valor,
            opciones = formasPago,
            spinner = spinnerFormaPago,
            personalizado = etFormaPagoPersonalizada
        )
    }

    private fun seleccionarTiempoEntrega(valor: String) {
        seleccionarOpcionTexto(
            valor = valor,
            opciones = tiemposEntrega,
            spinner = spinnerTiempoEntrega,
            personalizado = etTiempoEntregaPersonalizada
        )
    }

    /**
     * Turns a stored value back into a spinner state. Blank text selects the placeholder and
     * clears the custom field. A case-insensitive match on a non-empty valor selects that entry,
     * so "qr" selects QR. Any other text, such as "Cheque", selects the custom entry and puts the
     * text into its field.
     */
    private fun seleccionarOpcionTexto(
        valor: String,
        opciones: List<OpcionTexto>,
        spinner: Spinner,
        personalizado: EditText
    ) {
        val texto = valor.trim()

        if (texto.isBlank()) {
            spinner.setSelection(0)
            personalizado.setText("")
            personalizado.visibility = View.GONE
            return
        }

        val posicion = opciones.indexOfFirst {
            it.valor.isNotBlank() && it.valor.equals(texto, ignoreCase = true)
        }

        if (posicion >= 0) {
            spinner.setSelection(posicion)
            personalizado.setText("")
            personalizado.visibility = View.GONE
        } else {
            spinner.setSelection(opciones.lastIndex)
            personalizado.setText(texto)
            personalizado.visibility = View.VISIBLE
        }
    }
    /**
     * The "moneda" key is written by crearDocumentoJson, so the last exported currency becomes the
     * next default. A blank or missing value falls back to the region. A symbol not in monedas,
     * such as a custom one saved earlier, opens the custom field with that text.
     */
    private fun cargarPreferenciasDocumento() {
        val prefs = getSharedPreferences("cotizapro_ajustes", MODE_PRIVATE)

        val monedaGuardada = prefs.getString(
            "moneda",
            ""
        ).orEmpty().trim()

        val monedaInicial = monedaGuardada.ifBlank { monedaPredeterminadaPorRegion() }

        val posicionMoneda = monedas.indexOfFirst {
            // Matching is exact and case-sensitive on the symbol, unlike the text option lists.
            it.simbolo.isNotBlank() && it.simbolo == monedaInicial
        }

        if (posicionMoneda >= 0) {
            spinnerMoneda.setSelection(posicionMoneda)
            etMonedaPersonalizada.setText("")
            etMonedaPersonalizada.visibility = View.GONE
        } else {
            spinnerMoneda.setSelection(monedas.lastIndex)
            etMonedaPersonalizada.setText(monedaInicial)
            etMonedaPersonalizada.visibility = View.VISIBLE
        }
    }


    /**
     * Uses the country of the first configured locale; for example, es-PE gives "S/" and any
     * euro-area code in the list gives "€". An empty or unlisted country gives "US$".
     */
    private fun monedaPredeterminadaPorRegion(): String {
        val pais = resources.configuration.locales[0].country.uppercase(Locale.US)

        return when (pais) {
            "BO" -> "Bs"
            "MX" -> "MX$"
            "BR" -> "R$"
            "CL" -> "CLP$"
            "CO" -> "COP$"
            "PE" -> "S/"
            "AR" -> "ARS$"
            "GB" -> "£"
            "JP" -> "¥"
            "DE", "FR", "ES", "IT", "NL", "BE", "PT", "IE", "AT", "FI", "GR",
            "LU", "CY", "EE", "LV", "LT", "MT", "SI", "SK" -> "€"
            else -> "US$"
        }
    }

    /**
     * Prefills the form from the optional base document. A missing, empty or unparsable extra
     * returns early and leaves the defaults unchanged. Missing keys read as empty strings or 0.0
     * through the opt getters.
     */
    private fun cargarDocumentoBaseSiExiste() {
        val documentoJson = intent.getStringExtra("documentoBaseJson").orEmpty()

        if (documentoJson.isEmpty()) return

        val documento = try {
            JSONObject(documentoJson)
        } catch (_: Exception) {
            return
        }

        documentoOrigenId = documento.optString("id")
        documentoOrigenNumero = documento.optString("numero")

        // The note about the source document appears only for a proforma whose source has a
        // number.
        if (tipoDocumento == "PROFORMA" && documentoOrigenNumero.isNotEmpty()) {
            tvOrigenDocumento.visibility = View.VISIBLE
            tvOrigenDocumento.text = "Basada en $documentoOrigenNumero. La cotización original se conservará sin cambios."
        }

        val cliente = documento.optJSONObject("cliente") ?: JSONObject()
        etClienteNombre.setText(cliente.optString("nombre"))
        val tipoIdentificacion = cliente.optString("tipoIdentificacion", "Documento / ID")
        seleccionarTipoIdCliente(tipoIdentificacion)
        etClienteIdentificacion.setText(cliente.optString("identificacion"))
        etClienteTelefono.setText(cliente.optString("telefono"))
        etClienteDireccion.setText(cliente.optString("direccion"))

        // The optional client section opens when any of its fields arrived with text, so loaded
        // data is not hidden.
        if (cliente.optString("identificacion").isNotBlank() ||
            cliente.optString("telefono").isNotBlank() ||
            cliente.optString("direccion").isNotBlank()) {
            layoutClienteOpcional.visibility = View.VISIBLE
            btnToggleClienteOpcional.text = "Ocultar datos opcionales"
        }

        val moneda = documento.optString("moneda").trim()
        // A blank currency keeps the one chosen from preferences or region; any other value is
        // matched by symbol and otherwise goes into the custom field.
        if (moneda.isNotBlank()) {
            val posicion = monedas.indexOfFirst { it.simbolo == moneda && it.simbolo.isNotBlank() }
            if (posicion >= 0) {
                spinnerMoneda.setSelection(posicion)
                etMonedaPersonalizada.setText("")
                etMonedaPersonalizada.visibility = View.GONE
            } else {
                spinnerMoneda.setSelection(monedas.lastIndex)
                etMonedaPersonalizada.setText(moneda)
                etMonedaPersonalizada.visibility = View.VISIBLE
            }
        }

        // Only a positive discount is shown, in plain form without trailing zeros, so 15.50
        // appears as "15.5". Zero or a missing value leaves the field empty. Setting this text
        // fires the discount watcher, which recalculates the totals.
        etDescuento.setText(
            if (documento.optDouble("descuento", 0.0) > 0.0) {
                documento.optDouble("descuento").toBigDecimal().stripTrailingZeros().toPlainString()
            } else {
                ""
            }
        )

        seleccionarFormaPago(documento.optString("formaPago"))
        seleccionarTiempoEntrega(documento.optString("tiempoEntrega"))
        etVigencia.setText(documento.optString("vigencia"))
        etObservaciones.setText(documento.optString("observaciones"))

        // Reads the selections made just above, so the conditions section opens when any condition
        // came from the base document.
        if (etDescuento.text.toString().isNotBlank() ||
            formaPagoActual().isNotBlank() ||
            tiempoEntregaActual().isNotBlank() ||
            etVigencia.text.toString().isNotBlank() ||
            etObservaciones.text.toString().isNotBlank()) {
            layoutCondicionesOpcionales.visibility = View.VISIBLE
            btnToggleCondiciones.text = "Ocultar condiciones"
        }

        // Entries that are not JSON objects are skipped; missing quantity or price become 0.0, and
        // these items are not checked against the rules in guardarItem.
        items.clear()
        val jsonItems = documento.optJSONArray("items") ?: JSONArray()
        for (i in 0 until jsonItems.length()) {
            val item = jsonItems.optJSONObject(i) ?: continue
            items.add(
                ItemCotizacion(
                    descripcion = item.optString("descripcion"),
                    cantidad = item.optDouble("cantidad", 0.0),
                    unidad = item.optString("unidad"),
                    precioUnitario = item.optDouble("precioUnitario", 0.0)
                )
            )
        }
        mostrarItems()
    }

    /**
     * Each button flips its section and sets its label to describe the next action.
     */
    private fun configurarSeccionesOpcionales() {
        btnToggleClienteOpcional.setOnClickListener {
            val visible = layoutClienteOpcional.visibility == View.VISIBLE
            layoutClienteOpcional.visibility = if (visible) View.GONE else View.VISIBLE
            btnToggleClienteOpcional.text = if (visible) "Agregar más datos del cliente" else "Ocultar datos opcionales"
        }

        btnToggleCondiciones.setOnClickListener {
            val visible = layoutCondicionesOpcionales.visibility == View.VISIBLE
            layoutCondicionesOpcionales.visibility = if (visible) View.GONE else View.VISIBLE
            btnToggleCondiciones.text = if (visible) "Agregar condiciones" else "Ocultar condiciones"
        }
    }

    /**
     * Quantity and price edits only touch the line preview, while discount and custom-currency
     * edits change the totals and the prefix of every amount, so they redraw both.
     */
    private fun configurarCalculos() {
        val watcherCantidades = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                calcularTotalActual()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        etCantidad.addTextChangedListener(watcherCantidades)
        etPrecioUnitario.addTextChangedListener(watcherCantidades)
        val watcherTotales = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                recalcularTotales()
                calcularTotalActual()
            }
            override fun afterTextChanged(s: Editable?) {}
        }

        etDescuento.addTextChangedListener(watcherTotales)
        etMonedaPersonalizada.addTextChangedListener(watcherTotales)
    }
    /**
     * Updates the preview for the line being entered. A comma is read as the decimal mark, so
     * "2,5" × "10" gives 25.0. Text that does not parse counts as 0, which includes grouped input
     * such as "1.234,5" because it becomes "1.234.5".
     */
    private fun calcularTotalActual() {
        val cantidad = etCantidad.text.toString()
            .replace(",", ".")
            .toDoubleOrNull() ?: 0.0

        val precio = etPrecioUnitario.text.toString()
            .replace(",", ".")
            .toDoubleOrNull() ?: 0.0

        val total = cantidad * precio
        tvTotal.text = monto(total)
    }

    /**
     * Checks description, quantity, unit and price in that order; the first failure marks its
     * field, takes focus and stops. An empty quantity becomes 0 and is rejected. An empty price
     * becomes -1 and is rejected, while an explicit 0 is accepted.
     */
    private fun guardarItem() {
        val descripcion = etDescripcion.text.toString().trim()

        val cantidad = etCantidad.text.toString()
            .replace(",", ".")
            .toDoubleOrNull() ?: 0.0

        val unidad = unidadActual()

        val precio = etPrecioUnitario.text.toString()
            .replace(",", ".")
            .toDoubleOrNull() ?: -1.0

        if (descripcion.isEmpty()) {
            etDescripcion.error = "Ingresa una descripción"
            etDescripcion.requestFocus()
            return
        }

        if (cantidad <= 0) {
            etCantidad.error = "Ingresa una cantidad válida"
            etCantidad.requestFocus()
            return
        }

        // Only the custom unit can be empty, because every other entry in unidades has a non-empty
        // valor.
        if (unidad.isEmpty()) {
            etUnidadPersonalizada.error = "Ingresa una unidad"
            etUnidadPersonalizada.requestFocus()
            return
        }

        if (precio < 0) {
            etPrecioUnitario.error = "Ingresa un precio válido"
            etPrecioUnitario.requestFocus()
            return
        }
        val item = ItemCotizacion(
            descripcion = descripcion,
            cantidad = cantidad,
            unidad = unidad,
            precioUnitario = precio
        )
        // With no edit in progress the item is appended; otherwise it replaces the item at
        // indiceEdicion and the form leaves edit mode.
        if (indiceEdicion == null) {
            items.add(item)
            Toast.makeText(
                this,
                "Producto o servicio agregado",
                Toast.LENGTH_SHORT
            ).show()
        } else {
            items[indiceEdicion!!] = item

            indiceEdicion = null
            btnAgregarItem.text = "Agregar producto o servicio"

            Toast.makeText(
                this,
                "Producto o servicio actualizado",
                Toast.LENGTH_SHORT
            ).show()
        }
        // Clearing the form before rebuilding leaves the cards and totals showing the saved list
        // with the entry fields ready for a new line.
        limpiarCampos()
        mostrarItems()
    }

    /**
     * Rebuilds every card from items on each call. The index captured by each Editar and Eliminar
     * button is correct only because every change to items is followed by this rebuild.
     */
    private fun mostrarItems() {
        layoutItems.removeAllViews()

        // With no items the heading, list and subtotal are hidden, but the totals are still
        // recalculated so the total label shows zero.
        if (items.isEmpty()) {
            tvTituloItems.visibility = View.GONE
            layoutItems.visibility = View.GONE
            tvSubtotalGeneral.visibility = View.GONE
            recalcularTotales()
            return
        }

        tvTituloItems.visibility = View.VISIBLE
        layoutItems.visibility = View.VISIBLE
        tvSubtotalGeneral.visibility = View.VISIBLE

        items.forEachIndexed { indice, item ->
            val itemView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))

                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = dp(14).toFloat()
                    setStroke(dp(1), Color.parseColor("#E2E8F0"))
                }

                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, dp(10))
                }
            }

            itemView.addView(
                TextView(this).apply {
                    text = item.descripcion
                    setTextColor(Color.parseColor("#0F172A"))
                    textSize = 16f
                    setTypeface(null, Typeface.BOLD)
                }
            )

            itemView.addView(
                TextView(this).apply {
                    // The unit is shown only when present, as in "3 · kg × Bs 12,50".
                    val unidadTexto = if (item.unidad.isNotEmpty()) " · ${item.unidad}" else ""
                    text =
                        "${formatearCantidad(item.cantidad)}$unidadTexto × " +
                                "${monto(item.precioUnitario)}\n" +
                                "Total: ${monto(item.total)}"
                    setTextColor(Color.parseColor("#64748B"))
                    textSize = 14f
                    setPadding(0, dp(5), 0, dp(9))
                }
            )

            val botones = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            botones.addView(
                Button(this).apply {
                    text = "Editar"
                    isAllCaps = false
                    setTextColor(Color.parseColor("#0F172A"))
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F1F5F9"))
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        marginEnd = dp(5)
                    }
                    setOnClickListener {
                        editarItem(indice)
                    }
                }
            )

            botones.addView(
                Button(this).apply {
                    text = "Eliminar"
                    isAllCaps = false
                    setTextColor(Color.parseColor("#B91C1C"))
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FEF2F2"))
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        marginStart = dp(5)
                    }
                    setOnClickListener {
                        eliminarItem(indice)
                    }
                }
            )

            itemView.addView(botones)
            layoutItems.addView(itemView)
        }

        recalcularTotales()
    }

    /**
     * The discount is an amount, not a percentage. A negative discount counts as 0 and the total
     * never goes below 0; for example, a subtotal of 100 with a discount of 150 shows a total of
     * 0.
     */
    private fun recalcularTotales() {
        val subtotal = items.sumOf { it.total }
        val descuento = etDescuento.text.toString()
            .replace(",", ".")
            .toDoubleOrNull() ?: 0.0
        val total = (subtotal - descuento.coerceAtLeast(0.0)).coerceAtLeast(0.0)

        tvSubtotalGeneral.text = "Subtotal: ${monto(subtotal)}"
        tvTotalFinal.text = "Total: ${monto(total)}"
    }

    /**
     * Copies the item into the entry fields and records its index, so the next guardarItem
     * overwrites this item instead of adding one.
     */
    private fun editarItem(indice: Int) {
        val item = items[indice]

        indiceEdicion = indice

        etDescripcion.setText(item.descripcion)
        // The plain decimal text keeps every decimal and uses a dot, so the text parses back
        // unchanged through the comma-to-dot replacement.
        etCantidad.setText(item.cantidad.toBigDecimal().stripTrailingZeros().toPlainString())
        // A unit not found in unidades, including an empty one from a base document, opens the
        // custom unit field with that text.
        seleccionarUnidad(item.unidad)
        etPrecioUnitario.setText(item.precioUnitario.toBigDecimal().stripTrailingZeros().toPlainString())

        btnAgregarItem.text = "Actualizar producto o servicio"
        etDescripcion.requestFocus()

        Toast.makeText(
            this,
            "Edita los datos y pulsa Actualizar",
            Toast.LENGTH_SHORT
        ).show()
    }
    /**
     * Removal shifts the later indices, so any pending edit is cancelled and the fields cleared
     * rather than leaving indiceEdicion pointing at a different item.
     */
    private fun eliminarItem(indice: Int) {
        items.removeAt(indice)

        indiceEdicion = null
        btnAgregarItem.text = "Agregar producto o servicio"

        limpiarCampos()
        mostrarItems()

        Toast.makeText(
            this,
            "Producto o servicio eliminado",
            Toast.LENGTH_SHORT
        ).show()
    }
    /**
     * Blocks while an edit is pending and when there are no items; otherwise it passes the
     * document to the preview as a JSON string under "documentoJson".
     */
    private fun abrirVistaPrevia() {
        if (indiceEdicion != null) {
            Toast.makeText(
                this,
                "Termina de actualizar el producto o servicio antes de continuar",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (items.isEmpty()) {
            Toast.makeText(
                this,
                "Agrega al menos un producto o servicio",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val documentoJson = crearDocumentoJson()

        val intent = Intent(this, VistaPreviaDocumentoActivity::class.java)
        intent.putExtra(
            "documentoJson",
            documentoJson.toString()
        )
        startActivity(intent)
    }

    /**
     * Computes the subtotal and total the same way as recalcularTotales, but stores the discount
     * already clamped to 0 or more. It also saves the chosen currency as the default for later
     * forms, even if the preview is then left without saving.
     */
    private fun crearDocumentoJson(): JSONObject {
        val subtotal = items.sumOf { it.total }
        val descuento = etDescuento.text.toString().replace(",", ".").toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
        val totalFinal = (subtotal - descuento).coerceAtLeast(0.0)
        val moneda = monedaActual()

        val cliente = JSONObject().apply {
            put("nombre", etClienteNombre.text.toString().trim())
            put("tipoIdentificacion", tipoIdClienteActual())
            put("identificacion", etClienteIdentificacion.text.toString().trim())
            put("telefono", etClienteTelefono.text.toString().trim())
            put("direccion", etClienteDireccion.text.toString().trim())
        }

        // A blank custom currency is saved as "", which makes cargarPreferenciasDocumento fall
        // back to the region next time.
        getSharedPreferences("cotizapro_ajustes", MODE_PRIVATE)
            .edit()
            .putString("moneda", moneda)
            .apply()

        return JSONObject().apply {
            put("tipoDocumento", tipoDocumento)
            put("cliente", cliente)
            put("items", crearItemsJson())
            put("subtotal", subtotal)
            put("descuento", descuento)
            put("totalFinal", totalFinal)
            put("moneda", moneda)
            put("formaPago", formaPagoActual())
            put("tiempoEntrega", tiempoEntregaActual())
            put("vigencia", etVigencia.text.toString().trim())
            put("observaciones", etObservaciones.text.toString().trim())
            put("negocio", DocumentoStore.crearSnapshotNegocio(this@NuevaCotizacionActivity))
            // Links the proforma to the quotation it came from only when a base document with an
            // id was loaded.
            if (tipoDocumento == "PROFORMA" && documentoOrigenId.isNotEmpty()) {
                put("origenCotizacionId", documentoOrigenId)
                put("origenCotizacionNumero", documentoOrigenNumero)
            }
        }
    }
    /**
     * Uses the same keys that cargarDocumentoBaseSiExiste reads back; the per-item total is
     * written for the reader but is not read back, since ItemCotizacion computes it.
     */
    private fun crearItemsJson(): JSONArray {
        val array = JSONArray()

        items.forEach { item ->
            val itemJson = JSONObject().apply {
                put("descripcion", item.descripcion)
                put("cantidad", item.cantidad)
                put("unidad", item.unidad)
                put("precioUnitario", item.precioUnitario)
                put("total", item.total)
            }
            array.put(itemJson)
        }
        return array
    }

    /**
     * The custom entry returns the typed text, which may be empty and is then rejected by
     * guardarItem; other positions fall back to the first unit when out of range.
     */
    private fun unidadActual(): String {
        val posicion = spinnerUnidad.selectedItemPosition

        return if (posicion == unidades.lastIndex) {
            etUnidadPersonalizada.text.toString().trim()
        } else {
            unidades.getOrElse(posicion) { unidades.first() }.valor
        }
    }

    /**
     * Matching ignores case and skips the custom entry's empty valor. Unknown or blank text
     * selects the custom entry with that text, so a blank unit shows an empty custom field.
     */
    private fun seleccionarUnidad(valor: String) {
        val texto = valor.trim()
        val posicion = unidades.indexOfFirst { it.valor.isNotBlank() && it.valor.equals(texto, ignoreCase = true) }

        if (posicion >= 0) {
            spinnerUnidad.setSelection(posicion)
            etUnidadPersonalizada.setText("")
            etUnidadPersonalizada.visibility = View.GONE
        } else {
            spinnerUnidad.setSelection(unidades.lastIndex)
            etUnidadPersonalizada.setText(texto)
            etUnidadPersonalizada.visibility = View.VISIBLE
        }
    }
    /**
     * The custom entry returns the typed text, which may be empty; any other position gives its
     * symbol, with the first currency as fallback.
     */
    private fun monedaActual(): String {
        val posicion = spinnerMoneda.selectedItemPosition

        return if (posicion == monedas.lastIndex) {
            etMonedaPersonalizada.text.toString().trim()
        } else {
            monedas.getOrElse(posicion) { monedas.first() }.simbolo
        }
    }

    /**
     * An empty currency shows the bare number; otherwise the symbol and a space come first, as in
     * "US$ " followed by the formatted amount.
     */
    private fun monto(valor: Double): String {
        val moneda = monedaActual()
        val numero = dinero(valor)

        return if (moneda.isEmpty()) numero else "$moneda $numero"
    }


    /**
     * Clears only the entry fields for one line; currency, client data and conditions stay as they
     * are, and the line preview shows a zero amount in the current currency.
     */
    private fun limpiarCampos() {
        etDescripcion.text.clear()
        etCantidad.text.clear()
        spinnerUnidad.setSelection(0)
        etUnidadPersonalizada.text.clear()
        etUnidadPersonalizada.visibility = View.GONE
        etPrecioUnitario.text.clear()
        tvTotal.text = monto(0.0)
    }

    /**
     * Always two decimals with thousands grouping; the decimal and grouping marks come from the
     * es-BO locale whatever the device language.
     */
    private fun dinero(valor: Double): String {
        val symbols = DecimalFormatSymbols(Locale("es", "BO"))
        return DecimalFormat("#,##0.00", symbols).format(valor)
    }

    /**
     * Whole numbers lose the decimals, so 3.0 gives "3". Others are rounded to two places and
     * stripped of trailing zeros, so 2.5 gives "2.5" and 0.333 gives "0.33".
     */
    private fun formatearCantidad(valor: Double): String {
        return if (valor % 1.0 == 0.0) {
            valor.toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", valor).trimEnd('0').trimEnd('.')
        }
    }
    /**
     * Converts density-independent pixels to pixels and truncates, so 14 at density 2.75 gives 38.
     */
    private fun dp(valor: Int): Int {
        return (valor * resources.displayMetrics.density).toInt()
    }
}
