/*
 * Enumerates the positions the tour can choose for a callout.
 */
package com.lorlanix.ui.tour

enum class CalloutPosition { AUTO, BELOW, ABOVE, RIGHT, CENTER }
