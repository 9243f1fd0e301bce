package com.ralmevia.cotizapro

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** The texts a person sees on a screen: every shown TextView (buttons too), top to bottom. */
fun textosVisibles(vista: View): List<String> = when {
    !vista.isShown -> emptyList()
    vista is TextView -> listOf(vista.text.toString())
    vista is ViewGroup -> (0 until vista.childCount).flatMap { textosVisibles(vista.getChildAt(it)) }
    else -> emptyList()
}

/** Runs what the main thread has queued, layout passes (and so spinner selections) included. */
fun esperar() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
