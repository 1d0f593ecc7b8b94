/*
 * Pairs a recent project's display name with its path for serialization.
 */
package com.lorlanix.persistence

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer covering both constructor properties.
 */
@Serializable
data class RecentProject(val name: String, val path: String)
