package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** A logo image (PNG bytes) that exports can place on grids and pages. */
@Serializable
data class LogoEntry(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String,
    val imageData: ByteArray? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is LogoEntry && id == other.id && name == other.name && imageData.contentEquals(other.imageData)

    override fun hashCode(): Int = 31 * (31 * id.hashCode() + name.hashCode()) + imageData.contentHashCode()
}
