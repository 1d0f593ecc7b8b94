package com.lorlanix.ui

import com.lorlanix.models.ScreenWall

/** The name shown for a screen: its own, else "Screen N" by its place in [allWalls]. */
fun screenDisplayName(wall: ScreenWall, allWalls: List<ScreenWall>): String =
    wall.name.ifEmpty {
        val index = allWalls.indexOfFirst { it.id == wall.id }
        if (index >= 0) "Screen ${index + 1}" else "Screen"
    }

/** The name shown for a group: its group name, else its screens' names joined with " + ". */
fun groupLabel(walls: List<ScreenWall>, allWalls: List<ScreenWall>): String =
    walls.firstOrNull { it.groupName.isNotEmpty() }?.groupName
        ?: walls.joinToString(" + ") { screenDisplayName(it, allWalls) }
