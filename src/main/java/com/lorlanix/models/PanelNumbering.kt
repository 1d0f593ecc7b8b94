package com.lorlanix.models

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorlanix.platform.AppPreferences

/**
 * How a panel is named on grids, wiring views and exports. [example] is the name of the panel in
 * row 2, column 3.
 */
enum class PanelNumberStyle(val label: String, val example: String) {
    ROW_COLUMN("Row.Column", "2.3"),
    COLUMN_ROW("Column.Row", "3.2"),
    ROW_LETTER("Row letter, column number", "B3"),
    COLUMN_LETTER("Column letter, row number", "C2");

    /** The name of the panel in [row] and [col], both counted from 1. */
    fun format(row: Int, col: Int): String = when (this) {
        ROW_COLUMN -> "$row.$col"
        COLUMN_ROW -> "$col.$row"
        ROW_LETTER -> "${letters(row)}$col"
        COLUMN_LETTER -> "${letters(col)}$row"
    }

    private companion object {
        /** 1 is A, 26 is Z, 27 is AA. */
        fun letters(n: Int): String {
            var k = n
            val sb = StringBuilder()
            while (k > 0) {
                k--
                sb.insert(0, 'A' + k % 26)
                k /= 26
            }
            return sb.toString()
        }
    }
}

/** The user's panel numbering style, kept in the app preferences for the next start. */
object PanelNumbering {
    private const val KEY = "panelNumbering.style"

    /** Snapshot state, so grids and the preferences reading it follow a change at once. */
    var style: PanelNumberStyle by mutableStateOf(load())
        private set

    private fun load(): PanelNumberStyle =
        PanelNumberStyle.entries.firstOrNull { it.name == AppPreferences.get(KEY, "") } ?: PanelNumberStyle.ROW_COLUMN

    fun set(style: PanelNumberStyle) {
        this.style = style
        AppPreferences.put(KEY, style.name)
    }
}

/**
 * The label of the panel in visual [row] and column [col] (both from 0) of [wall], in the user's
 * style. In a combined group ([groupWalls] holding [wall]) the columns count on across the members
 * placed before it, left to right, so no two panels of the group share a name.
 */
fun panelNumberLabel(wall: ScreenWall, row: Int, col: Int, groupWalls: List<ScreenWall>): String {
    val before = groupWalls.takeWhile { it.id != wall.id }
    val offset = if (before.size < groupWalls.size) before.sumOf { it.widthPanels } else 0
    return PanelNumbering.style.format(row + 1, offset + col + 1)
}
