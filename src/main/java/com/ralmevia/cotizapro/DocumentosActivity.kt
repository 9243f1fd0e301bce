/*
 * Lists the saved documents with a type filter, and builds the row view that both this list and
 * the home screen use. The three filter buttons set tipo and redraw the list. onResume redraws
 * with the same tipo, so coming back from a document's preview keeps the chosen filter and shows
 * any change in the store. Each row passes only the document's id to VistaPreviaDocumentoActivity.
 */
package com.ralmevia.cotizapro

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralmevia.cotizapro.databinding.ActivityDocumentosBinding
import org.json.JSONObject
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every saved document, newest first, filtered by type ("COTIZACION", "PROFORMA", or all when tipo is null).
 */
class DocumentosActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDocumentosBinding

    /**
     * The current filter, compared against each document's tipoDocumento; null means no filtering.
     */
    private var tipo: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDocumentosBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnTodos.setOnClickListener { filtrar(null) }
        binding.btnCotizaciones.setOnClickListener { filtrar("COTIZACION") }
        binding.btnProformas.setOnClickListener { filtrar("PROFORMA") }
    }

    override fun onResume() {
        super.onResume()
        mostrarDocumentos()
    }

    private fun filtrar(tipoDocumento: String?) {
        tipo = tipoDocumento
        mostrarDocumentos()
    }

    private fun mostrarDocumentos() {
        // listar already gives newest first, so the filter keeps that order. A document without
        // tipoDocumento reads as "", so it matches only when tipo is null.
        val documentos = DocumentoStore.listar(this).filter { tipo == null || it.optString("tipoDocumento") == tipo }
        // Clearing first stops repeated onResume calls from adding a second copy of every row.
        binding.layoutDocumentos.removeAllViews()
        documentos.forEach { binding.layoutDocumentos.addView(filaDocumento(it)) }
        // The empty message also shows when documents exist but none is of the chosen type.
        binding.tvSinDocumentos.visibility = if (documentos.isEmpty()) View.VISIBLE else View.GONE
    }
}

/**
 * One saved document as a row of the home screen and of the documents list: number, type, client, total with
 * its currency and date. A tap opens it in VistaPreviaDocumentoActivity by its id.
 */
fun Activity.filaDocumento(documento: JSONObject): View = TextView(this).apply {
    val moneda = documento.optString("moneda").trim()
    // Bolivian Spanish symbols put a comma before the decimals, so a totalFinal of 100.0 becomes
    // "100,00". A missing totalFinal prints as "0,00".
    val total = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale("es", "BO")))
        .format(documento.optDouble("totalFinal", 0.0))
    // Any type other than PROFORMA, including a missing one, is labelled as a quotation, matching
    // the COT numbering DocumentoStore gives such documents.
    val tipoTexto = if (documento.optString("tipoDocumento") == "PROFORMA") "Proforma" else "Cotización"
    val cliente = documento.optJSONObject("cliente")?.optString("nombre")?.trim().orEmpty()
    val fecha = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(documento.optLong("fechaMillis")))

    // The first line starts with the number followed by " ·", which DocumentosActivityTest splits
    // on to read rows back. The currency prefix is dropped when moneda is blank, so such a row
    // shows just "100,00".
    text = "${documento.optString("numero")} · $tipoTexto\n" +
        "${cliente.ifEmpty { "Cliente no especificado" }}\n" +
        "${if (moneda.isEmpty()) total else "$moneda $total"} · $fecha"
    setTextColor(Color.parseColor("#0F172A"))
    textSize = 14f
    // 12dp in pixels serves as both the padding and the corner radius, and half of it is the gap
    // below each row.
    val espacio = (12 * resources.displayMetrics.density).toInt()
    setPadding(espacio, espacio, espacio, espacio)
    background = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = espacio.toFloat()
    }
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = espacio / 2 }
    // Only the id travels in the Intent; a document without one sends an empty string.
    setOnClickListener {
        startActivity(
            Intent(this@filaDocumento, VistaPreviaDocumentoActivity::class.java)
                .putExtra("documentoId", documento.optString("id"))
        )
    }
}
