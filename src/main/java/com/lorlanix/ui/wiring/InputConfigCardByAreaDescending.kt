package com.lorlanix.ui.wiring

import com.lorlanix.models.VideoStandard
import java.util.Comparator

/** Sorts video standards by pixel area, largest first. */
internal class InputConfigCardByAreaDescending : Comparator<VideoStandard> {
    /**
     * Widening to Long avoids Int overflow, since 65536 times 65536 exceeds Int.
     */
    override fun compare(
        a: VideoStandard,
        b: VideoStandard,
    ): Int = compareValues(b.width.toLong() * b.height, a.width.toLong() * a.height)
}
