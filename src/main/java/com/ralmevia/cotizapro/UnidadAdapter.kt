/*
 * Adapts a list of strings to a spinner built on the platform's simple spinner item layout. The
 * closed view gets 14sp single-line text in a fixed color with 10px side padding. Each drop-down
 * row gets 15sp text, a white background and 24px by 18px padding.
 */
package com.ralmevia.cotizapro

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class UnidadAdapter(
    activity: NuevaCotizacionActivity,
    list: List<String>
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_spinner_item,
    list
) {

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = super.getView(position, convertView, parent)

        (view as? TextView)?.apply {
            setTextColor(Color.parseColor("#0F172A"))
            textSize = 14f
            // Side padding here is 10px rather than 12px; together with 14sp text and a single
            // line, this keeps the closed spinner compact.
            setPadding(10, 0, 10, 0)
            maxLines = 1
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
            setTextColor(Color.parseColor("#0F172A"))
            setBackgroundColor(Color.WHITE)
            textSize = 15f
            setPadding(24, 18, 24, 18)
        }

        return view
    }
}
