/*
 * Holds fixed explanatory content blocks as top-level values of type @Composable ColumnScope.() ->
 * Unit, so a caller can invoke each one inside a Column to lay out its text. Each block is a fixed
 * sequence of calls to the text helpers Para, Term, Scale and Readout with literal strings. Only
 * ConditionsChecklist takes its content from elsewhere, iterating
 * PlainLanguage.conditionsChecklist. The blocks share no state and take no parameters, so the
 * order of calls inside a block is the only thing that sets the order on screen. Because they are
 * vals rather than functions, every call site reuses the same lambda instance.
 */
package com.lorlanix.ui.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorlanix.color.PlainLanguage

/**
 * A lead paragraph comes first, then one Term per setting; the figures quoted in the strings are
 * prose only and are not used by any code here.
 */
val SignalSettings: @Composable ColumnScope.() -> Unit = {
    Para("Every one of these settings changes the picture before the color engine sees it. Correcting color at the panel cannot undo a difference that arrived with the signal.")
    Term("Video levels",
        "Full range uses 0–255 for black to white; limited uses 16–235. Send full-range video to a processor expecting limited and black turns grey, white clips, and everything between is stretched.")
    Term("Chroma sampling",
        "4:4:4 carries color for every pixel. 4:2:2 carries it for every other one, halving color detail horizontally. Flat fields survive; edges and text don't.")
    Term("Color space flag",
        "Metadata telling the processor how to interpret the numbers. The same signal labelled Rec.2020 renders far less saturated than one labelled Rec.709.")
    Term("Bit depth",
        "How many steps between black and white. 8-bit gives 256 and bands on slow gradients; 10-bit gives 1024 and generally doesn't.")
}

val TargetOptions: @Composable ColumnScope.() -> Unit = {
    Term("Native target",
        "The processor holds a color target itself and each panel corrects to it — Brompton DynaCal, Megapixel custom gamut. Best case: adjustable live, no LUT slot used, and mixed tile batches stop mattering.")
    Term("3D LUT",
        "A lookup table loaded into the video path. Full correction, but it applies to the whole raster at once, so it cannot treat two screens on one processor differently.")
    Term("White only",
        "Older senders give brightness, color temperature and gamma. White point and brightness will match; the gamut stays exactly where the panels put it.")
    Term("Upstream",
        "Nothing usable at the wall, so the correction goes into the Aquilon output feeding it — which only works if that wall has an output to itself.")
}

/**
 * The Scale rows run in ascending ΔE bands, and the 1.0 and 2.5 thresholds in the closing
 * paragraph are text only, since nothing in this block compares against them.
 */
val DeltaEScale: @Composable ColumnScope.() -> Unit = {
    Para("Delta E — written ΔE, and said \"delta E\" — is a single number for how different two colors look. The scale is perceptual, so it already accounts for the eye being far pickier about some colors than others.")
    Scale("under 1", "Invisible, even side by side")
    Scale("1 – 2", "Visible only if you look for it")
    Scale("2 – 3", "A careful eye finds it on a matching surface")
    Scale("over 3", "Obvious — these won't read as one picture")
    Para("Panels that abut are judged harder than screens across a room, so ColorLab treats anything past Delta E 1.0 between screens on one processor as worth a decision, and past 2.5 as beyond what a shared correction can reconcile.")
}

val TileCalibration: @Composable ColumnScope.() -> Unit = {
    Para("LED tiles are calibrated at the factory, and that calibration is done per production run. Two runs of the same product are not the same display — which is why a shared library of per-product corrections would not work, and why this has to be measured on the tiles actually in front of you.")
    Para("The fix is panel-level calibration — Brompton Hydra, NovaStar CC3 — where each tile is brought to a common target by its own receiver card. A processor LUT cannot do it: it sits in the video path, before the raster is split to ports, so it never sees which panel a pixel is going to.")
}

val SolidView: @Composable ColumnScope.() -> Unit = {
    Para("Up is lightness, out from the middle is saturation. Your target is drawn in its own true colors with dots at the primaries and secondaries; references are plain outlines.")
    Para("A chromaticity triangle would show which hues a wall reaches and nothing about how bright it gets there — so two walls could share a triangle exactly and look nothing alike. The solid keeps both.")
}

/**
 * The closing Para describes combining the two Terms above, so it should stay after both of them.
 */
val GamutWhitePoint: @Composable ColumnScope.() -> Unit = {
    Term("Gamut",
        "How saturated the wall can go. Comes from what the content was graded in — match the content, not the hardware's maximum, or colors land where nobody intended.")
    Term("White point",
        "What counts as white. Comes from the room, the cameras, or the deliverable. D65 unless something specific says otherwise.")
    Para("Choosing DCI-P3 and then D65 gives you P3-D65, which is what most people mean when they say \"P3\" about a wall.")
}

/**
 * Every count is a literal string, and the total is not computed from the rows: 3 + 2 + 11 + 4 +
 * ~10 gives the ~30 on the last row, so changing any row count means editing the total by hand.
 */
val ContextCard: @Composable ColumnScope.() -> Unit = {
    Readout("Primaries", "3")
    Readout("White and black", "2")
    Readout("Grey ramp", "11")
    Readout("Additivity check", "4")
    Readout("Verification", "~10")
    Spacer(Modifier.height(6.dp))
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
    Spacer(Modifier.height(6.dp))
    Readout("Per wall", "~30 patches", primary = true)
}

val ConditionsChecklist: @Composable ColumnScope.() -> Unit = {
    PlainLanguage.conditionsChecklist.forEach { (item, why) ->
        Term(item, why)
    }
}

val SharedTarget: @Composable ColumnScope.() -> Unit = {
    Para("The shared target every wall can reach, which wall is the limit and on what, and what the group gives up in gamut and brightness to agree.")
    Para("Plus a paragraph written to be read out in a production meeting — no jargon, and honest about the trade.")
}
