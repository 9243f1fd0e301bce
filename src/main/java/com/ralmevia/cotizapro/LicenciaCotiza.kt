/*
 * Gates pro features behind a device-bound license signed with RSA, plus a free quota of five
 * created documents. codigo derives a device code, and verificar checks a license's fields against
 * that code and its signature against the embedded public key. activar stores a license only after
 * it passes verificar, and pro re-verifies the stored license on every call. usados and
 * registrarCreacion keep a creation counter in private preferences that never falls below the
 * stored document count, and disponibles combines both checks.
 */
package com.ralmevia.cotizapro

import android.content.Context
import android.provider.Settings
import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object LicenciaCotiza {
    private const val PREF = "cotizapro_licencia_privada"
    private const val PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtDs6yFlUS2cMu26jDvw+sgSjpWDTbit7HkzCUJxzLCP9WV87VX0UhjNewtgeZj3hSZ4SMYRzMgopew2iN6sU/9OZTDZSb7qNqDhd4U72xnqR9lcKYsDe//F1x0i22WtOEuK7/dBre+GT3pxsF1jRQNBMWejDrkD1KWAUq4moxAvSGXwP9q7WKCNDfF1lDS8CGUBXFvKLR5O3CjvHNzrpSwraRHJwWZ/J5OCRF5ZTUQfnajyKY2KPuPofHYaxviI/ajjRk/0Rff3F9/gp4cmzh8iHNSH5g/SOQzFLN088rrFpaXrHcLCK6p0Yf8uPiHX4POSLX7kpjNXt8ZlH5S3VxQIDAQAB"

    fun codigo(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val bytes = MessageDigest.getInstance("SHA-256").digest("${context.packageName}:$androidId".toByteArray(StandardCharsets.UTF_8))
        // The first 10 hash bytes give 20 uppercase hex characters, which are split into five
        // groups of 4, shaped like XXXX-XXXX-XXXX-XXXX-XXXX.
        return bytes.take(10).joinToString("") { "%02X".format(it.toInt() and 0xff) }.chunked(4).joinToString("-")
    }

    // License format: "CP1.<payload>.<signature>", both parts URL-safe Base64; the payload is
    // "CP1|<device code>|PERM|..." (six fields) signed with SHA256withRSA.
    fun verificar(context: Context, licencia: String): Boolean {
        // Any decoding, key or signature exception falls through to the final return false.
        try {
            val parts = licencia.trim().split(".")
            if (parts.size != 3 || parts[0] != "CP1") return false
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val data = String(payload, StandardCharsets.UTF_8).split("|")
            // Exactly six fields are required, but only the first three are checked here. A
            // license issued for another device code is rejected before the signature is checked.
            if (data.size != 6 || data[0] != "CP1" || data[1] != codigo(context) || data[2] != "PERM") return false
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)))
            return Signature.getInstance("SHA256withRSA").run {
                // The signature covers the raw decoded payload bytes, so altering any payload
                // field makes verify return false.
                initVerify(key); update(payload); verify(Base64.decode(parts[2], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            }
        } catch (e: Exception) {
        }
        return false
    }

    fun activar(context: Context, licencia: String): Boolean {
        if (!verificar(context, licencia)) return false
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("clave", licencia.trim()).apply()
        return true
    }

    fun pro(context: Context): Boolean {
        // With no stored key this reads "", which fails the three-part check, so pro returns
        // false.
        val clave = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("clave", "").orEmpty()
        return verificar(context, clave)
    }

    fun usados(context: Context): Int {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return maxOf(prefs.getInt("usados", 0), DocumentoStore.listar(context).size)
    }

    fun registrarCreacion(context: Context) {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // For example, with the counter at 2 and 4 documents listed, 4 is stored rather than 3.
        prefs.edit().putInt("usados", maxOf(prefs.getInt("usados", 0) + 1, DocumentoStore.listar(context).size)).apply()
    }

    /**
     * Without a license, a count of 5 or more makes this return false.
     */
    fun disponibles(context: Context): Boolean = pro(context) || usados(context) < 5
}
