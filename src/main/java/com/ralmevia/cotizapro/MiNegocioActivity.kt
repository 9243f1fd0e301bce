/*
 * Shows and edits the business profile that is kept in the "cotizapro_negocio" shared preferences,
 * along with the license status, device code and JSON backup and restore. onCreate wires the
 * license and backup buttons, binds the views, builds the two spinners and then loads the saved
 * values, in that order. Each spinner pairs a fixed list of Opcion entries with an EditText for a
 * custom value. valorSeleccionado and seleccionarValor convert between a spinner position and the
 * stored string in both directions. The logo URI is written to the preferences as soon as it is
 * picked, and again with the other fields on save.
 */
package com.ralmevia.cotizapro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MiNegocioActivity : AppCompatActivity() {

    /**
     * Spinner entry where nombre is the label shown and valor is the value saved. A blank valor
     * marks the custom entry, which the code expects to be the last one in each list because it is
     * found through lastIndex.
     */
    private data class Opcion(val nombre: String, val valor: String)

    private lateinit var etNombreNegocio: EditText
    private lateinit var etRazonSocial: EditText
    private lateinit var spinnerTipoIdNegocio: Spinner
    private lateinit var etTipoIdNegocioPersonalizado: EditText
    private lateinit var etIdentificacion: EditText
    private lateinit var etWhatsApp: EditText
    private lateinit var etTelefono: EditText
    private lateinit var etCorreo: EditText
    private lateinit var etDireccion: EditText
    private lateinit var etCiudad: EditText
    private lateinit var etPais: EditText
    private lateinit var spinnerColorDocumento: Spinner
    private lateinit var etColorDocumentoPersonalizado: EditText
    private lateinit var tvVistaColorDocumento: TextView

    private lateinit var imgLogoNegocio: ImageView
    private lateinit var btnSeleccionarLogo: Button
    private lateinit var btnGuardarNegocio: Button

    private var logoUri: Uri? = null

    /**
     * Document-type choices. The saved value can differ from the label: "NIT / Tax ID" saves
     * "NIT".
     */
    private val tiposId = listOf(
        Opcion("Documento / ID", "Documento / ID"),
        Opcion("CI", "CI"),
        Opcion("DNI", "DNI"),
        Opcion("Pasaporte", "Pasaporte"),
        Opcion("NIT / Tax ID", "NIT"),
        Opcion("RUC", "RUC"),
        Opcion("RFC", "RFC"),
        Opcion("CUIT", "CUIT"),
        Opcion("CNPJ", "CNPJ"),
        Opcion("EIN", "EIN"),
        Opcion("VAT", "VAT"),
        Opcion("Otra / personalizada", "")
    )

    /**
     * Color presets as hex strings, with the custom entry kept last.
     */
    private val colores = listOf(

        Opcion("Azul profesional", "#1565C0"),
        Opcion("Azul ejecutivo", "#0F4C81"),
        Opcion("Verde empresarial", "#047857"),
        Opcion("Morado elegante", "#6D28D9"),
        Opcion("Rojo comercial", "#B91C1C"),
        Opcion("Naranja moderno", "#C2410C"),
        Opcion("Grafito ejecutivo", "#374151"),
        Opcion("Otro / personalizado", "")
    )

    /**
     * Lets the user pick an image and asks for a persistable read grant so the saved URI can be
     * opened on later launches. Providers that refuse the grant throw, and that is ignored, so the
     * URI is still used and saved.
     */
    private val seleccionarLogo =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                try {
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (_: Exception) {
                }
                logoUri = uri
                imgLogoNegocio.setImageURI(uri)
                // Saved right away so the logo survives even if the user never taps save.
                getSharedPreferences("cotizapro_negocio", Context.MODE_PRIVATE)
                    .edit().putString("logoUri", uri.toString()).apply()
                Toast.makeText(this, "Logo seleccionado", Toast.LENGTH_SHORT).show()
            }
        }

    /**
     * RespaldoLocal.crear writes the backup to the document the user created. Any exception is
     * shown to the user with its message.
     */
    private val crearRespaldo = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) {
            try {
                RespaldoLocal.crear(this, uri)
                Toast.makeText(this, "Copia de seguridad guardada", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(this, "No se pudo guardar: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private val elegirRespaldo = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // Restoring overwrites current data, so it runs only after the user confirms in this
            // dialog.
            AlertDialog.Builder(this)
                .setTitle("Restaurar copia de seguridad")
                .setMessage("Se reemplazarán las cotizaciones, proformas y datos actuales. ¿Deseas continuar?")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Restaurar") { _, _ ->
                    try {
                        RespaldoLocal.restaurar(this, uri)
                        Toast.makeText(this, "Copia restaurada correctamente", Toast.LENGTH_LONG).show()
                        // Starting the screen anew runs onCreate again, so the fields, logo and
                        // license status are read again after the restore (recreate() would put the
                        // fields' old text back over them).
                        finish()
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this, "No se pudo restaurar: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
                .show()
        }
    }

    /**
     * Setup order matters: the views must be bound and the spinner adapters set before cargarDatos
     * calls setSelection and actualizarVistaColor on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mi_negocio)

        val tvEstado = findViewById<TextView>(R.id.tvEstadoLicencia)
        val codigo = LicenciaCotiza.codigo(this)
        findViewById<TextView>(R.id.tvCodigoLicencia).text = "Código de dispositivo: $codigo"
        // Status text comes from a Pro check first, then a used count measured against a trial
        // limit of 5. For example, 3 used shows "3 de 5" and 5 or more shows the exhausted
        // message.
        fun actualizarEstado() {
            tvEstado.text = if (LicenciaCotiza.pro(this)) "✓ Cotiza Pro activada de por vida"
            else if (LicenciaCotiza.usados(this) >= 5) "Prueba gratuita agotada · Activa Pro por Bs 79"
            else "Prueba gratuita: ${LicenciaCotiza.usados(this)} de 5 documentos"
        }
        actualizarEstado()
        findViewById<Button>(R.id.btnCopiarCodigoLicencia).setOnClickListener {
            val clip = ClipData.newPlainText("Código Cotiza Pro", codigo)
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
            Toast.makeText(this, "Código copiado", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnActivarLicencia).setOnClickListener {
            // The dialog field takes the pasted license text. The status is only changed if
            // LicenciaCotiza.activar returns true.
            val input = EditText(this).apply { hint = "Pega tu licencia CP1"; minLines = 3 }
            AlertDialog.Builder(this)
                .setTitle("Activar Cotiza Pro • Bs 79 lanzamiento")
                .setMessage("Envía el código de tu dispositivo al vendedor para comprar la licencia permanente.")
                .setView(input)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Activar") { _, _ ->
                    if (LicenciaCotiza.activar(this, input.text.toString())) {
                        tvEstado.text = "✓ Cotiza Pro activada de por vida"; Toast.makeText(this, "Licencia Pro activada", Toast.LENGTH_LONG).show()
                    } else Toast.makeText(this, "Licencia inválida o de otro dispositivo", Toast.LENGTH_LONG).show()
                }
                .show()
        }

        findViewById<Button>(R.id.btnCrearRespaldo).setOnClickListener {
            // The timestamp makes each suggested backup file name unique to the minute, so the
            // pattern is yyyyMMdd_HHmm.
            val fecha = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
            crearRespaldo.launch("CotizaPro_respaldo_$fecha.json")
        }
        findViewById<Button>(R.id.btnRestaurarRespaldo).setOnClickListener {
            // Several MIME types are accepted because a file saved as JSON may be reported under a
            // different type when it is reopened.
            elegirRespaldo.launch(arrayOf("application/json", "application/octet-stream", "text/plain"))
        }

        etNombreNegocio = findViewById(R.id.etNombreNegocio)
        etRazonSocial = findViewById(R.id.etRazonSocial)
        spinnerTipoIdNegocio = findViewById(R.id.spinnerTipoIdNegocio)
        etTipoIdNegocioPersonalizado = findViewById(R.id.etTipoIdNegocioPersonalizado)
        etIdentificacion = findViewById(R.id.etIdentificacion)
        etWhatsApp = findViewById(R.id.etWhatsApp)
        etTelefono = findViewById(R.id.etTelefono)
        etCorreo = findViewById(R.id.etCorreo)
        etDireccion = findViewById(R.id.etDireccion)
        etCiudad = findViewById(R.id.etCiudad)
        etPais = findViewById(R.id.etPais)
        spinnerColorDocumento = findViewById(R.id.spinnerColorDocumento)
        etColorDocumentoPersonalizado = findViewById(R.id.etColorDocumentoPersonalizado)
        tvVistaColorDocumento = findViewById(R.id.tvVistaColorDocumento)

        imgLogoNegocio = findViewById(R.id.imgLogoNegocio)
        btnSeleccionarLogo = findViewById(R.id.btnSeleccionarLogo)
        btnGuardarNegocio = findViewById(R.id.btnGuardarNegocio)

        configurarSelectores()
        cargarDatos()

        btnSeleccionarLogo.setOnClickListener {
            seleccionarLogo.launch(arrayOf("image/*"))
        }

        btnGuardarNegocio.setOnClickListener {
            guardarDatos()
        }
    }

    private fun configurarSelectores() {
        // The custom-text field is shown only while the last, custom entry is selected.
        configurarSpinner(spinnerTipoIdNegocio, tiposId) { pos ->
            etTipoIdNegocioPersonalizado.visibility =
                if (pos == tiposId.lastIndex) View.VISIBLE else View.GONE
        }

        configurarSpinnerColor { pos ->
            etColorDocumentoPersonalizado.visibility =
                if (pos == colores.lastIndex) View.VISIBLE else View.GONE
            // The color preview is refreshed on every selection so the swatch and text color
            // follow the spinner.
            actualizarVistaColor(pos)
        }
    }

    /**
     * Draws the preview swatch for the color option at position. An out-of-range position, such as
     * -1 when nothing is selected, falls back to the first preset.
     */
    private fun actualizarVistaColor(position: Int) {
        val opcion = colores.getOrElse(position) { colores.first() }

        val colorHex = if (opcion.valor.isNotBlank()) {
            opcion.valor
        } else {
            // For the custom entry the hex comes from the text field. A leading # is added below
            // if it is missing, and anything that fails to parse falls back to a fixed color.
            etColorDocumentoPersonalizado.text.toString().trim()
        }

        val colorFinal = try {
            Color.parseColor(if (colorHex.startsWith("#")) colorHex else "#$colorHex")
        } catch (_: Exception) {
            Color.parseColor("#64748B")
        }

        val density = resources.displayMetrics.density
        tvVistaColorDocumento.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // 14 is in dp, so it is multiplied by the screen density to get pixels.
            cornerRadius = 14f * density
            setColor(colorFinal)
        }

        // Perceived brightness decides between dark and white text
        val luminancia = (0.299 * Color.red(colorFinal)) +
                (0.587 * Color.green(colorFinal)) +
                (0.114 * Color.blue(colorFinal))

        // Worked number: #1565C0 gives 0.299·21 + 0.587·101 + 0.114·192 ≈ 87.5, which is not above
        // 175, so the text is white. Pure white gives 255, so the text is dark.
        tvVistaColorDocumento.setTextColor(
            if (luminancia > 175) Color.parseColor("#0F172A") else Color.WHITE
        )
        tvVistaColorDocumento.text =
            "Color seleccionado: ${opcion.nombre}"
    }

    /**
     * Builds the color spinner. Each row starts with a bullet tinted in that option's color.
     */
    private fun configurarSpinnerColor(onSelected: (Int) -> Unit) {
        val items = colores.map { it.nombre }

        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            items
        ) {
            // The checkmark and highlight read spinnerColorDocumento's current selection, so this
            // adapter only works with that spinner.
            private fun textoConColor(position: Int, dropdown: Boolean): SpannableString {
                val opcion = colores[position]
                val check = if (dropdown && position == spinnerColorDocumento.selectedItemPosition) {
                    "   ✓"
                } else {
                    ""
                }

                val texto = "●   ${opcion.nombre}$check"

                return SpannableString(texto).apply {
                    val color = if (opcion.valor.isNotBlank()) {
                        try {
                            Color.parseColor(opcion.valor)
                        } catch (_: Exception) {
                            Color.parseColor("#64748B")
                        }
                    } else {
                        Color.parseColor("#64748B")
                    }

                    // The span covers index 0 to 1, which is only the leading bullet, so the label
                    // keeps the normal text color.
                    setSpan(
                        ForegroundColorSpan(color),
                        0,
                        1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getView(position, convertView, parent)
                (view as? TextView)?.apply {
                    text = textoConColor(position, false)
                    setTextColor(Color.parseColor("#0F172A"))
                    textSize = 15f
                    // Padding here is in raw pixels, not dp.
                    setPadding(12, 0, 12, 0)
                }
                return view
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent)
                (view as? TextView)?.apply {
                    text = textoConColor(position, true)
                    setTextColor(Color.parseColor("#0F172A"))
                    textSize = 15f
                    setPadding(26, 22, 26, 22)

                    // The selected row in the open list gets a tinted background, and every other
                    // row gets white, so recycled views do not keep an old highlight.
                    setBackgroundColor(
                        if (position == spinnerColorDocumento.selectedItemPosition) {
                            Color.parseColor("#EFF6FF")
                        } else {
                            Color.WHITE
                        }
                    )
                }
                return view
            }
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerColorDocumento.adapter = adapter
        spinnerColorDocumento.setPopupBackgroundDrawable(ColorDrawable(Color.WHITE))

        spinnerColorDocumento.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    onSelected(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    /**
     * General spinner setup used for the document-type list. It applies styling and forwards
     * selections to onSelected, and unlike the color spinner it draws no bullets.
     */
    private fun configurarSpinner(
        spinner: Spinner,
        opciones: List<Opcion>,
        onSelected: (Int) -> Unit
    ) {
        val adapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            opciones.map { it.nombre }
        ) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                return super.getView(position, convertView, parent).apply {
                    (this as? TextView)?.apply {
                        setTextColor(Color.parseColor("#0F172A"))
                        textSize = 14f
                        setPadding(12, 0, 12, 0)
                    }
                }
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                return super.getDropDownView(position, convertView, parent).apply {
                    (this as? TextView)?.apply {
                        setTextColor(Color.parseColor("#0F172A"))
                        setBackgroundColor(Color.WHITE)
                        textSize = 15f
                        setPadding(24, 18, 24, 18)
                    }
                }
            }
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        spinner.setPopupBackgroundDrawable(ColorDrawable(Color.WHITE))

        spinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    onSelected(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
    }

    /**
     * Turns the spinner state into the string to save. The custom entry returns its trimmed text,
     * or fallback if that text is blank. Any other position returns that option's valor, for
     * example "NIT" for "NIT / Tax ID".
     */
    private fun valorSeleccionado(
        spinner: Spinner,
        opciones: List<Opcion>,
        personalizado: EditText,
        fallback: String
    ): String {
        val pos = spinner.selectedItemPosition

        if (pos == opciones.lastIndex) {
            return personalizado.text.toString().trim().ifBlank { fallback }
        }

        // getOrElse covers a position of -1 by using the first option.
        return opciones.getOrElse(pos) { opciones.first() }.valor
    }

    /**
     * Does the reverse of valorSeleccionado when loading. A stored "nit" matches the NIT entry
     * because the comparison ignores case. A stored "#ABCDEF" matches no preset, so the custom
     * entry is selected and the field is filled with it.
     */
    private fun seleccionarValor(
        spinner: Spinner,
        opciones: List<Opcion>,
        personalizado: EditText,
        valor: String
    ) {
        val index = opciones.indexOfFirst {
            // Without the isNotEmpty check, an empty stored value would match the blank custom
            // entry.
            it.valor.equals(valor, ignoreCase = true) && it.valor.isNotEmpty()
        }

        if (index >= 0) {
            spinner.setSelection(index)
            personalizado.setText("")
            personalizado.visibility = View.GONE
        } else if (valor.isNotBlank()) {
            spinner.setSelection(opciones.lastIndex)
            personalizado.setText(valor)
            personalizado.visibility = View.VISIBLE
        } else {
            // A blank stored value selects the first option.
            spinner.setSelection(0)
        }
    }

    /**
     * Returns a hex string that Color.parseColor accepts. A custom "0F4C81" becomes "#0F4C81", and
     * text that cannot be parsed is saved as "#1565C0".
     */
    private fun colorDocumentoActual(): String {
        val color = valorSeleccionado(
            spinnerColorDocumento,
            colores,
            etColorDocumentoPersonalizado,
            "#1565C0"
        )
        val hex = if (color.startsWith("#")) color else "#$color"
        return try {
            Color.parseColor(hex)
            hex
        } catch (_: Exception) {
            "#1565C0"
        }
    }

    /**
     * A business name is required. Without one, the field shows an error and nothing is written.
     */
    private fun guardarDatos() {
        val nombre = etNombreNegocio.text.toString().trim()

        if (nombre.isEmpty()) {
            etNombreNegocio.error = "Ingresa un nombre"
            etNombreNegocio.requestFocus()
            return
        }

        // apply() writes in the background. The keys must match the ones cargarDatos reads.
        getSharedPreferences("cotizapro_negocio", MODE_PRIVATE)
            .edit()
            .putString("nombre", nombre)
            .putString("razonSocial", etRazonSocial.text.toString().trim())
            .putString(
                "tipoIdentificacion",
                valorSeleccionado(
                    spinnerTipoIdNegocio,
                    tiposId,
                    etTipoIdNegocioPersonalizado,
                    "Documento / ID"
                )
            )
            .putString("identificacion", etIdentificacion.text.toString().trim())
            .putString("whatsapp", etWhatsApp.text.toString().trim())
            .putString("telefono", etTelefono.text.toString().trim())
            .putString("correo", etCorreo.text.toString().trim())
            .putString("direccion", etDireccion.text.toString().trim())
            .putString("ciudad", etCiudad.text.toString().trim())
            .putString("pais", etPais.text.toString().trim())
            .putString("logoUri", logoUri?.toString() ?: "")
            .putString("colorDocumento", colorDocumentoActual())
            .apply()

        Toast.makeText(this, "Datos guardados correctamente", Toast.LENGTH_SHORT).show()
    }

    /**
     * Fills the form from the preferences. The defaults apply on first launch, and the null checks
     * cover getString's nullable return.
     */
    private fun cargarDatos() {
        val prefs = getSharedPreferences("cotizapro_negocio", MODE_PRIVATE)

        etNombreNegocio.setText(prefs.getString("nombre", ""))
        etRazonSocial.setText(prefs.getString("razonSocial", ""))

        seleccionarValor(
            spinnerTipoIdNegocio,
            tiposId,
            etTipoIdNegocioPersonalizado,
            prefs.getString("tipoIdentificacion", "Documento / ID") ?: "Documento / ID"
        )

        etIdentificacion.setText(prefs.getString("identificacion", ""))
        etWhatsApp.setText(prefs.getString("whatsapp", ""))
        etTelefono.setText(prefs.getString("telefono", ""))
        etCorreo.setText(prefs.getString("correo", ""))
        etDireccion.setText(prefs.getString("direccion", ""))
        etCiudad.setText(prefs.getString("ciudad", ""))
        etPais.setText(prefs.getString("pais", ""))

        seleccionarValor(
            spinnerColorDocumento,
            colores,
            etColorDocumentoPersonalizado,
            prefs.getString("colorDocumento", "#1565C0") ?: "#1565C0"
        )
        // Called directly so the preview is drawn from the loaded value without waiting for a
        // selection callback.
        actualizarVistaColor(spinnerColorDocumento.selectedItemPosition)

        val uriGuardada = prefs.getString("logoUri", "")

        if (!uriGuardada.isNullOrEmpty()) {
            // An unreadable stored URI leaves logoUri null, so the next save stores it as empty.
            try {
                logoUri = Uri.parse(uriGuardada)
                imgLogoNegocio.setImageURI(logoUri)
            } catch (_: Exception) {
                logoUri = null
            }
        }
    }
}
