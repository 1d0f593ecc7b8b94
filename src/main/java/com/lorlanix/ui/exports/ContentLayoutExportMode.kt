/*
 * Defines the content layout export modes, each pairing a display label with a description;
 * PER_SCREEN_AND_PARTS is described as PER_SCREEN's output plus individual member comps.
 */
package com.lorlanix.ui.exports

enum class ContentLayoutExportMode(val label: String, val desc: String) {
  PER_SCREEN(
    "Per Screen / Group",
    "One design comp per standalone screen and per combined group. Recommended for most projects.",
  ),
  FULL_RASTER(
    "Full Raster",
    "A single canvas spanning all screens at their physical layout positions. " +
    "Content wraps across every screen.",
  ),
  PER_SCREEN_AND_PARTS(
    "Per Screen + Individuals",
    "Per screen / group, plus individual comps for each member screen within combined groups.",
  ),
  ;
}
