package com.lorlanix.livemonitor

/**
 * A cable link between two processors, [from] and [to], with [ok] telling
 * whether the link is healthy.
 */
internal data class CableLink(val from: String, val to: String, val ok: Boolean)
