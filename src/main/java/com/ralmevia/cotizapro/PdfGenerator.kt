/*
 * Turns a quote or proforma stored as a JSONObject into a multi-page PDF written to a
 * caller-supplied stream, with page sizes taken from a fixed list of paper formats. generar builds
 * a single-use Renderer and asks it to render everything. The Renderer then draws in a fixed
 * order: first-page header, client and conditions block, item table, totals summary, and finally
 * the closing footer. All drawing shares one mutable Paint, one current Canvas and a vertical
 * cursor y. Each draw step reads y, draws below it and moves it down, and a new page is started
 * whenever the next block would not fit.
 */
package com.ralmevia.cotizapro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import java.io.OutputStream
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PdfGenerator {

    /**
     * Describes a paper size; ancho and alto are the page width and height in PDF points (1/72
     * inch), and key is the value that formatoPorKey matches against.
     */
    data class FormatoPagina(
        val key: String,
        val nombre: String,
        val ancho: Int,
        val alto: Int
    )

    val formatos = listOf(
        FormatoPagina("A4", "A4 (210 × 297 mm)", 595, 842),
        FormatoPagina("CARTA", "Carta / Letter (8.5 × 11 in)", 612, 792),
        FormatoPagina("LEGAL", "Legal (8.5 × 14 in)", 612, 1008),
        FormatoPagina("OFICIO", "Oficio (8.5 × 13 in)", 612, 936)
    )

    /**
     * Falls back to the first entry (A4) when key is null or matches no format, so callers always
     * get a usable page size; for example formatoPorKey("X") returns the A4 entry.
     */
    fun formatoPorKey(key: String?): FormatoPagina {
        return formatos.firstOrNull { it.key == key } ?: formatos.first()
    }

    fun generar(
        context: Context,
        documento: JSONObject,
        formato: FormatoPagina,
        outputStream: OutputStream
    ) {
        // A fresh PdfDocument and Renderer are created on every call, so the drawing state (page,
        // cursor, page count) never carries over from one document to the next.
        val pdf = PdfDocument()
        val renderer = Renderer(context, pdf, documento, formato)
        // The PDF is written only after render has finished every page. The output stream is not
        // closed here; the document is closed even when rendering or writing fails.
        try {
            renderer.render()
            pdf.writeTo(outputStream)
        } finally {
            pdf.close()
        }
    }

    /**
     * Holds all mutable drawing state for one document and must be used for a single render call;
     * canvas, page, pageNumber and y are only meaningful between nuevaPagina and the matching
     * finalizarPagina.
     */
    private class Renderer(
        private val context: Context,
        private val pdf: PdfDocument,
        private val documento: JSONObject,
        private val formato: FormatoPagina
    ) {
        /**
         * Assigned by nuevaPagina before any drawing happens, which is why render opens a page
         * before calling any other drawing method.
         */
        private lateinit var canvas: Canvas
        private var page: PdfDocument.Page? = null
        private var pageNumber = 0
        /**
         * Vertical cursor for the next block. Each drawing method starts at this value and
         * advances it past what it drew.
         */
        private var y = 0f

        private val margin = 34f
        /**
         * Usable width between the left and right margins; for A4 this is 595 - 68 = 527 points.
         */
        private val contentWidth = formato.ancho - (margin * 2)
        private val contentBottom: Float
            get() = formato.alto - 82f

        private val black = Color.rgb(15, 23, 42)
        private val gray = Color.rgb(82, 96, 117)
        private val lightGray = Color.rgb(218, 226, 236)
        private val veryLight = Color.rgb(248, 250, 252)
        private val negocio = documento.optJSONObject("negocio") ?: JSONObject()
        /**
         * The document colour comes from the business data and falls back to the same blue as the
         * default string when it cannot be parsed. All accent variants below are derived from it
         * once, at construction.
         */
        private val accent = parseColorSeguro(negocio.optString("colorDocumento", "#1565C0"))
        private val accentDark = oscurecer(accent, 0.18f)
        private val accentSoft = mezclarConBlanco(accent, 0.90f)
        private val accentSoft2 = mezclarConBlanco(accent, 0.96f)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        private val tipo = documento.optString("tipoDocumento", "COTIZACION")
        private val tituloDocumento = if (tipo == "PROFORMA") "PROFORMA" else "COTIZACIÓN"
        private val numero = documento.optString("numero").trim()
        /**
         * A missing or blank number marks the document as a draft, which switches the header
         * number, the continuation title and the footer message to draft wording.
         */
        private val esBorrador = numero.isEmpty()
        /**
         * When fechaMillis is absent, the current time is used, so the printed date is the render
         * date.
         */
        private val fechaMillis = documento.optLong("fechaMillis", System.currentTimeMillis())
        private val fecha = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(fechaMillis))
        private val vigencia = documento.optString("vigencia").trim()

        /**
         * The call order matters. Each step relies on y as left by the previous one, and the last
         * finalizarPagina closes the final page, which nuevaPagina never does for the page it
         * opens itself.
         */
        fun render() {
            nuevaPagina(primera = true)
            dibujarBloqueClienteYDatos()
            dibujarTablaItems()
            dibujarResumenFinal()
            finalizarPagina()
        }

        /**
         * PdfDocument accepts only one open page at a time, so the previous page is finished
         * before the next one is started. The first page starts at y 0 because its header is drawn
         * from the top edge; later pages start at the margin.
         */
        private fun nuevaPagina(primera: Boolean) {
            page?.let { finalizarPagina() }
            pageNumber++

            val pageInfo = PdfDocument.PageInfo.Builder(formato.ancho, formato.alto, pageNumber).create()
            val nuevaPagina = pdf.startPage(pageInfo)
            page = nuevaPagina
            canvas = nuevaPagina.canvas
            canvas.drawColor(Color.WHITE)
            y = if (primera) 0f else margin

            if (primera) dibujarEncabezadoCompleto() else dibujarEncabezadoContinuacion()
        }

        /**
         * The footer is drawn over the bottom 42 points of the page. The draft or thank-you line
         * sits just above that band, and business contacts, address, name and page number sit
         * inside it in white. Returning early when no page exists makes a call before nuevaPagina
         * harmless.
         */
        private fun finalizarPagina() {
            if (page == null) return

            val y0 = formato.alto - 42f
            if (esBorrador) {
                drawText("BORRADOR — No válido como documento final", formato.ancho / 2f, y0 - 11f, 7.8f, Color.rgb(185, 28, 28), true, Paint.Align.CENTER)
            } else {
                drawText("¡Gracias por su confianza!", formato.ancho / 2f, y0 - 11f, 8.3f, accentDark, true, Paint.Align.CENTER)
            }

            paint.color = accentDark
            paint.style = Paint.Style.FILL
            canvas.drawRect(0f, y0, formato.ancho.toFloat(), formato.alto.toFloat(), paint)

            val nombreNegocio = negocio.optString("nombre").trim()
            val contactos = mutableListOf<String>()
            // Only non-blank contact fields are added, so the footer line joins between zero and
            // three entries; when all are blank, nothing is drawn.
            negocio.optString("whatsapp").trim().ifBlank { null }?.let { contactos.add("WhatsApp: $it") }
            negocio.optString("telefono").trim().ifBlank { null }?.let { contactos.add("Tel.: $it") }
            negocio.optString("correo").trim().ifBlank { null }?.let { contactos.add(it) }
            val direccion = listOf(negocio.optString("direccion"), negocio.optString("ciudad"), negocio.optString("pais"))
                .filter { it.isNotBlank() }
                .joinToString(", ")

            if (contactos.isNotEmpty()) {
                drawText(contactos.joinToString("  ·  "), margin, y0 + 16f, 7.4f, Color.WHITE, false)
            }
            if (direccion.isNotBlank()) {
                // The address is limited to 62% of the content width so that it does not run into
                // the right-aligned business name and page number.
                drawText(truncateByWidth(direccion, contentWidth * 0.62f, 7.2f), margin, y0 + 29f, 7.2f, Color.WHITE, false)
            }
            if (nombreNegocio.isNotBlank()) {
                drawText(nombreNegocio, formato.ancho - margin, y0 + 17f, 9f, Color.WHITE, true, Paint.Align.RIGHT)
            }
            drawText("Página $pageNumber", formato.ancho - margin, y0 + 30f, 7.2f, Color.WHITE, false, Paint.Align.RIGHT)

            // Closes the current page in the document. The page field is not cleared, so the next
            // nuevaPagina call relies on being the only place that opens a page.
            page?.let { pdf.finishPage(it) }
        }

        /**
         * Draws the first-page header: a thin tinted strip, a curved accent shape in the top-right
         * corner that carries the white title, number and date, and the logo, name and up to three
         * detail lines on the left. It ends by setting y to 132, just below the divider at 118.
         */
        private fun dibujarEncabezadoCompleto() {
            paint.color = accentSoft
            canvas.drawRect(0f, 0f, formato.ancho.toFloat(), 14f, paint)

            // The shape runs from 60% of the page width to the right edge and down to 96 points,
            // then curves back up to the top. This leaves the left side free for the logo and
            // business name.
            val path = Path().apply {
                moveTo(formato.ancho * 0.60f, 0f)
                lineTo(formato.ancho.toFloat(), 0f)
                lineTo(formato.ancho.toFloat(), 96f)
                lineTo(formato.ancho * 0.66f, 96f)
                quadTo(formato.ancho * 0.59f, 90f, formato.ancho * 0.57f, 68f)
                close()
            }
            paint.color = accent
            canvas.drawPath(path, paint)

            val logoUri = negocio.optString("logoUri")
            val logoBitmap = cargarLogo(logoUri)
            var textStartX = margin
            // The logo is scaled into a 58 × 58 box, and the business text is shifted right by the
            // box width plus a 12-point gap; without a logo, the text starts at the margin.
            if (logoBitmap != null) {
                val rect = RectF(margin, 26f, margin + 58f, 84f)
                canvas.drawBitmap(logoBitmap, null, rect, paint)
                textStartX = margin + 58f + 12f
            }

            val nombre = negocio.optString("nombre").ifBlank { "Mi negocio o actividad" }
            drawText(truncateByWidth(nombre, contentWidth * 0.45f, 16.5f), textStartX, 47f, 16.5f, black, true)

            var yInfo = 62f
            val razonSocial = negocio.optString("razonSocial").trim()
            val identificacion = negocio.optString("identificacion").trim()
            val tipoId = negocio.optString("tipoIdentificacion", "Documento / ID").trim().ifBlank { "Documento / ID" }
            val whatsapp = negocio.optString("whatsapp").trim().ifBlank { null }
            val correo = negocio.optString("correo").trim().ifBlank { null }

            val datosNegocio = mutableListOf<String>()
            // Skips the legal name when it equals the display name ignoring case, so the same text
            // is not printed twice.
            if (razonSocial.isNotBlank() && !razonSocial.equals(nombre, true)) datosNegocio.add(razonSocial)
            if (identificacion.isNotBlank()) datosNegocio.add("$tipoId: $identificacion")
            whatsapp?.let { datosNegocio.add("WhatsApp: $it") }
            correo?.let { datosNegocio.add(it) }

            // At most three detail lines are drawn, at baselines 62, 73 and 84, which keeps them
            // inside the 96-point header shape height; later entries such as the email are dropped
            // when more are available.
            datosNegocio.take(3).forEach { txt ->
                drawText(truncateByWidth(txt, contentWidth * 0.46f, 8f), textStartX, yInfo, 8f, gray, false)
                yInfo += 11f
            }

            drawText(tituloDocumento, formato.ancho - margin, 34f, 20f, Color.WHITE, true, Paint.Align.RIGHT)
            drawText(if (esBorrador) "Estado: BORRADOR" else "N.º $numero", formato.ancho - margin, 53f, 9f, Color.WHITE, true, Paint.Align.RIGHT)
            drawText("Fecha: $fecha", formato.ancho - margin, 69f, 8.2f, Color.WHITE, false, Paint.Align.RIGHT)

            val direccion = listOf(negocio.optString("direccion"), negocio.optString("ciudad"), negocio.optString("pais"))
                .filter { it.isNotBlank() }
                .joinToString(", ")
            if (direccion.isNotBlank()) {
                drawText(truncateByWidth(direccion, contentWidth * 0.56f, 8f), margin, 107f, 8f, gray, false)
            }

            val origenNumero = documento.optString("origenCotizacionNumero").trim()
            // The origin quote number is only printed for proformas.
            if (tipo == "PROFORMA" && origenNumero.isNotBlank()) {
                drawText("Basada en: $origenNumero", formato.ancho - margin, 107f, 8f, gray, false, Paint.Align.RIGHT)
            }

            line(margin, 118f, formato.ancho - margin, 118f, 1.1f, mezclarConBlanco(accent, 0.64f))
            y = 132f
        }

        /**
         * Draws the compact header used on every page after the first. It starts at y = margin and
         * leaves y 57 points lower, so on those pages the body starts at 34 + 57 = 91.
         */
        private fun dibujarEncabezadoContinuacion() {
            paint.color = accent
            canvas.drawRect(0f, 0f, formato.ancho.toFloat(), 7f, paint)

            val logoUri = negocio.optString("logoUri")
            val logoBitmap = cargarLogo(logoUri)
            if (logoBitmap != null) {
                // The logo box is positioned relative to the current y rather than fixed
                // coordinates, unlike the first-page header.
                canvas.drawBitmap(logoBitmap, null, RectF(margin, y - 3f, margin + 37f, y - 3f + 37f), paint)
            }
            val xText = if (logoBitmap != null) margin + 47f else margin
            drawText(truncateByWidth(negocio.optString("nombre").ifBlank { "Mi negocio" }, contentWidth * 0.47f, 12f), xText, y + 12f, 12f, black, true)

            // Prefers the WhatsApp number and falls back to the phone number; when both are blank,
            // no contact line is drawn.
            val contacto = negocio.optString("whatsapp").trim().ifBlank { negocio.optString("telefono").trim() }
            if (contacto.isNotBlank()) drawText("Contacto: $contacto", xText, y + 27f, 8f, gray, false)
            drawText(if (esBorrador) "$tituloDocumento · BORRADOR" else "$tituloDocumento · $numero", formato.ancho - margin, y + 12f, 9f, accent, true, Paint.Align.RIGHT)
            drawText("Fecha: $fecha", formato.ancho - margin, y + 27f, 8f, gray, false, Paint.Align.RIGHT)

            y += 44f
            line(margin, y, formato.ancho - margin, y, 1f, lightGray)
            y += 13f
        }

        /**
         * Draws a fixed-height 92-point rounded box. The client details are on the left, and when
         * any conditions exist a vertical divider at 57% of the content width separates them from
         * the conditions on the right.
         */
        private fun dibujarBloqueClienteYDatos() {
            val cliente = documento.optJSONObject("cliente") ?: JSONObject()
            val nombreCliente = cliente.optString("nombre").trim().ifBlank { "Cliente no especificado" }
            val identificacionCliente = cliente.optString("identificacion").trim()
            val tipoIdCliente = cliente.optString("tipoIdentificacion", "Documento / ID").trim().ifBlank { "Documento / ID" }
            val telefonoCliente = cliente.optString("telefono").trim()
            val direccionCliente = cliente.optString("direccion").trim()

            val condiciones = mutableListOf<Pair<String, String>>()
            // Payment and delivery are added when non-blank, and validity only for non-proforma
            // documents, so the list holds at most three entries.
            documento.optString("formaPago").ifBlank { null }?.let { condiciones.add("Pago" to it) }
            documento.optString("tiempoEntrega").ifBlank { null }?.let { condiciones.add("Entrega" to it) }
            if (tipo != "PROFORMA" && vigencia.isNotBlank()) condiciones.add("Vigencia" to vigencia)

            val blockH = 92f
            val box = RectF(margin, y, formato.ancho - margin, y + blockH)
            paint.color = accentSoft2
            // The box is painted twice, filled first and then outlined in a lighter tint, and the
            // style is set back to FILL afterwards because later drawing assumes it.
            canvas.drawRoundRect(box, 10f, 10f, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.8f
            paint.color = mezclarConBlanco(accent, 0.76f)
            canvas.drawRoundRect(box, 10f, 10f, paint)
            paint.style = Paint.Style.FILL

            val cutX = if (condiciones.isNotEmpty()) margin + contentWidth * 0.57f else formato.ancho - margin
            if (condiciones.isNotEmpty()) {
                line(cutX, y + 12f, cutX, y + blockH - 12f, 0.8f, mezclarConBlanco(accent, 0.76f))
            }

            drawText("CLIENTE", margin + 12f, y + 17f, 8f, accentDark, true)
            drawText(nombreCliente, margin + 12f, y + 37f, 11f, black, true)
            // Optional client lines stack at 12-point steps from y + 52. With all three present,
            // the address lands at y + 76, still inside the 92-point box.
            var yCliente = y + 52f
            if (identificacionCliente.isNotBlank()) {
                drawText("$tipoIdCliente: $identificacionCliente", margin + 12f, yCliente, 8.3f, black, false)
                yCliente += 12f
            }
            if (telefonoCliente.isNotBlank()) {
                drawText("Tel./WhatsApp: $telefonoCliente", margin + 12f, yCliente, 8.2f, gray, false)
                yCliente += 12f
            }
            if (direccionCliente.isNotBlank()) {
                // Without conditions, the address may use the whole box width minus its 12-point
                // padding on each side.
                val textoDireccion = if (condiciones.isNotEmpty()) contentWidth * 0.52f else contentWidth - 24f
                drawText(truncateByWidth("Dirección: $direccionCliente", textoDireccion, 7.8f), margin + 12f, yCliente, 7.8f, gray, false)
            }

            if (condiciones.isNotEmpty()) {
                val xDerecho = cutX + 13f
                drawText("CONDICIONES", xDerecho, y + 17f, 8f, accentDark, true)
                var yCond = y + 37f
                condiciones.take(4).forEach { (titulo, valor) ->
                    drawText(truncateByWidth("$titulo: $valor", contentWidth * 0.36f, 7.8f), xDerecho, yCond, 7.8f, black, false)
                    yCond += 12f
                }
            }

            y += blockH + 15f
        }

        /**
         * Each row's height comes from its wrapped description: one line gives max(27, 22) = 27,
         * and three lines give max(27, 42) = 42. A new page with a repeated table header is
         * started when the row would pass 100 points above contentBottom, which keeps room for the
         * summary.
         */
        private fun dibujarTablaItems() {
            val items = documento.optJSONArray("items") ?: JSONArray()
            dibujarCabeceraTabla()

            for (index in 0 until items.length()) {
                // getJSONObject throws when an entry is not an object, unlike the opt* reads used
                // elsewhere, so a malformed item aborts the render.
                val item = items.getJSONObject(index)
                val descripcion = item.optString("descripcion")
                // The wrap width equals the description column (37% of the content width) minus 5
                // points of padding on each side.
                val descLines = wrapText(descripcion, contentWidth * 0.37f - 10f, 8.3f, false)
                val rowH = maxOf(27f, 12f + descLines.size * 10f)

                if (y + rowH > contentBottom - 100f) {
                    nuevaPagina(primera = false)
                    dibujarCabeceraTabla()
                }
                dibujarFilaItem(item, descLines, rowH)
            }

            // Pads short tables to four visible rows; for example, one item gets three empty
            // 24-point rows, each drawn only while it still fits 90 points above contentBottom.
            if (items.length() < 4) {
                val vacias = 4 - items.length()
                repeat(vacias) {
                    if (y + 24f < contentBottom - 90f) dibujarFilaVacia(24f)
                }
            }
        }

        /**
         * Draws a 26-point filled bar with the five column labels centred in the column bounds
         * from columnas, so the labels line up with the row dividers.
         */
        private fun dibujarCabeceraTabla() {
            val cols = columnas()
            val h = 26f
            paint.color = accentDark
            paint.style = Paint.Style.FILL
            canvas.drawRoundRect(RectF(margin, y, formato.ancho - margin, y + h), 4f, 4f, paint)
            val labels = arrayOf("Cant.", "Unidad", "Descripción", "P. Unit.", "Total")
            labels.forEachIndexed { index, label ->
                drawText(label, xCentro(cols[index]), y + 17f, 8f, Color.WHITE, true, Paint.Align.CENTER)
            }
            y += h
        }

        /**
         * Outlines the row and draws a divider at the start of every column except the first.
         * Quantity, unit and amounts share baseline y + 17, while the description lines start at y
         * + 15 and step down 10 points each.
         */
        private fun dibujarFilaItem(item: JSONObject, lineasDesc: List<String>, h: Float) {
            val cols = columnas()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.65f
            paint.color = lightGray
            canvas.drawRect(margin, y, formato.ancho - margin, y + h, paint)
            cols.drop(1).forEach { col -> canvas.drawLine(col.first, y, col.first, y + h, paint) }
            paint.style = Paint.Style.FILL

            drawText(formatearCantidad(item.optDouble("cantidad", 0.0)), xCentro(cols[0]), y + 17f, 8.2f, black, false, Paint.Align.CENTER)
            // Units are cut by character count rather than width, so long units show 12 characters
            // plus an ellipsis.
            drawText(truncate(item.optString("unidad"), 13), xCentro(cols[1]), y + 17f, 7.8f, black, false, Paint.Align.CENTER)

            var yDesc = y + 15f
            lineasDesc.forEach { linea ->
                drawText(linea, cols[2].first + 5f, yDesc, 8.2f, black, false)
                yDesc += 10f
            }

            // Amounts are right-aligned 5 points inside the right edge of their column, so decimal
            // places line up down the table.
            drawText(monto(item.optDouble("precioUnitario", 0.0)), cols[3].second - 5f, y + 17f, 8f, black, false, Paint.Align.RIGHT)
            drawText(monto(item.optDouble("total", 0.0)), cols[4].second - 5f, y + 17f, 8.1f, black, true, Paint.Align.RIGHT)
            y += h
        }

        /**
         * Draws the same grid as an item row but without text, and advances y by h.
         */
        private fun dibujarFilaVacia(h: Float) {
            val cols = columnas()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 0.55f
            paint.color = lightGray
            canvas.drawRect(margin, y, formato.ancho - margin, y + h, paint)
            cols.drop(1).forEach { col -> canvas.drawLine(col.first, y, col.first, y + h, paint) }
            paint.style = Paint.Style.FILL
            y += h
        }

        /**
         * The observations box and totals box sit side by side; the block needs the taller of the
         * two plus 28 points. If that does not fit above contentBottom, a new page is started. For
         * example, 5 observation lines give obsH = max(78, 38 + 55) = 93.
         */
        private fun dibujarResumenFinal() {
            val observaciones = documento.optString("observaciones").trim()
            val subtotal = documento.optDouble("subtotal", 0.0)
            val descuento = documento.optDouble("descuento", 0.0)
            val totalFinal = documento.optDouble("totalFinal", 0.0)

            val obsW = contentWidth * 0.55f
            // The totals column takes what remains after the observations width and a 14-point
            // gap; for A4 this is 527 × 0.45 - 14 ≈ 223 points.
            val totalW = contentWidth - obsW - 14f
            val obsLines = if (observaciones.isBlank()) emptyList() else wrapText(observaciones, obsW - 24f, 8.2f, false)
            val obsH = maxOf(78f, 38f + obsLines.size * 11f)
            // 73 is the stacked height of subtotal (23), discount (23) and total (27); without a
            // discount, only 23 + 27 = 50.
            val totalH = when {
                descuento > 0 -> 73f
                else -> 50f
            }

            val needed = maxOf(obsH, totalH) + 28f
            if (y + needed > contentBottom) nuevaPagina(primera = false)

            val startY = y + 14f
            y = startY

            val obsBox = RectF(margin, startY, margin + obsW, startY + obsH)
            paint.color = accentSoft
            canvas.drawRoundRect(obsBox, 9f, 9f, paint)
            drawText("OBSERVACIONES", margin + 12f, startY + 19f, 8.2f, accentDark, true)
            if (observaciones.isBlank()) {
                drawText("Sin observaciones adicionales.", margin + 12f, startY + 39f, 8.2f, gray, false)
            } else {
                var yObs = startY + 39f
                obsLines.forEach { linea ->
                    drawText(linea, margin + 12f, yObs, 8.2f, black, false)
                    yObs += 11f
                }
            }

            // Aligns the totals column to the right margin, so the 14-point gap falls between the
            // two boxes.
            val xTotal = formato.ancho - margin - totalW
            var yTot = startY
            dibujarFilaTotal("Subtotal", monto(subtotal), xTotal, yTot, totalW, 23f, false, false)
            yTot += 23f
            if (descuento > 0) {
                dibujarFilaTotal("Descuento", "-" + monto(descuento), xTotal, yTot, totalW, 23f, false, false)
                yTot += 23f
            }
            dibujarFilaTotal("TOTAL", monto(totalFinal), xTotal, yTot, totalW, 27f, true, true)

            // Moves y below the taller of the two boxes, whatever the number of total rows drawn.
            y = startY + maxOf(obsH, totalH) + 15f
        }

        private fun dibujarFilaTotal(
            label: String,
            value: String,
            left: Float,
            top: Float,
            width: Float,
            h: Float,
            bold: Boolean,
            highlighted: Boolean
        ) {
            // The highlighted row is a filled rounded box in the dark accent colour with white
            // text. Other rows are a light fill with a thin grey border. The text baseline sits at
            // 68% of the row height, e.g. about 15.6 points into a 23-point row.
            val right = left + width
            val box = RectF(left, top, right, top + h)
            if (highlighted) {
                paint.color = accentDark
                canvas.drawRoundRect(box, 5f, 5f, paint)
            } else {
                paint.color = veryLight
                canvas.drawRect(box, paint)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 0.65f
                paint.color = lightGray
                canvas.drawRect(box, paint)
                paint.style = Paint.Style.FILL
            }
            val color = if (highlighted) Color.WHITE else if (bold) black else gray
            drawText(label, left + 9f, top + h * 0.68f, if (bold) 9.3f else 8.3f, color, bold)
            drawText(value, right - 9f, top + h * 0.68f, if (bold) 10.2f else 8.6f, color, bold, Paint.Align.RIGHT)
        }

        /**
         * Splits the content width into five adjacent columns by fixed proportions that sum to 1,
         * returning start and end x for each. For A4 the first column runs from 34 to about 86.7.
         */
        private fun columnas(): List<Pair<Float, Float>> {
            val proporciones = listOf(0.10f, 0.16f, 0.37f, 0.17f, 0.20f)
            var x = margin
            val cols = mutableListOf<Pair<Float, Float>>()
            proporciones.forEach { p ->
                val start = x
                val end = x + contentWidth * p
                cols.add(start to end)
                x = end
            }
            return cols
        }

        private fun xCentro(col: Pair<Float, Float>): Float = col.first + (col.second - col.first) / 2f

        /**
         * Returns null for a blank URI, an unreadable stream, any exception, or data BitmapFactory
         * cannot decode. This lets both headers simply skip the logo. The logo is loaded again on
         * every call.
         */
        private fun cargarLogo(uriTexto: String): Bitmap? {
            if (uriTexto.isBlank()) return null
            return try {
                context.contentResolver.openInputStream(Uri.parse(uriTexto))?.use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Sets every Paint property it depends on before drawing. Because of this, text is not
         * affected by stroke or colour changes made by earlier shape drawing.
         */
        private fun drawText(
            text: String,
            x: Float,
            baseline: Float,
            size: Float,
            color: Int,
            bold: Boolean = false,
            align: Paint.Align = Paint.Align.LEFT
        ) {
            paint.style = Paint.Style.FILL
            paint.color = color
            paint.textSize = size
            paint.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
            paint.textAlign = align
            canvas.drawText(text, x, baseline, paint)
        }

        /**
         * Leaves the Paint style at FILL after drawing, the state the other helpers expect.
         */
        private fun line(x1: Float, y1: Float, x2: Float, y2: Float, width: Float, color: Int) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = width
            paint.color = color
            canvas.drawLine(x1, y1, x2, y2, paint)
            paint.style = Paint.Style.FILL
        }

        /**
         * Greedy word wrap: words are added to a line while the measured width fits. A single word
         * wider than maxWidth is still placed alone on its own line. Blank text yields one empty
         * line, so callers always get at least one line to size rows with.
         */
        private fun wrapText(text: String, maxWidth: Float, size: Float, bold: Boolean): List<String> {
            paint.textSize = size
            paint.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
            if (text.isBlank()) return listOf("")

            val palabras = text.split(Regex("\\s+"))
            val lineas = mutableListOf<String>()
            var actual = ""
            palabras.forEach { palabra ->
                val prueba = if (actual.isEmpty()) palabra else "$actual $palabra"
                if (paint.measureText(prueba) <= maxWidth) {
                    actual = prueba
                } else {
                    if (actual.isNotEmpty()) lineas.add(actual)
                    actual = palabra
                }
            }
            if (actual.isNotEmpty()) lineas.add(actual)
            return if (lineas.isEmpty()) listOf("") else lineas
        }

        /**
         * Drops one trailing character at a time until the text plus an ellipsis fits, keeping at
         * least one character. Measurement always uses the regular typeface at the given size.
         */
        private fun truncateByWidth(text: String, maxWidth: Float, size: Float): String {
            paint.textSize = size
            paint.typeface = Typeface.DEFAULT
            if (paint.measureText(text) <= maxWidth) return text
            var t = text
            while (t.length > 1 && paint.measureText("$t…") > maxWidth) {
                t = t.dropLast(1)
            }
            return "$t…"
        }

        /**
         * The result never exceeds maxChars: for maxChars 13, a longer text becomes its first 12
         * characters followed by an ellipsis.
         */
        private fun truncate(text: String, maxChars: Int): String {
            return if (text.length <= maxChars) text else text.take(maxChars - 1) + "…"
        }

        /**
         * Always shows two decimals with thousands grouping, using the separator symbols of the
         * es-BO locale, and rounds half up; for example 0.125 becomes 0.13.
         */
        private fun dinero(valor: Double): String {
            val simbolos = DecimalFormatSymbols(Locale("es", "BO"))
            val formatter = DecimalFormat("#,##0.00", simbolos)
            formatter.roundingMode = RoundingMode.HALF_UP
            return formatter.format(valor)
        }

        /**
         * Prefixes the document's currency code when one is set; otherwise only the number is
         * shown.
         */
        private fun monto(valor: Double): String {
            val moneda = documento.optString("moneda").trim()
            val numero = dinero(valor)
            return if (moneda.isEmpty()) numero else "$moneda $numero"
        }

        /**
         * Whole quantities print without decimals (3.0 becomes "3"). Others use two decimals with
         * a dot, because of Locale.US, and then lose trailing zeros, so 2.5 becomes "2.50" and
         * then "2.5".
         */
        private fun formatearCantidad(valor: Double): String {
            return if (valor % 1.0 == 0.0) valor.toInt().toString() else {
                String.format(Locale.US, "%.2f", valor).trimEnd('0').trimEnd('.')
            }
        }

        private fun parseColorSeguro(hex: String): Int {
            return try {
                // Accepts the hex value with or without a leading #; any value Color.parseColor
                // rejects falls back to the same blue as the default colour string.
                val value = if (hex.startsWith("#")) hex else "#$hex"
                Color.parseColor(value)
            } catch (_: Exception) {
                Color.rgb(21, 101, 192)
            }
        }

        /**
         * Linear blend toward white per channel; factor 0.90 on a channel of 21 gives 21 × 0.1 +
         * 255 × 0.9 = 231.6, truncated to 231.
         */
        private fun mezclarConBlanco(color: Int, factorBlanco: Float): Int {
            val f = factorBlanco.coerceIn(0f, 1f)
            val r = (Color.red(color) * (1f - f) + 255 * f).toInt()
            val g = (Color.green(color) * (1f - f) + 255 * f).toInt()
            val b = (Color.blue(color) * (1f - f) + 255 * f).toInt()
            return Color.rgb(r, g, b)
        }

        /**
         * Scales each channel toward black, with the factor capped at 0.65 so the result never
         * goes fully dark; 0.18 on a channel of 192 gives 192 × 0.82 = 157.44, truncated to 157.
         */
        private fun oscurecer(color: Int, factor: Float): Int {
            val f = factor.coerceIn(0f, 0.65f)
            val r = (Color.red(color) * (1f - f)).toInt()
            val g = (Color.green(color) * (1f - f)).toInt()
            val b = (Color.blue(color) * (1f - f)).toInt()
            return Color.rgb(r, g, b)
        }
    }
}
