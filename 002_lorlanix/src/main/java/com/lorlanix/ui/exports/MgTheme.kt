package com.lorlanix.ui.exports

import java.awt.Color

/**
 * Data class equality compares logoPng by array reference, not by its contents.
 */
internal data class MgTheme(
    val accent: Color,
    val darkBg: Color,
    val coverIntroBg: Color,
    val coverNoteBg: Color,
    val panelBg: Color,
    val logoPng: ByteArray?
)
