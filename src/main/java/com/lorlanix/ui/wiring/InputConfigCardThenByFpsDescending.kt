package com.lorlanix.ui.wiring

import com.lorlanix.models.VideoStandard
import java.util.Comparator

/** Falls back to descending frame rate when [previous] sees a tie. */
internal class InputConfigCardThenByFpsDescending(private val previous: Comparator<VideoStandard>) : Comparator<VideoStandard> {
    override fun compare(
        a: VideoStandard,
        b: VideoStandard,
    ): Int {
        // Frame rate only decides ties, e.g. two 1920x1080 entries at different rates.
        val cmp = previous.compare(a, b)
        return if (cmp != 0) {
            cmp
        } else {
            compareValues(b.fps, a.fps) // descending fps
        }
    }
}
