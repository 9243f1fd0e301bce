/*
 * Shows a read-only summary of a quotation or pro forma held as a JSONObject, and lets the user
 * save it, preview it, export or share it as a PDF, and turn a saved quotation into a pro forma.
 * onCreate loads the document from the store by id, from a JSON extra, or as an empty object, in
 * that order. It then binds the views, sets up the page-format spinner and renders everything once
 * through mostrarDocumento. The `documento` field is the shared state that every render and output
 * method reads. An empty "id" marks it as a draft, and asegurarDocumentoGuardado swaps in the
 * stored copy. Each saving or PDF action first passes the quota check in puedeGuardar and then
 * saves the draft, so the PDF is generated from the saved document.
 */
package com.ralmevia.cotizapro

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class VistaPreviaDocumentoActivity : AppCompatActivity() {

    /**
     * The lateinit view fields are assigned in onCreate. Reading one earlier throws, so
     * actualizarCabeceraYBoton can only run after all of them are set.
     */
    private lateinit var btnGuardarDocumento: Button

    private lateinit var tvTipoDocumento: TextView

    private lateinit var tvOrigenVista: TextView

    private lateinit var tvNumeroDocumento: TextView

    private lateinit var tvEstadoDocumento: TextView

    private lateinit var tvFechaDocumento: TextView

    private lateinit var tvConvertirAyuda: TextView

    private lateinit var btnConvertirProforma: Button

    private lateinit var spinnerFormato: Spinner

    /**
     * Replaced wholesale after the first save, so code must read it through this field each time
     * rather than keep an older reference.
     */
    private lateinit var documento: JSONObject

    /**
     * Registered in a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. The launch argument is only the suggested file name. A
     * null uri means the user cancelled the picker, and nothing is written.
     */
    private val crearPdf: ActivityResultLauncher<String> =

        registerForActivityResult(

            ActivityResultContracts.CreateDocument("application/pdf")

        ) { uri ->

            if (uri != null) guardarPdfEnUri(uri)

        }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_vista_previa_documento)

        // Loaded before any view work because mostrarDocumento and actualizarCabeceraYBoton read
        // it.
        documento = obtenerDocumento()
        tvTipoDocumento =
            findViewById(R.id.tvTipoDocumento)

        tvOrigenVista =
            findViewById(R.id.tvOrigenVista)

        tvNumeroDocumento =
            findViewById(R.id.tvNumeroDocumento)

        tvEstadoDocumento =
            findViewById(R.id.tvEstadoDocumento)
        tvFechaDocumento =
            findViewById(R.id.tvFechaDocumento)

        tvConvertirAyuda =
            findViewById(R.id.tvConvertirAyuda)

        btnConvertirProforma =
            findViewById(R.id.btnConvertirProforma)

        btnGuardarDocumento =
            findViewById(R.id.btnGuardarDocumento)

        val btnVistaPreviaPdf =
            findViewById<Button>(R.id.btnVistaPreviaPdf)

        val btnGuardarPdf =

            findViewById<Button>(R.id.btnGuardarPdf)

        val btnCompartirPdf =

            findViewById<Button>(R.id.btnCompartirPdf)

        // Must be assigned before configurarSelectorFormato, which attaches the adapter and
        // listener to it.
        spinnerFormato =

            findViewById(R.id.spinnerFormatoPagina)

        configurarSelectorFormato()

        // Runs after every lateinit view is assigned, because it reaches actualizarCabeceraYBoton,
        // which writes the header views and both buttons.
        mostrarDocumento()

        // The preview gets the whole document as JSON plus the chosen format key, so it works for
        // unsaved drafts that have no id yet.
        btnVistaPreviaPdf.setOnClickListener {

            val intent = Intent(

                this,

                VistaPreviaPdfActivity::class.java

            )

            intent.putExtra(

                "documentoJson",

                documento.toString()

            )

            intent.putExtra(

                "formatoKey",

                formatoSeleccionado().key

            )

            startActivity(intent)

        }

        btnGuardarDocumento.setOnClickListener {

            // Already-saved documents do nothing here. actualizarCabeceraYBoton also disables this
            // button once the document has an id.
            if (documento.optString("id").isNotEmpty()) {

                return@setOnClickListener

            }

            if (!puedeGuardar()) return@setOnClickListener

            asegurarDocumentoGuardado()

            // Reads "numero" after the save, so the toast shows the value from the stored object
            // that replaced the draft.
            Toast.makeText(

                this,

                "${documento.optString("numero")} guardado correctamente",

                Toast.LENGTH_SHORT

            ).show()

        }

        // Saving comes before the picker opens, so the suggested file name and the later PDF both
        // use the saved document's fields.
        btnGuardarPdf.setOnClickListener {

            if (!puedeGuardar()) return@setOnClickListener

            asegurarDocumentoGuardado()

            // The picker is asynchronous. The PDF is written later in the crearPdf callback, using
            // whatever format is selected when the user confirms.
            crearPdf.launch("${documento.optString("numero")}.pdf")

        }

        // Follows the same check-then-save order as the other PDF button before the file is built.
        btnCompartirPdf.setOnClickListener {

            if (!puedeGuardar()) return@setOnClickListener

            asegurarDocumentoGuardado()

            compartirPdf()

        }
        btnConvertirProforma.setOnClickListener {
            convertirAProforma()
        }

    }
    /**
     * Sends a copy of a saved quotation to the editor as the base for a new pro forma. The
     * document on this screen is not modified.
     */
    private fun convertirAProforma() {

        // Any type other than COTIZACION, including a missing or PROFORMA type, leaves the method
        // without doing anything.
        if (documento.optString("tipoDocumento") != "COTIZACION") {
            return
        }

        val cotizacionId = documento.optString("id")

        // Without an id the quotation has no stored original to link to, so the user is asked to
        // save first.
        if (cotizacionId.isEmpty()) {

            Toast.makeText(

                this,

                "Guarda primero la cotización para conservar el original",

                Toast.LENGTH_LONG

            ).show()

            return

        }

        val intent = Intent(

            this,

            NuevaCotizacionActivity::class.java

        )

        // The editor receives the target type and the full source document as JSON. This screen
        // stays on the back stack below it.
        intent.putExtra(

            "tipoDocumento",

            "PROFORMA"

        )

        intent.putExtra(

            "documentoBaseJson",

            documento.toString()

        )

        startActivity(intent)

    }

    /**
     * Spinner rows are the names of PdfGenerator.formatos in list order. As a result, a spinner
     * position is also an index into formatos, which both onItemSelected and formatoSeleccionado
     * rely on.
     */
    private fun configurarSelectorFormato() {

        val items =

            PdfGenerator.formatos.map { it.nombre }

        val adapter = object : ArrayAdapter<String>(

            this,

            android.R.layout.simple_spinner_item,

            items

        ) {

            // Styles the collapsed spinner view. setPadding takes raw pixels here, so these values
            // are not passed through dp().
            override fun getView(

                position: Int,

                convertView: View?,

                parent: ViewGroup

            ): View {

                val view = super.getView(

                    position,

                    convertView,

                    parent

                )

                (view as? TextView)?.apply {

                    setTextColor(
                        Color.parseColor("#111827")
                    )

                    textSize = 15f

                    setPadding(
                        12,
                        0,
                        12,
                        0
                    )

                }

                return view

            }

            // Styles each open drop-down row with a white background and larger pixel padding than
            // the collapsed view.
            override fun getDropDownView(

                position: Int,

                convertView: View?,

                parent: ViewGroup

            ): View {

                val view = super.getDropDownView(

                    position,

                    convertView,

                    parent

                )

                (view as? TextView)?.apply {

                    setTextColor(
                        Color.parseColor("#111827")
                    )

                    setBackgroundColor(
                        Color.WHITE
                    )

                    textSize = 15f

                    setPadding(
                        24,
                        18,
                        24,
                        18
                    )

                }

                return view

            }

        }

        adapter.setDropDownViewResource(

            android.R.layout.simple_spinner_dropdown_item

        )

        spinnerFormato.adapter = adapter

        // Gives the popup the same white as the rows drawn in getDropDownView.
        spinnerFormato.setPopupBackgroundDrawable(

            ColorDrawable(

                Color.WHITE

            )

        )

        // The paper format choice is kept under "formato_papel" in this preferences file, so it
        // survives across openings of the screen.
        val prefs = getSharedPreferences(

            "cotizapro_ajustes",

            MODE_PRIVATE

        )

        // "A4" is used both when the key is absent and, through the elvis operator, when a null is
        // stored.
        val guardado =

            prefs.getString(

                "formato_papel",

                "A4"

            ) ?: "A4"

        // indexOfFirst returns -1 when the saved key no longer matches any format. coerceAtLeast
        // turns that into 0, the first format; for example, an unknown stored key selects position
        // 0.
        val inicial =

            PdfGenerator.formatos

                .indexOfFirst {

                    it.key == guardado

                }

                .coerceAtLeast(0)

        spinnerFormato.setSelection(

            inicial

        )

        // The listener is attached after setSelection. The format label text is written only from
        // this callback.
        spinnerFormato.onItemSelectedListener =

            object : AdapterView.OnItemSelectedListener {

                override fun onItemSelected(

                    parent: AdapterView<*>?,

                    view: View?,

                    position: Int,

                    id: Long

                ) {

                    // Safe to index directly because the adapter was built from this same list in
                    // the same order.
                    val seleccionado =

                        PdfGenerator.formatos[position]

                    // apply() writes in the background. The next configurarSelectorFormato call
                    // reads this key back for the initial selection.
                    prefs.edit()

                        .putString(

                            "formato_papel",

                            seleccionado.key

                        )

                        .apply()

                    findViewById<TextView>(

                        R.id.tvFormatoSeleccionado

                    ).text =

                        "El PDF se generará en ${seleccionado.nombre}."

                }

                override fun onNothingSelected(

                    parent: AdapterView<*>?

                ) = Unit

            }

    }

    /**
     * Resolves the format at call time, so preview, save and share each use the selection current
     * when they run.
     */
    private fun formatoSeleccionado(): PdfGenerator.FormatoPagina {

        // selectedItemPosition is -1 when nothing is selected, and coerceAtLeast maps that to the
        // first entry.
        val index =

            spinnerFormato.selectedItemPosition

                .coerceAtLeast(0)

        // getOrElse also falls back to the first format if the position is past the end of the
        // list.
        return PdfGenerator.formatos

            .getOrElse(index) {

                PdfGenerator.formatos.first()

            }

    }

    // Los documentos nuevos solo se guardan si la licencia aún tiene cupo disponible
    private fun puedeGuardar(): Boolean {

        // A document that already has an id is never counted again, so its PDF can be saved or
        // shared any number of times.
        if (

            documento.optString("id").isNotEmpty()

        ) {

            return true

        }

        // For new documents the decision rests entirely on LicenciaCotiza.disponibles.
        if (LicenciaCotiza.disponibles(this)) {

            return true

        }

        // The dialog's only button has a null listener, so it just dismisses. The false return
        // stops the caller before anything is saved or written.
        AlertDialog.Builder(this)

            .setTitle("Activa Cotiza Pro")

            .setMessage(

                "Ya creaste 5 documentos gratuitos. " +

                        "Tus documentos anteriores siguen disponibles. " +

                        "Activa Pro por Bs 79 (lanzamiento) desde Mi negocio."

            )

            .setPositiveButton("Entendido", null)

            .show()

        return false

    }

    /**
     * Returns at once when an id exists, so every button can call it without risk of a second
     * save.
     */
    private fun asegurarDocumentoGuardado() {

        if (

            documento.optString("id").isNotEmpty()

        ) return

        // The object returned by the store replaces the draft, so later reads of id and numero
        // see the saved values. Its id goes into the intent, so a recreated screen (a rotation)
        // opens the stored document instead of the draft.
        documento = DocumentoStore.guardarNuevo(

            this,

            documento

        )
        intent.putExtra("documentoId", documento.optString("id"))

        // Refreshes the number, the state badge and the buttons from the stored object, which now
        // has an id.
        actualizarCabeceraYBoton()

    }

    /**
     * Generates the PDF synchronously into the stream the user picked, and reports success or any
     * failure with a toast.
     */
    private fun guardarPdfEnUri(uri: Uri) {

        try {

            // use() closes the stream even if generation throws. A null stream goes to error(),
            // which throws IllegalStateException; the catch below turns it into the failure toast.
            contentResolver.openOutputStream(uri)?.use { stream ->

                PdfGenerator.generar(

                    this,

                    documento,

                    formatoSeleccionado(),

                    stream

                )

            } ?: error("No se pudo abrir el destino")

            Toast.makeText(

                this,

                "PDF guardado correctamente",

                Toast.LENGTH_SHORT

            ).show()

        } catch (error: Exception) {

            Toast.makeText(

                this,

                "No se pudo guardar el PDF: ${error.message ?: "error"}",

                Toast.LENGTH_LONG

            ).show()

        }

    }

    /**
     * Builds the PDF in a cache file and hands it to a share chooser through a content uri.
     */
    private fun compartirPdf() {

        try {

            val carpeta = File(cacheDir, "pdfs")

            if (!carpeta.exists()) carpeta.mkdirs()

            // The file is named after the document number, so sharing the same document again
            // overwrites the earlier file.
            val archivo = File(

                carpeta,

                "${documento.optString("numero")}.pdf"

            )

            archivo.outputStream().use { stream ->

                PdfGenerator.generar(

                    this,

                    documento,

                    formatoSeleccionado(),

                    stream

                )

            }

            // The authority must match a FileProvider declared for this package with a path
            // covering cache/pdfs. Otherwise getUriForFile throws, and the error goes to the catch
            // block below.
            val uri = FileProvider.getUriForFile(

                this,

                "$packageName.fileprovider",

                archivo

            )

            val intent = Intent(Intent.ACTION_SEND).apply {

                type = "application/pdf"

                putExtra(

                    Intent.EXTRA_STREAM,

                    uri

                )

                // Any type other than PROFORMA is labeled as a quotation in the subject line.
                putExtra(

                    Intent.EXTRA_SUBJECT,

                    "${documento.optString("numero")} - ${
                        if (documento.optString("tipoDocumento") == "PROFORMA") "Proforma" else "Cotización"
                    }"

                )

                // Gives the receiving app temporary read access to the content uri. Without it,
                // the target could not open the file.
                addFlags(

                    Intent.FLAG_GRANT_READ_URI_PERMISSION

                )

            }

            // createChooser makes the system show the app list every time instead of reusing a
            // default target.
            startActivity(

                Intent.createChooser(

                    intent,

                    "Compartir PDF"

                )

            )

        } catch (error: Exception) {

            Toast.makeText(

                this,

                "No se pudo compartir el PDF: ${error.message ?: "error"}",

                Toast.LENGTH_LONG

            ).show()

        }

    }
    /**
     * The stored document wins when an id extra is present and the store finds it. After a save,
     * asegurarDocumentoGuardado has put that id into the intent, so a recreated screen reloads the
     * saved version instead of the JSON it was first opened with.
     */
    private fun obtenerDocumento(): JSONObject {

        val documentoId =

            intent.getStringExtra("documentoId")

                .orEmpty()

        if (documentoId.isNotEmpty()) {

            // A null from the store falls through to the JSON extra instead of failing.
            DocumentoStore.obtener(

                this,

                documentoId

            )?.let { return it }

        }

        val documentoJson =

            intent.getStringExtra("documentoJson")

                .orEmpty()

        // A missing or unparsable JSON extra yields an empty object. That renders as an unsaved
        // quotation with placeholder text and zero totals.
        return if (

            documentoJson.isNotEmpty()

        ) {

            try {

                JSONObject(documentoJson)

            } catch (error: Exception) {

                JSONObject()

            }

        } else {

            JSONObject()

        }

    }

    /**
     * Renders the whole document in a single pass from the current `documento`. Only the header
     * part is refreshed again after a save.
     */
    private fun mostrarDocumento() {

        val imgLogoVista =
            findViewById<ImageView>(
                R.id.imgLogoVista
            )

        val tvNombreNegocioVista =
            findViewById<TextView>(
                R.id.tvNombreNegocioVista
            )

        val tvDatosNegocioVista =
            findViewById<TextView>(
                R.id.tvDatosNegocioVista
            )

        val seccionCliente =
            findViewById<LinearLayout>(
                R.id.seccionCliente
            )

        val tvClienteVista =
            findViewById<TextView>(
                R.id.tvClienteVista
            )

        val layoutItemsVista =
            findViewById<LinearLayout>(
                R.id.layoutItemsVista
            )

        val tvSubtotalVista =
            findViewById<TextView>(
                R.id.tvSubtotalVista
            )

        val tvDescuentoVista =
            findViewById<TextView>(
                R.id.tvDescuentoVista
            )

        val tvTotalVista =
            findViewById<TextView>(
                R.id.tvTotalVista
            )

        val seccionCondiciones =
            findViewById<LinearLayout>(
                R.id.seccionCondiciones
            )

        val tvCondicionesVista =
            findViewById<TextView>(
                R.id.tvCondicionesVista
            )

        // A missing type counts as a quotation. Any value other than "PROFORMA" gets the quotation
        // titles below.
        val tipoDocumento = documento.optString(
            "tipoDocumento",
            "COTIZACION"
        )

        val esProforma = tipoDocumento == "PROFORMA"
        findViewById<TextView>(
            R.id.tvTituloVista
        ).text =
            if (esProforma) {
                "Resumen de proforma"
            } else {
                "Resumen de cotización"
            }

        tvTipoDocumento.text =
            if (esProforma) {
                "PROFORMA"
            } else {
                "COTIZACIÓN"
            }

        val origenCotizacionNumero = documento.optString(
            "origenCotizacionNumero"
        ).trim()

        // The origin line appears only for a pro forma whose trimmed origin number is not blank;
        // every other case hides it.
        if (esProforma && origenCotizacionNumero.isNotEmpty()) {
            tvOrigenVista.visibility = View.VISIBLE
            tvOrigenVista.text = "Basada en $origenCotizacionNumero"
        } else {
            tvOrigenVista.visibility = View.GONE
        }

        actualizarCabeceraYBoton()

        cargarDatosNegocio(

            imgLogoVista,

            tvNombreNegocioVista,

            tvDatosNegocioVista

        )

        cargarCliente(

            seccionCliente,

            tvClienteVista

        )

        cargarItems(layoutItemsVista)

        // Totals are shown as stored in the document, not recomputed from the items. Missing keys
        // display as 0.
        val subtotal =

            documento.optDouble("subtotal", 0.0)

        val descuento =

            documento.optDouble("descuento", 0.0)

        val total =

            documento.optDouble("totalFinal", 0.0)

        tvSubtotalVista.text =

            monto(subtotal)

        tvTotalVista.text =

            monto(total)

        // The discount row is shown only for a strictly positive value, with a leading minus sign.
        // Zero or negative hides it.
        if (descuento > 0) {

            findViewById<LinearLayout>(

                R.id.filaDescuentoVista

            ).visibility = View.VISIBLE

            tvDescuentoVista.text =

                "-${monto(descuento)}"

        } else {

            findViewById<LinearLayout>(

                R.id.filaDescuentoVista

            ).visibility = View.GONE

        }

        cargarCondiciones(

            seccionCondiciones,

            tvCondicionesVista

        )

    }
    /**
     * Derives the number, date, state badge and button states from the current document. It is
     * called at first render and again right after a save.
     */
    private fun actualizarCabeceraYBoton() {

        val numero =

            documento.optString("numero")

        // A missing or non-positive "fechaMillis" falls back to the current time, so a new draft
        // shows today's date. For example, 0 becomes now.
        val fecha =

            documento.optLong(

                "fechaMillis",

                0L

            ).let {

                if (it > 0L) it else System.currentTimeMillis()

            }

        val guardado =

            documento.optString("id")

                .isNotEmpty()

        val esCotizacion =
            documento.optString(
                "tipoDocumento",
                "COTIZACION"
            ) == "COTIZACION"

        tvNumeroDocumento.text =

            if (numero.isNotEmpty()) {

                "N.º $numero"

            } else {

                "Número: se asignará al guardar"

            }

        // A new SimpleDateFormat is created on each call, using the device's default locale.
        tvFechaDocumento.text =

            "Fecha: " +

                    SimpleDateFormat(

                        "dd/MM/yyyy",

                        Locale.getDefault()

                    ).format(

                        Date(fecha)

                    )

        // When saved, the save button is disabled and dimmed to 0.65 alpha. The draft branch below
        // restores it to enabled and full opacity.
        if (guardado) {

            tvEstadoDocumento.text = "GUARDADO"

            tvEstadoDocumento.setTextColor(

                Color.parseColor(

                    "#166534"

                )

            )

            tvEstadoDocumento.setBackgroundResource(

                R.drawable.bg_badge_guardado

            )

            btnGuardarDocumento.text =

                "DOCUMENTO GUARDADO"

            btnGuardarDocumento.isEnabled =

                false

            btnGuardarDocumento.alpha =

                0.65f

        } else {

            tvEstadoDocumento.text = "BORRADOR"

            tvEstadoDocumento.setTextColor(

                Color.parseColor(

                    "#9A3412"

                )

            )

            tvEstadoDocumento.setBackgroundResource(

                R.drawable.bg_badge_borrador

            )

            btnGuardarDocumento.text =

                "Guardar documento"

            btnGuardarDocumento.isEnabled =

                true

            btnGuardarDocumento.alpha =

                1f

        }

        // Solo una cotización ya guardada puede convertirse en proforma
        val puedeConvertir =
            guardado && esCotizacion

        // The convert button and its help text are always shown or hidden together.
        btnConvertirProforma.visibility =
            if (puedeConvertir) {

                View.VISIBLE

            } else {

                View.GONE

            }

        tvConvertirAyuda.visibility =
            if (puedeConvertir) {

                View.VISIBLE

            } else {

                View.GONE

            }

    }

    /**
     * Builds the business header from the document's own "negocio" object. If the document has
     * none, it uses the snapshot returned by DocumentoStore.crearSnapshotNegocio.
     */
    private fun cargarDatosNegocio(

        imgLogoVista: ImageView,

        tvNombreNegocioVista: TextView,

        tvDatosNegocioVista: TextView

    ) {

        val negocio =

            documento.optJSONObject("negocio")

                ?: DocumentoStore.crearSnapshotNegocio(

                    this

                )

        val nombreNegocio =

            negocio.optString("nombre")

                .trim()

        val razonSocial =

            negocio.optString("razonSocial")

                .trim()

        // The default label applies both when the key is missing and when the stored label trims
        // to blank.
        val etiquetaIdentificacion =

            negocio.optString(

                "tipoIdentificacion",

                "Documento / ID"

            ).trim().ifBlank {

                "Documento / ID"

            }

        val identificacion =

            negocio.optString("identificacion")

                .trim()

        val whatsAppNegocio =

            negocio.optString("whatsapp")

                .trim()

        val telefonoNegocio =

            negocio.optString("telefono")

                .trim()

        val correoNegocio =

            negocio.optString("correo")

                .trim()

        val direccionNegocio =

            negocio.optString("direccion")

                .trim()

        val ciudadNegocio =

            negocio.optString("ciudad")

                .trim()

        val paisNegocio =

            negocio.optString("pais")

                .trim()

        val logoNegocioUri =

            negocio.optString("logoUri")

                .trim()

        // A blank name shows a placeholder instead of an empty header.
        tvNombreNegocioVista.text =

            nombreNegocio.ifEmpty {

                "Mi negocio o actividad"

            }

        // Lines keep this fixed order, and blank fields are skipped without leaving empty lines.
        val datos = mutableListOf<String>()

        if (razonSocial.isNotEmpty()) {

            datos += razonSocial

        }

        if (identificacion.isNotEmpty()) {

            datos += "$etiquetaIdentificacion: $identificacion"

        }

        if (whatsAppNegocio.isNotEmpty()) {

            datos += "WhatsApp: $whatsAppNegocio"

        }

        if (telefonoNegocio.isNotEmpty()) {

            datos += "Teléfono: $telefonoNegocio"

        }

        if (correoNegocio.isNotEmpty()) {

            datos += correoNegocio

        }

        if (direccionNegocio.isNotEmpty()) {

            datos += direccionNegocio

        }

        // City and country are joined with ", " only when both are present. If only one is filled,
        // it appears alone, and if neither is, no location line is added.
        val ubicacion =

            listOf(

                ciudadNegocio,

                paisNegocio

            ).filter {

                it.isNotEmpty()

            }.joinToString(", ")

        if (ubicacion.isNotEmpty()) {

            datos += ubicacion

        }

        // The details view is hidden when no line was collected, so no empty gap is shown.
        if (datos.isEmpty()) {

            tvDatosNegocioVista.visibility =
                View.GONE

        } else {

            tvDatosNegocioVista.visibility =
                View.VISIBLE

            tvDatosNegocioVista.text =
                datos.joinToString("\n")

        }

        // Any exception while loading the logo hides the image instead of ending the screen.
        if (logoNegocioUri.isNotEmpty()) {

            try {

                imgLogoVista.setImageURI(

                    Uri.parse(

                        logoNegocioUri

                    )

                )

                imgLogoVista.visibility =
                    View.VISIBLE

            } catch (error: Exception) {

                imgLogoVista.visibility =
                    View.GONE

            }

        } else {

            imgLogoVista.visibility =
                View.GONE

        }

    }

    /**
     * A missing "cliente" object is treated as empty, which hides the whole client section.
     */
    private fun cargarCliente(

        seccionCliente: LinearLayout,

        tvClienteVista: TextView

    ) {

        val cliente =

            documento.optJSONObject("cliente")

                ?: JSONObject()

        val nombre =

            cliente.optString(
                "nombre"
            )

                .trim()

        // Same fallback rule as the business label: a missing or blank value becomes "Documento /
        // ID".
        val tipoIdentificacion =

            cliente.optString(

                "tipoIdentificacion",

                "Documento / ID"

            ).trim().ifBlank {

                "Documento / ID"

            }

        val identificacion =

            cliente.optString("identificacion")
                .trim()

        val telefono =

            cliente.optString("telefono")
                .trim()

        val direccion =

            cliente.optString("direccion")
                .trim()

        val lineas =
            mutableListOf<String>()

        if (nombre.isNotEmpty()) {

            lineas += nombre

        }

        if (identificacion.isNotEmpty()) {

            lineas += "$tipoIdentificacion: $identificacion"

        }

        if (telefono.isNotEmpty()) {

            lineas += "Teléfono / WhatsApp: $telefono"

        }

        if (direccion.isNotEmpty()) {

            lineas += "Dirección: $direccion"

        }

        // The section is hidden when no client field has text.
        if (lineas.isEmpty()) {

            seccionCliente.visibility =
                View.GONE

        } else {

            seccionCliente.visibility =
                View.VISIBLE

            tvClienteVista.text =
                lineas.joinToString("\n")

        }

    }

    /**
     * Adds one five-cell row per item. Amounts come from each item's stored fields, so the line
     * total is not recalculated from quantity and unit price.
     */
    private fun cargarItems(

        layoutItemsVista: LinearLayout

    ) {

        // Clears old rows first so that calling this again does not duplicate the list.
        layoutItemsVista.removeAllViews()

        val itemsJson =
            documento.optJSONArray("items")
                ?: JSONArray()

        for (i in 0 until itemsJson.length()) {

            val item =
                itemsJson.getJSONObject(i)

            val fila =
                LinearLayout(this).apply {

                    orientation =
                        LinearLayout.HORIZONTAL

                    minimumHeight =
                        dp(44)

                }

            val cantidadTexto =
                formatearCantidad(
                    item.optDouble(
                        "cantidad",
                        0.0
                    )
                )

            val unidadTexto =
                item.optString("unidad")

            val descripcionTexto =
                item.optString(
                    "descripcion"
                )

            val precioTexto =
                monto(
                    item.optDouble(
                        "precioUnitario",
                        0.0
                    )
                )

            val totalTexto =
                monto(
                    item.optDouble(
                        "total",
                        0.0
                    )
                )

            // The cell weights add up to 6.9. Because every cell has zero width, each one takes
            // weight/6.9 of the row, so the description gets 2.7/6.9 ≈ 39% and the quantity
            // 0.8/6.9 ≈ 12%.
            fila.addView(
                celdaVista(
                    texto = cantidadTexto,
                    peso = 0.8f,
                    negrita = true,
                    alineacion =
                        AlineacionCelda.CENTER
                )
            )

            fila.addView(
                celdaVista(
                    texto = unidadTexto,
                    peso = 1.0f,
                    alineacion =
                        AlineacionCelda.CENTER
                )
            )

            fila.addView(
                celdaVista(
                    texto = descripcionTexto,
                    peso =
                        2.7f,
                    alineacion =
                        AlineacionCelda.LEFT
                )
            )

            fila.addView(
                celdaVista(
                    texto = precioTexto,
                    peso =
                        1.2f,
                    alineacion =
                        AlineacionCelda.RIGHT
                )
            )

            fila.addView(
                celdaVista(
                    texto = totalTexto,
                    peso = 1.2f,
                    negrita = true,
                    alineacion =
                        AlineacionCelda.RIGHT
                )
            )

            layoutItemsVista.addView(fila)

        }

    }

    /**
     * Creates one table cell whose width comes only from its weight. MATCH_PARENT height stretches
     * every cell in a row to the tallest one, which is at least 44dp.
     */
    private fun celdaVista(

        texto: String,

        peso: Float,

        negrita: Boolean = false,

        alineacion: AlineacionCelda

    ): TextView =
        TextView(this).apply {

            this.text = texto

            textSize = 10f

            setTextColor(
                Color.parseColor(
                    "#111827"
                )
            )

            setPadding(

                dp(5),

                dp(7),

                dp(5),

                dp(7)

            )

            if (negrita) {
                setTypeface(
                    null,
                    Typeface.BOLD
                )
            }

            // Left and right cells stay vertically centered, while the centered option centers on
            // both axes.
            gravity =
                when (alineacion) {

                    AlineacionCelda.LEFT ->
                        Gravity.START or
                                Gravity.CENTER_VERTICAL

                    AlineacionCelda.CENTER ->
                        Gravity.CENTER

                    AlineacionCelda.RIGHT ->
                        Gravity.END or
                                Gravity.CENTER_VERTICAL

                }

            // Each cell gets its own new border drawable from bordeCelda, so cells share no
            // drawable state.
            background =
                bordeCelda()

            layoutParams =
                LinearLayout.LayoutParams(

                    0,

                    LinearLayout.LayoutParams.MATCH_PARENT,

                    peso

                )

        }

    /**
     * A white fill with a 1dp light stroke acts as the grid line around each cell.
     */
    private fun bordeCelda(): GradientDrawable =
        GradientDrawable().apply {

            setColor(
                Color.WHITE
            )

            setStroke(
                dp(1),
                Color.parseColor(
                    "#E5E7EB"
                )
            )

        }

    /**
     * Collects the payment, delivery, validity and notes lines in that fixed order, skipping blank
     * fields. The section is hidden when all of them are empty.
     */
    private fun cargarCondiciones(

        seccionCondiciones: LinearLayout,

        tvCondicionesVista: TextView

    ) {

        val formaPago =

            documento.optString("formaPago")

                .trim()

        val tiempoEntrega =

            documento.optString("tiempoEntrega")

                .trim()

        val vigencia =

            documento.optString("vigencia")

                .trim()

        val observaciones =

            documento.optString("observaciones")

                .trim()

        val lineas = mutableListOf<String>()

        if (formaPago.isNotEmpty()) {

            lineas +=
                "Forma de pago: $formaPago"

        }

        if (tiempoEntrega.isNotEmpty()) {

            lineas +=
                "Tiempo de entrega: $tiempoEntrega"

        }

        if (vigencia.isNotEmpty()) {

            lineas +=
                "Vigencia: $vigencia"

        }

        if (observaciones.isNotEmpty()) {

            lineas +=
                "Observaciones: $observaciones"

        }

        if (lineas.isEmpty()) {

            seccionCondiciones.visibility =
                View.GONE

        } else {

            seccionCondiciones.visibility =
                View.VISIBLE

            tvCondicionesVista.text =
                lineas.joinToString("\n")

        }

    }

    /**
     * Always prints two decimals with digit grouping, using the separators of the es-BO locale
     * rather than the device locale. DecimalFormat rounds half-even by default.
     */
    private fun dinero(
        valor: Double
    ): String {

        val simbolos =
            DecimalFormatSymbols(
                Locale("es", "BO")
            )

        return DecimalFormat(
            "#,##0.00",
            simbolos
        ).format(valor)

    }

    /**
     * The currency code is prefixed with one space when present. With no currency, only the
     * formatted number is shown.
     */
    private fun monto(
        valor: Double
    ): String {

        val moneda =

            documento.optString("moneda")

                .trim()

        return if (moneda.isEmpty()) {

            dinero(valor)

        } else {

            "$moneda ${dinero(valor)}"

        }

    }

    // Cantidades enteras sin decimales; el resto con hasta dos decimales sin ceros finales
    private fun formatearCantidad(
        valor: Double
    ): String {

        // Whole numbers, including negative ones, have a zero remainder. They print without a
        // decimal point, for example 3.0 becomes "3".
        if ((valor % 1.0) == 0.0) {

            return valor.toInt().toString()

        }

        // Locale.US guarantees a "." decimal point, which the trimming below depends on. For
        // example, 3.456 formats as "3.46".
        var texto =
            String.format(
                Locale.US,
                "%.2f",
                valor
            )

        // Trailing zeros are removed only while they follow the point. For example, "2.50" becomes
        // "2.5", and "0.00", from 0.004, shrinks to "0." and then to "0" on the next step.
        while (texto.endsWith("0")) {

            texto = texto.dropLast(1)

        }

        if (texto.endsWith(".")) {

            texto = texto.dropLast(1)

        }

        return texto

    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. At density 2.75,
     * dp(5) is 13.75, which becomes 13.
     */
    private fun dp(valor: Int): Int =
        (
                valor *
                        resources.displayMetrics.density
                ).toInt()

    /**
     * Chooses the gravity that celdaVista gives each cell's text.
     */
    private enum class AlineacionCelda {

        LEFT,

        CENTER,

        RIGHT

    }

}
