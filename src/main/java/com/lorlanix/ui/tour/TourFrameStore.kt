package com.lorlanix.ui.tour

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/** Shared store of on-screen frames, keyed by anchor ID, used by the tour. */
object TourFrameStore {
    /**
     * Snapshot state map, so composables reading a frame recompose when it changes.
     */
    val frames = mutableStateMapOf<String, Rect>()

    /** The same frames unclipped: where an anchor lies even while scrolled out of view. */
    val areas = mutableMapOf<String, Rect>()

    /** Frame and area of each part marked with an anchor ID; parts sharing an ID are lit as one. */
    private val parts = mutableMapOf<String, MutableMap<Any, Pair<Rect, Rect>>>()

    /** Sets [part]'s [frame] and [area] under [id], or drops them when null; [frames] and [areas] hold their union. */
    fun place(id: String, part: Any, frame: Rect?, area: Rect?) {
        val placed = parts.getOrPut(id) { mutableMapOf() }
        if (frame == null || area == null) placed.remove(part) else placed[part] = frame to area
        if (placed.isEmpty()) {
            frames.remove(id)
            areas.remove(id)
        } else {
            frames[id] = placed.values.map { it.first }.reduce(::union)
            areas[id] = placed.values.map { it.second }.reduce(::union)
        }
    }

    private fun union(a: Rect, b: Rect): Rect = if (a.isEmpty) b else if (b.isEmpty) a
        else Rect(minOf(a.left, b.left), minOf(a.top, b.top), maxOf(a.right, b.right), maxOf(a.bottom, b.bottom))
}
