package com.lorlanix.color

enum class VideoLevels(val label: String) { FULL("Full 0–255"), LIMITED("Limited 16–235") }

enum class ChromaSampling(val label: String) { C444("4:4:4"), C422("4:2:2") }

enum class ColourFlag(val label: String) { REC709("Rec.709"), REC2020("Rec.2020") }

/** How one processor is fed: the source and output feeding it, and what the signal carries. */
data class SignalPath(
    val unitKey: String,
    val unitLabel: String,
    /** The source feeding it, e.g. a media server or switcher. */
    val source: String,
    /** The source's output number; null when not known. */
    val output: Int?,
    val levels: VideoLevels = VideoLevels.FULL,
    val chroma: ChromaSampling = ChromaSampling.C444,
    val flag: ColourFlag = ColourFlag.REC709,
    val bitDepth: Int = 10,
)

/** A blocker changes the picture before any colour correction and must be fixed before measuring. */
enum class FindingLevel { BLOCKER, WARNING }

data class SignalFinding(val level: FindingLevel, val message: String)

data class SignalAuditResult(val findings: List<SignalFinding>) {
    val blockers: List<SignalFinding> get() = findings.filter { it.level == FindingLevel.BLOCKER }
}

/** Compares the signal paths of the walls to be matched. */
object SignalPathAudit {
    fun audit(paths: List<SignalPath>): SignalAuditResult = SignalAuditResult(buildList {
        // A setting that differs between walls: every value with the walls that get it.
        fun <T> differs(what: String, level: FindingLevel, key: (SignalPath) -> T, label: (T) -> String) {
            val byValue = paths.groupBy(key)
            if (byValue.size > 1) add(SignalFinding(level, "$what differ: " +
                byValue.entries.joinToString("; ") { (v, ps) -> "${label(v)} on ${ps.joinToString { it.unitLabel }}" }))
        }
        differs("Video levels", FindingLevel.BLOCKER, { it.levels }) { it.label }
        differs("Colour space flags", FindingLevel.BLOCKER, { it.flag }) { it.label }
        differs("Chroma sampling", FindingLevel.WARNING, { it.chroma }) { it.label }
        differs("Bit depths", FindingLevel.WARNING, { it.bitDepth }) { "$it-bit" }
        paths.filter { it.chroma == ChromaSampling.C422 }.forEach {
            add(SignalFinding(FindingLevel.WARNING, "${it.unitLabel} gets 4:2:2: half the colour detail, so edges and text soften."))
        }
        paths.filter { it.bitDepth < 10 }.forEach {
            add(SignalFinding(FindingLevel.WARNING, "${it.unitLabel} gets ${it.bitDepth}-bit: slow gradients will band."))
        }
        paths.filter { it.source.isBlank() }.forEach {
            add(SignalFinding(FindingLevel.WARNING, "${it.unitLabel}: no source named, so its path can't be checked."))
        }
        // Walls on one output can only be corrected upstream together.
        paths.filter { it.source.isNotBlank() && it.output != null }
            .groupBy { it.source.trim().lowercase() to it.output }.values.filter { it.size > 1 }.forEach { ps ->
                add(SignalFinding(FindingLevel.WARNING, "${ps.joinToString { it.unitLabel }} share " +
                    "${ps.first().source.trim()} output ${ps.first().output}: a correction upstream can't treat them apart."))
            }
    })
}
