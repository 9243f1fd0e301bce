/*
 * Turns a spinner's selection callback into a plain function that receives only the selected
 * position; clearing the selection calls nothing.
 */
package com.ralmevia.cotizapro

import android.view.View
import android.widget.AdapterView

class SpinnerTextoListener(
    private val onSelected: (Int) -> Unit
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        onSelected(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // No se usa.
    }
}
