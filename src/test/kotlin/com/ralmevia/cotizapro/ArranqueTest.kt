/*
 * Starts the app the way the launcher does. The package manager's launch intent names the
 * activity, Robolectric builds and sets it up, and every visible text under its window is printed
 * and checked. The assertions expect MainActivity in its empty state, with no business configured
 * and no documents saved.
 */
package com.ralmevia.cotizapro

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app as a person starts it: the manifest's launcher activity. Prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @Test
    fun arrancaEnLaPantallaDeInicio() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val clase = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(clase, intent).setup().get()

        val textos = textosVisibles(activity.window.decorView)
        println(textos.joinToString("\n", "--- ${activity.title} (${clase.simpleName}) ---\n"))
        assertEquals(MainActivity::class.java, clase)
        assertTrue(textos.containsAll(listOf("Configura tu negocio", "Nueva cotización", "Nueva proforma", "Aún no tienes documentos guardados.")))
    }
}
