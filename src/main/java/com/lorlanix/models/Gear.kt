package com.lorlanix.models

import java.util.UUID
import kotlin.math.ceil
import kotlinx.serialization.Serializable

/**
 * One line of the gear list: [calculated] pieces plus [spare] of item [name]. [screenID] is the
 * processor-group key of a per-screen line, null for a project line. [caseSize] pieces go in one
 * case (0: no case). [notes] is the generated description; [userNote] the user's own note.
 * [clientID] names where a hand-added line came from.
 */
data class GearItem(
    val screenID: String?,
    val name: String,
    val category: GearCategory,
    val calculated: Int,
    val spare: Int,
    val caseSize: Int,
    val notes: String,
    val inStock: Int? = null,
    val userNote: String = "",
    val clientID: String? = null,
) {
    /** Sort position inside its category; hand-added lines come after the calculated ones. */
    var insertionOrder: Int = 0

    val total: Int get() = calculated + spare

    val casesNeeded: Int get() = if (caseSize > 0) ceil(total.toDouble() / caseSize).toInt() else 0

    /** Override and note key: the name for a project line, screen and name for a per-screen line. */
    val key: String get() = gearKey(screenID, name)

    /** Declaration order is print order. */
    @Serializable
    enum class GearCategory(val rawValue: String) {
        TILES("Tiles"),
        RIGGING("Rigging"),
        SIGNAL("Signal"),
        POWER("Power"),
        PROCESSING("Processing"),
        ACCESSORIES("Accessories"),
        OTHER("Other"),
        /** Listed in an inventory but never printed. */
        INVENTORY_ONLY("Inventory Only");

        companion object {
            /** The category named [s] (raw value or constant name, any case); anything else is [OTHER]. */
            fun from(s: String): GearCategory = s.trim().let { t ->
                entries.firstOrNull { it.rawValue.equals(t, true) || it.name.equals(t, true) } ?: OTHER
            }
        }
    }
}

/** Separates screen and name in a per-screen [GearItem.key]. */
const val GEAR_KEY_SEPARATOR = "::"

fun gearKey(screenID: String?, name: String): String = if (screenID == null) name else "$screenID$GEAR_KEY_SEPARATOR$name"

/**
 * The user's changes to one gear line: its quantity and spare (null keeps the calculated value),
 * a note, and a description in place of the generated one.
 */
@Serializable
data class GearOverride(
    val qty: Int? = null,
    val spare: Int? = null,
    val userNote: String? = null,
    val description: String? = null,
) {
    val isEmpty: Boolean get() = qty == null && spare == null && userNote.isNullOrEmpty() && description == null
}

/**
 * An item added to the gear list by hand from client inventory [clientID]: [qty] pieces and
 * [spare], on screen [screenUnitID] (a screen id; null for the whole project).
 */
@Serializable
data class ManualAddition(
    val id: String = UUID.randomUUID().toString(),
    val clientID: String,
    val itemName: String,
    val qty: Int,
    val spare: Int = 0,
    val category: GearItem.GearCategory = GearItem.GearCategory.OTHER,
    val screenUnitID: String? = null,
)
