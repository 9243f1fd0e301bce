package com.ralmevia.cotizapro

import android.view.View

/**
 * Passes only the selected position to the callback. Clearing the selection triggers nothing.
 */
class SpinnerTextoListener(
    private val onSelected: (Int) -> Unit
) : android.widget.AdapterView.OnItemSelectedListener {

    override fun onItemSelected(
        parent: android.widget.AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        onSelected(position)
    }

    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
        // No se usa.
    }
}
