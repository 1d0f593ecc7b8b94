/*
 * Serializable preview image record with pixel dimensions and a derived size label.
 */
package com.lorlanix.persistence

import kotlinx.serialization.Serializable

@Serializable
data class PreviewImageEntry(
    val id: String,
    val name: String,
    val fileName: String,
    val width: Int,
    val height: Int,
    val bundled: Boolean = false,
) {
    /**
     * Has no backing field, so it isn't serialized; width 640 and height 480 give "640×480".
     */
    val sizeLabel: String get() = "${width}×${height}"
}
