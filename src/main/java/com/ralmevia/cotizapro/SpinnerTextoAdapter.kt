/*
 * Adapts a list of strings to a spinner built on the platform's simple spinner item layout. The
 * closed view gets 15sp text in a fixed color, 12px side padding and a single line. Each drop-down
 * row gets a white background and 24px by 18px padding.
 */
package com.ralmevia.cotizapro

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class SpinnerTextoAdapter(
    activity: NuevaCotizacionActivity,
    list: List<String>
) : ArrayAdapter<String>(
    activity,
    android.R.layout.simple_spinner_item,
    list
) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        (view as? TextView)?.apply {
            setTextColor(Color.parseColor("#0F172A"))
            textSize = 15f
            setPadding(12, 0, 12, 0)
            // Keeps a long entry from making the closed spinner taller; drop-down rows don't set
            // this, so their text can wrap.
            maxLines = 1
        }

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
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
