package com.lorlanix.ui.manual

/** Position of a block within its chapter card. */
internal enum class CardPos { NONE, TOP, MIDDLE, BOTTOM, SINGLE }
