/*
 * Feeds a list of strings to a spinner through the platform's simple spinner item layout, then
 * restyles each row the base adapter hands back. The closed spinner shows 15sp text with a fixed
 * color and 12px side padding. Each drop-down row adds a white background and 24/18px padding. A
 * row that is not a TextView is returned untouched.
 */
package com.ralmevia.cotizapro

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class MonedaAdapter(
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
        // The base adapter inflates or recycles the row and binds the string, so the styling is
        // applied again on each call, recycled rows included.
        val view = super.getView(position, convertView, parent)

        (view as? TextView)?.apply {
            setTextColor(Color.parseColor("#0F172A"))
            textSize = 15f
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
            setTextColor(Color.parseColor("#0F172A"))
            setBackgroundColor(Color.WHITE)
            textSize = 15f
            setPadding(24, 18, 24, 18)
        }

        return view
    }
}
