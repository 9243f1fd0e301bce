package com.ralmevia.cotizapro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Saved quotations and proformas, kept in the "cotizapro_documentos" preferences (the file RespaldoLocal backs
 * up): the documents as one JSON array string, oldest first, and one Int counter per type for the numbers.
 */
object DocumentoStore {
    private const val PREF = "cotizapro_documentos"
    private const val CLAVE_DOCUMENTOS = "documentos"

    /**
     * Gives the document an id, the next number of its type ("COT-0001", "PRO-0001") and the current date,
     * keeps it and counts it toward the trial. Returns the stored document.
     */
    fun guardarNuevo(context: Context, documento: JSONObject): JSONObject {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val tipo = documento.optString("tipoDocumento", "COTIZACION")
        val claveSecuencia = "secuencia_$tipo"
        val secuencia = prefs.getInt(claveSecuencia, 0) + 1
        val prefijo = if (tipo == "PROFORMA") "PRO" else "COT"

        val guardado = JSONObject(documento.toString())
            .put("id", UUID.randomUUID().toString())
            .put("numero", String.format(Locale.US, "%s-%04d", prefijo, secuencia))
            .put("fechaMillis", System.currentTimeMillis())
        val documentos = leer(context).put(guardado)

        prefs.edit()
            .putInt(claveSecuencia, secuencia)
            .putString(CLAVE_DOCUMENTOS, documentos.toString())
            .commit()
        LicenciaCotiza.registrarCreacion(context)
        return guardado
    }

    /** The saved documents, newest first. */
    fun listar(context: Context): List<JSONObject> {
        val documentos = leer(context)
        return (documentos.length() - 1 downTo 0).mapNotNull { documentos.optJSONObject(it) }
    }

    fun obtener(context: Context, id: String): JSONObject? = listar(context).firstOrNull { it.optString("id") == id }

    /** The business profile as MiNegocioActivity saved it, to be kept inside each document. */
    fun crearSnapshotNegocio(context: Context): JSONObject {
        val prefs = context.getSharedPreferences("cotizapro_negocio", Context.MODE_PRIVATE)
        val negocio = JSONObject()
        listOf(
            "nombre", "razonSocial", "tipoIdentificacion", "identificacion", "whatsapp", "telefono",
            "correo", "direccion", "ciudad", "pais", "logoUri", "colorDocumento"
        ).forEach { clave -> negocio.put(clave, prefs.getString(clave, "").orEmpty()) }
        return negocio
    }

    private fun leer(context: Context): JSONArray {
        val texto = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(CLAVE_DOCUMENTOS, "").orEmpty()
        return if (texto.isBlank()) JSONArray() else JSONArray(texto)
    }
}
