/*
 * Holds fixed card bodies as composable lambdas, each an extension on ColumnScope, so a caller
 * must invoke one inside a Column or another ColumnScope receiver. Each body is built by calling
 * Para, Term, Scale or Readout with literal text, and the children appear top to bottom in call
 * order. One body instead builds its rows from PlainLanguage.conditionsChecklist. The lambdas
 * share no state and take no parameters, and each property is assigned once, when the object is
 * first initialized.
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
 * Fixed bodies for the Color Lab training and context cards.
 */
internal object ComposableSingletons {

    /**
     * Lays out one lead paragraph followed by four term entries about input signal settings. The
     * bit-depth figures follow from powers of two: 8 bits give 2^8 = 256 levels and 10 bits give
     * 2^10 = 1024. For the two video ranges, full spans 256 codes (0 to 255) while limited spans
     * 220 (16 to 235).
     */
    val lambda1722029197: @Composable (ColumnScope.() -> Unit) = {
        Para(
            "Every one of these settings changes the picture before the color engine sees it. " +
                "Correcting color at the panel cannot undo a difference that arrived with the signal.",
        )
        Term(
            "Video levels",
            "Full range uses 0–255 for black to white; limited uses 16–235. Send full-range " +
                "video to a processor expecting limited and black turns grey, white clips, and " +
                "everything between is stretched.",
        )
        Term(
            "Chroma sampling",
            "4:4:4 carries color for every pixel. 4:2:2 carries it for every other one, halving " +
                "color detail horizontally. Flat fields survive; edges and text don't.",
        )
        Term(
            "Color space flag",
            "Metadata telling the processor how to interpret the numbers. The same signal " +
                "labelled Rec.2020 renders far less saturated than one labelled Rec.709.",
        )
        Term(
            "Bit depth",
            "How many steps between black and white. 8-bit gives 256 and bands on slow " +
                "gradients; 10-bit gives 1024 and generally doesn't.",
        )
    }

    /**
     * Lists four correction routes as term entries with no lead paragraph. The entries run from
     * the route with the most control over color down to the fallback used when the wall itself
     * offers nothing.
     */
    val lambda697581453: @Composable (ColumnScope.() -> Unit) = {
        Term(
            "Native target",
            "The processor holds a color target itself and each panel corrects to it: Brompton " +
                "DynaCal, Megapixel custom gamut. Best case: adjustable live, no LUT slot used, and " +
                "mixed tile batches stop mattering.",
        )
        Term(
            "3D LUT",
            "A lookup table loaded into the video path. Full correction, but it applies to the " +
                "whole raster at once, so it cannot treat two screens on one processor differently.",
        )
        Term(
            "White only",
            "Older senders give brightness, color temperature and gamma. White point and " +
                "brightness will match; the gamut stays exactly where the panels put it.",
        )
        Term(
            "Upstream",
            "Nothing usable at the wall, so the correction goes into the Aquilon output feeding " +
                "it, which only works if that wall has an output to itself.",
        )
    }

    /**
     * Lays out an explanatory paragraph, then four Scale rows, then a closing paragraph. The rows
     * split at Delta E 1, 2 and 3, so a measured 1.5 reads as the second band ("visible only if
     * you look for it"). The 1.0 and 2.5 thresholds in the closing paragraph are only stated as
     * text here; this lambda neither computes nor checks them.
     */
    val lambda878293587: @Composable (ColumnScope.() -> Unit) = {
        Para(
            "Delta E, written \u0394E, and said \"delta E\", is a single number for how " +
                "different two colors look. The scale is perceptual, so it already accounts for " +
                "the eye being far pickier about some colors than others.",
        )
        Scale("under 1", "Invisible, even side by side")
        Scale("1 – 2", "Visible only if you look for it")
        Scale("2 – 3", "A careful eye finds it on a matching surface")
        Scale("over 3", "Obvious, these won't read as one picture")
        Para(
            "Panels that abut are judged harder than screens across a room, so ColorLab treats " +
                "anything past Delta E 1.0 between screens on one processor as worth a decision, " +
                "and past 2.5 as beyond what a shared correction can reconcile.",
        )
    }

    /**
     * Made of two paragraphs and no term entries. The first explains why a correction has to be
     * measured on the tiles in use. The second explains why a correction applied in the
     * processor's video path cannot vary from one panel to another.
     */
    val lambda1444960644: @Composable (ColumnScope.() -> Unit) = {
        Para(
            "LED tiles are calibrated at the factory, and that calibration is done per " +
                "production run. Two runs of the same product are not the same display, which is " +
                "why a shared library of per-product corrections would not work, and why this has " +
                "to be measured on the tiles actually in front of you.",
        )
        Para(
            "The fix is panel-level calibration: Brompton Hydra, NovaStar CC3, where each tile is " +
                "brought to a common target by its own receiver card. A processor LUT cannot do it: " +
                "it sits in the video path, before the raster is split to ports, so it never sees " +
                "which panel a pixel is going to.",
        )
    }

    /**
     * Made of two paragraphs that describe how to read the color solid plot. It shows text only
     * and draws none of the chart.
     */
    val lambda1133081386: @Composable (ColumnScope.() -> Unit) = {
        Para(
            "Up is lightness, out from the middle is saturation. Your target is drawn in its own " +
                "true colors with dots at the primaries and secondaries; references are plain outlines.",
        )
        Para(
            "A chromaticity triangle would show which hues a wall reaches and nothing about how " +
                "bright it gets there, so two walls could share a triangle exactly and look nothing " +
                "alike. The solid keeps both.",
        )
    }

    /**
     * Covers the two target choices as term entries, then a paragraph showing how they combine.
     * For example, choosing DCI-P3 as the gamut and D65 as the white point yields P3-D65.
     */
    val lambda945350751: @Composable (ColumnScope.() -> Unit) = {
        Term(
            "Gamut",
            "How saturated the wall can go. Comes from what the content was graded in," +
                "match the content, not the hardware's maximum, or colors land where nobody intended.",
        )
        Term(
            "White point",
            "What counts as white. Comes from the room, the cameras, or the deliverable. D65 unless something specific says otherwise.",
        )
        Para(
            "Choosing DCI-P3 and then D65 gives you P3-D65, which is what most people mean when " +
                "they say \"P3\" about a wall.",
        )
    }

    // Patch counts per measurement stage, with the total per wall below the divider.
    val lambda732134255: @Composable (ColumnScope.() -> Unit) = {
        Readout("Primaries", "3")
        Readout("White and black", "2")
        Readout("Grey ramp", "11")
        Readout("Additivity check", "4")
        Readout("Verification", "~10")
        Spacer(Modifier.height(6.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        Spacer(Modifier.height(6.dp))
        Readout("Per wall", "~30 patches", emphasis = true)
    }

    /**
     * Emits one Term for each checklist element, in list order, and emits nothing when the list is
     * empty. The destructuring needs each element to provide component1 and component2, as a Pair
     * does. The list is read every time this lambda runs, so the card always reflects its current
     * contents.
     */
    val lambda2078706020: @Composable (ColumnScope.() -> Unit) = {
        for ((item, why) in PlainLanguage.conditionsChecklist) Term(item, why)
    }

    /**
     * Made of two paragraphs that describe what the group result contains: the shared target,
     * which wall limits it, and the trade in gamut and brightness. The second paragraph mentions
     * the plain-language summary meant to be read aloud in a production meeting.
     */
    val lambda591119431: @Composable (ColumnScope.() -> Unit) = {
        Para(
            "The shared target every wall can reach, which wall is the limit and on what, and " +
                "what the group gives up in gamut and brightness to agree.",
        )
        Para("Plus a paragraph written to be read out in a production meeting, no jargon, and honest about the trade.")
    }
}
