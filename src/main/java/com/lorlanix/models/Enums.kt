package com.lorlanix.models

import kotlinx.serialization.Serializable

/** Corner fixture positions on a wall (rounded corner pieces). */
@Serializable
enum class CornerPosition(val rawValue: String, val label: String) {
    TL("tl", "Top Left"), TR("tr", "Top Right"), BL("bl", "Bottom Left"), BR("br", "Bottom Right");

    val isTop: Boolean get() = this == TL || this == TR
    val isLeft: Boolean get() = this == TL || this == BL
}

/** Small triangle fixture positions. */
@Serializable
enum class TrianglePosition(val rawValue: String, val label: String) {
    TL("tl", "Top Left"), TR("tr", "Top Right"), BL("bl", "Bottom Left"), BR("br", "Bottom Right");

    val isTop: Boolean get() = this == TL || this == TR
}

/** Big triangle fixture positions. */
@Serializable
enum class BigTrianglePosition(val label: String) {
    TL("Top Left"), TR("Top Right"), BL("Bottom Left"), BR("Bottom Right"),
}

/** What a special fixture is. */
enum class FixtureKind { ROUND_CORNER, TRIANGLE, BIG_TRIANGLE }

/** Where a curved wall bends: at the seams between panels, or at both edges of each panel. */
@Serializable
enum class CurveMode(val label: String) { SEAMS("Seams"), INTRA_PANEL("Edges") }

/** Flown from a bar, or stacked on the ground. */
@Serializable
enum class RiggingMethod(val label: String) { HANGING("Hanging"), GROUND_STACK("Ground Stack") }

/** Video bit depth of the signal. */
@Serializable
enum class BitDepth(val bits: Int) {
    EIGHT(8), TEN(10), TWELVE(12);

    val label: String get() = "$bits-bit"
}

/** Refresh rate of the signal. */
@Serializable
enum class Frequency(val hz: Int) {
    HZ_24(24), HZ_25(25), HZ_30(30), HZ_50(50), HZ_60(60), HZ_120(120);

    val hzLabel: String get() = "$hz Hz"
    val hzValue: Double get() = hz.toDouble()
}

/** The input video format the processor receives. */
@Serializable
enum class VideoStandard(val width: Int, val height: Int, val fps: Int, val label: String) {
    HD_1080P50(1920, 1080, 50, "1080p50"),
    HD_1080P60(1920, 1080, 60, "1080p60"),
    UHD_2160P30(3840, 2160, 30, "2160p30"),
    UHD_2160P60(3840, 2160, 60, "2160p60"),
}
