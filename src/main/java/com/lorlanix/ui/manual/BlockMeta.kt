/*
 * Pairs a chapter number with a block's CardPos within that chapter's card.
 */
package com.lorlanix.ui.manual

internal data class BlockMeta(val chapter: Int, val card: CardPos)
