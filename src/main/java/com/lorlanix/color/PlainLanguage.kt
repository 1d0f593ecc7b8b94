/*
 * Turns a MatchResult into a plain paragraph for non-specialists, and lists measuring conditions,
 * each with its reason. summary names the shared target and rounded peak white, then the
 * brightness-limiting wall and what share each other wall gives up, then how far colours reach and
 * which walls hold them back.
 */
package com.lorlanix.color

import kotlin.math.roundToInt

/** Text for people who don't speak colour science. */
object PlainLanguage {
    /** What has to be true while measuring, each with why. */
    val conditionsChecklist: List<Pair<String, String>> = listOf(
        "Walls warmed up for 30 minutes" to "LED output and colour drift while panels heat up; measure them as they will run.",
        "Room light as it will be for the show" to "Light falling on the panels lifts black and tints every reading.",
        "Meter square to the wall, same spot every time" to "LED colour changes with viewing angle.",
        "Processor effects off" to "Dynamic contrast and eco modes change the output with the content, so readings stop adding up.",
        "Show brightness set" to "Many panels shift colour with drive level.",
        "One meter for every wall" to "Two meters can disagree by more than two walls should.",
    )

    /**
     * The result as a paragraph for a production meeting; [nameOf] gives a wall's name for its id.
     */
    fun summary(result: MatchResult, nameOf: (String) -> String): String = buildString {
        val peak = result.peakNits.roundToInt()
        append("All ${result.walls.size} walls can be set to show the same picture: ${result.targetName}, ")
        append("with white at $peak nits. ")
        append("${nameOf(result.brightnessLimitedBy)} is the dimmest at that white, so it sets the brightness")
        // A wall's loss is 1 - peakNits / peakAtTarget. For example, 400 nits shared against a
        // 500-nit wall gives "20%". The limiting wall and walls with no peak are skipped, so there
        // is never a division by zero.
        val losses = result.walls.filter { it.wallId != result.brightnessLimitedBy && it.peakAtTarget > 0 }
            .map { "${nameOf(it.wallId)} gives up ${percent(1 - result.peakNits / it.peakAtTarget)}" }
        append(if (losses.isEmpty()) ". " else ": ${losses.joinToString()}. ")
        val coverage = result.requestedCoverage
        // The hues are grouped per wall, in the form "A on red and green; B on blue".
        val limits = result.gamutLimits.groupBy({ it.wallId }, { it.hue })
            .entries.joinToString("; ") { (id, hues) -> "${nameOf(id)} on ${hues.joinToString(" and ")}" }
        when {
            // A requested coverage with no limits means the full target is reached. A coverage
            // with limits reports its share. A null coverage falls to the native wording.
            coverage != null && result.gamutLimits.isEmpty() -> append("Every wall reaches all of ${result.targetName}.")
            coverage != null -> append("Together they reach ${percent(coverage)} of ${result.targetName}; " +
                "the most saturated colours are held back by $limits.")
            else -> append("Colours go as far as every wall can follow, held back by $limits.")
        }
    }

    /**
     * Rounds to the nearest whole percent, so 0.204 gives "20%".
     */
    private fun percent(share: Double): String = "${(share * 100).roundToInt()}%"
}
