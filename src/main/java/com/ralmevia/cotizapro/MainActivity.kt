/*
 * Fills the home screen from two sources: the business profile snapshot built by DocumentoStore,
 * and the three newest saved documents drawn with the shared filaDocumento row. Cards and buttons
 * only start other activities. The two new-document cards differ only in the tipoDocumento extra
 * passed to NuevaCotizacionActivity.
 */
package com.ralmevia.cotizapro

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ralmevia.cotizapro.databinding.ActivityMainBinding

/**
 * Home screen: the business, the ways into each part of the app and the latest saved documents. Everything
 * shown is read again in onResume, so coming back from another screen shows what changed there.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.cardNuevaCotizacion.setOnClickListener { abrirNuevoDocumento("COTIZACION") }
        binding.cardNuevaProforma.setOnClickListener { abrirNuevoDocumento("PROFORMA") }
        binding.cardDocumentos.setOnClickListener { startActivity(Intent(this, DocumentosActivity::class.java)) }
        binding.btnVerTodos.setOnClickListener { startActivity(Intent(this, DocumentosActivity::class.java)) }
        binding.cardMiNegocio.setOnClickListener { startActivity(Intent(this, MiNegocioActivity::class.java)) }
        binding.cardNegocioInicio.setOnClickListener { startActivity(Intent(this, MiNegocioActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        mostrarNegocio()
        mostrarRecientes()
    }

    private fun abrirNuevoDocumento(tipoDocumento: String) {
        startActivity(Intent(this, NuevaCotizacionActivity::class.java).putExtra("tipoDocumento", tipoDocumento))
    }

    /**
     * Take nombre "Ferretería Sol", tipo "NIT", id "1234567", WhatsApp "70012345", city "La Paz"
     * and country "Bolivia": the detail line reads "NIT: 1234567 · 70012345 · La Paz, Bolivia".
     * Each part is dropped when its fields are blank.
     */
    private fun mostrarNegocio() {
        val negocio = DocumentoStore.crearSnapshotNegocio(this)
        val nombre = negocio.optString("nombre").trim()
        val identificacion = negocio.optString("identificacion").trim()
        val whatsapp = negocio.optString("whatsapp").trim()

        val detalles = mutableListOf<String>()
        if (identificacion.isNotEmpty()) {
            // A number entered without an ID type is labelled "Documento / ID".
            detalles += "${negocio.optString("tipoIdentificacion").ifBlank { "Documento / ID" }}: $identificacion"
        }
        // The phone number stands in for a blank WhatsApp, but only a WhatsApp number turns on the
        // WhatsApp icon below.
        whatsapp.ifEmpty { negocio.optString("telefono").trim() }.ifEmpty { null }?.let { detalles += it }
        listOf(negocio.optString("ciudad").trim(), negocio.optString("pais").trim())
            .filter { it.isNotEmpty() }.joinToString(", ").ifEmpty { null }?.let { detalles += it }

        binding.tvNegocioInicio.text = nombre.ifEmpty { "Configura tu negocio" }
        // Without a name the details are hidden even if other fields are filled, and the card asks
        // the user to set up the business.
        binding.tvNegocioDetalleInicio.text =
            if (nombre.isEmpty()) "Toca aquí para agregar los datos de tu negocio" else detalles.joinToString(" · ")

        val logoUri = negocio.optString("logoUri").trim()
        binding.imgLogoInicio.visibility = if (logoUri.isEmpty()) View.GONE else View.VISIBLE
        // setImageURI runs only for a non-blank URI; a blank one hides the view without clearing
        // its image.
        if (logoUri.isNotEmpty()) binding.imgLogoInicio.setImageURI(Uri.parse(logoUri))
        binding.imgWhatsappInicio.visibility = if (whatsapp.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun mostrarRecientes() {
        // listar is newest first, so take(3) keeps the three latest documents of any type.
        val recientes = DocumentoStore.listar(this).take(3)
        binding.layoutRecientes.removeAllViews()
        recientes.forEach { binding.layoutRecientes.addView(filaDocumento(it)) }
        binding.tvSinRecientes.visibility = if (recientes.isEmpty()) View.VISIBLE else View.GONE
    }
}
