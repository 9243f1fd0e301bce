/*
 * Backs up the three named SharedPreferences files into one JSON document at a chosen URI,
 * together with the logo that the stored logoUri points to, and restores such a document. crear
 * tags every value with its type so that restaurar can call the matching editor putter. Before
 * anything is cleared, restaurar checks the format, the version, every entry and the logo size. It
 * then writes the logo to a private file and rewrites each preferences file with a blocking
 * commit.
 */
package com.ralmevia.cotizapro

import android.content.Context
import android.net.Uri
import android.util.Base64
import org.json.JSONObject
import java.io.File

object RespaldoLocal {

    /**
     * The same cap applies in both directions: 8 * 1024 * 1024 = 8,388,608 bytes. A larger logo is
     * silently left out of a backup and makes a restore fail.
     */
    private const val LIMITE_LOGO_BYTES = 8 * 1024 * 1024

    /**
     * Both methods walk this list, so a backup must hold an object for every name here before it
     * can be restored.
     */
    private val nombres = listOf(
        "cotizapro_documentos",
        "cotizapro_negocio",
        "cotizapro_ajustes"
    )

    fun crear(context: Context, destino: Uri) {
        val raiz = JSONObject()
            .put("formato", "cotizapro-respaldo")
            .put("version", 1)

        val preferencias = JSONObject()
        nombres.forEach { nombre ->
            val valores = JSONObject()
            // Values of any other type, such as string sets, match no branch and are dropped.
            // Floats are stored as doubles, and restaurar narrows them back with toFloat.
            context.getSharedPreferences(nombre, Context.MODE_PRIVATE).all.forEach { (clave, valor) ->
                when (valor) {
                    is String -> valores.put(clave, JSONObject().put("tipo", "string").put("valor", valor))
                    is Int -> valores.put(clave, JSONObject().put("tipo", "int").put("valor", valor))
                    is Long -> valores.put(clave, JSONObject().put("tipo", "long").put("valor", valor))
                    is Float -> valores.put(clave, JSONObject().put("tipo", "float").put("valor", valor.toDouble()))
                    is Boolean -> valores.put(clave, JSONObject().put("tipo", "boolean").put("valor", valor))
                }
            }
            preferencias.put(nombre, valores)
        }
        raiz.put("preferencias", preferencias)

        // Any failure while reading the logo is swallowed, as is an oversized logo, so the backup
        // is still written without logoBase64.
        val logoUri = context.getSharedPreferences("cotizapro_negocio", Context.MODE_PRIVATE)
            .getString("logoUri", null)
        if (!logoUri.isNullOrBlank()) {
            try {
                val bytes = context.contentResolver.openInputStream(Uri.parse(logoUri))?.use { it.readBytes() }
                if (bytes != null && bytes.size <= LIMITE_LOGO_BYTES) raiz.put("logoBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            } catch (_: Exception) {}
        }

        // If the destination can't be opened, this throws before any bytes are written; otherwise
        // the whole JSON text is written once as UTF-8.
        val stream = context.contentResolver.openOutputStream(destino, "w") ?: throw IllegalStateException("No se pudo abrir el destino")
        stream.use { it.write(raiz.toString().toByteArray(Charsets.UTF_8)) }
    }

    fun restaurar(context: Context, origen: Uri) {
        // The whole file is read as UTF-8 text; a null stream throws before any parsing starts.
        val json = context.contentResolver.openInputStream(origen)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?: throw IllegalStateException("No se pudo abrir el archivo")
        val raiz = JSONObject(json)
        // optString and optInt return defaults for missing keys, so a file that lacks formato or
        // version also fails this check.
        require(raiz.optString("formato") == "cotizapro-respaldo" && raiz.optInt("version") == 1) { "Este archivo no es una copia compatible de Cotiza Pro" }
        val preferencias = raiz.getJSONObject("preferencias")

        // Valida todo antes de borrar => si el archivo esta dañado no se pierde ningun dato.
        val configuraciones = nombres.associateWith { nombre ->
            val objeto = preferencias.getJSONObject(nombre)
            // A missing preference file, a non-object entry, an unknown type or a value that its
            // type's getter can't read throws here, before any preference is cleared.
            val claves = objeto.keys()
            while (claves.hasNext()) {
                val item = objeto.getJSONObject(claves.next())
                require(item.getString("tipo") in setOf("string", "int", "long", "float", "boolean"))
                when (item.getString("tipo")) {
                    "string" -> item.getString("valor")
                    "int" -> item.getInt("valor")
                    "long" -> item.getLong("valor")
                    "float" -> item.getDouble("valor")
                    "boolean" -> item.getBoolean("valor")
                }
            }
            objeto
        }
        // Base64.decode throws on malformed input; like the size check below, this happens before
        // any preference is cleared.
        val bytesLogo = if (raiz.has("logoBase64")) Base64.decode(raiz.getString("logoBase64"), Base64.DEFAULT) else null
        require(bytesLogo == null || bytesLogo.size <= LIMITE_LOGO_BYTES) { "Logotipo demasiado grande" }

        // Uses a fixed name in filesDir, so each restore overwrites the previously restored logo;
        // the file is written before any preferences change.
        val uriLogo = bytesLogo?.let {
            File(context.filesDir, "logo_respaldo_cotizapro.png").apply { writeBytes(it) }.let(Uri::fromFile).toString()
        }

        nombres.forEach { nombre ->
            val objeto = configuraciones.getValue(nombre)
            // clear() on the same editor is applied before the puts at commit, so keys missing
            // from the backup are removed and only the backed-up keys remain.
            val editor = context.getSharedPreferences(nombre, Context.MODE_PRIVATE).edit().clear()
            val claves = objeto.keys()
            while (claves.hasNext()) {
                val clave = claves.next()
                val item = objeto.getJSONObject(clave)
                when (item.getString("tipo")) {
                    "string" -> editor.putString(clave, item.getString("valor"))
                    "int" -> editor.putInt(clave, item.getInt("valor"))
                    "long" -> editor.putLong(clave, item.getLong("valor"))
                    "float" -> editor.putFloat(clave, item.getDouble("valor").toFloat())
                    "boolean" -> editor.putBoolean(clave, item.getBoolean("valor"))
                }
            }
            // Put after the loop so that it replaces any logoUri copied from the backup; without
            // logo bytes, the backed-up string is kept as is.
            if (nombre == "cotizapro_negocio" && uriLogo != null) editor.putString("logoUri", uriLogo)
            // commit is synchronous and reports failure. Files processed earlier in the loop stay
            // rewritten when a later one fails.
            if (!editor.commit()) throw IllegalStateException("No se pudieron restaurar todos los datos")
        }
    }
}
