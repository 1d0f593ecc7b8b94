package com.lorlanix.color

import com.lorlanix.models.ProcessorType

/** How a processor brings its wall to a shared colour target (the Result step's "Correction methods"). */
enum class CorrectionMethod(val label: String) {
    /** The processor holds the target and each panel corrects to it. */
    NATIVE_TARGET("Native target"),

    /** A lookup table in the video path, applied to the whole raster. */
    LUT_3D("3D LUT"),
}

/** What a processor type offers for colour: its method and the feature that does it. */
data class ProcessorColorCapability(val method: CorrectionMethod, val feature: String) {
    /** Each panel corrects to the target itself, so mixed tile batches stop mattering. */
    val perPanel: Boolean get() = method == CorrectionMethod.NATIVE_TARGET
}

/** One processor's line in the plan. */
data class PlanEntry(val label: String, val processor: String, val capability: ProcessorColorCapability)

/** The correction method of each processor in the match, and what the mix of methods means. */
data class CapabilityPlan(val entries: List<PlanEntry>, val notes: List<String>)

object ProcessorColor {
    fun capabilityOf(type: ProcessorType): ProcessorColorCapability = when (type) {
        ProcessorType.BROMPTON_SX40, ProcessorType.BROMPTON_S8 ->
            ProcessorColorCapability(CorrectionMethod.NATIVE_TARGET, "DynaCal")
        ProcessorType.MEGAPIXEL_HELIOS -> ProcessorColorCapability(CorrectionMethod.NATIVE_TARGET, "custom gamut")
        ProcessorType.NOVASTAR_MX40 -> ProcessorColorCapability(CorrectionMethod.LUT_3D, "3D LUT")
    }

    /** The plan for processors given as (label, type). */
    fun planFor(units: List<Pair<String, ProcessorType>>): CapabilityPlan {
        val entries = units.map { (label, type) -> PlanEntry(label, type.displayName, capabilityOf(type)) }
        val notes = buildList {
            val luts = entries.filter { it.capability.method == CorrectionMethod.LUT_3D }
            if (luts.isNotEmpty()) add("A 3D LUT corrects the whole raster at once, so every screen on " +
                "${luts.joinToString { it.label }} gets the same correction.")
            if (entries.map { it.capability.method }.distinct().size > 1) add("The processors use different " +
                "methods; each is set to the same shared target, so the walls still agree.")
        }
        return CapabilityPlan(entries, notes)
    }
}
