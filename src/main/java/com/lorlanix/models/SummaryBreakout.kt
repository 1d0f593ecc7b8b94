package com.lorlanix.models

import java.util.UUID

/** A named part of the show that gets a summary PDF of its own (the screens assigned to it). */
data class SummaryBreakout(val id: UUID = UUID.randomUUID(), val name: String)
