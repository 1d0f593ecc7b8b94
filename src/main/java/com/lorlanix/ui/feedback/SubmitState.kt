/*
 * Phases of a feedback submission: idle, sending, success, or failure.
 */
package com.lorlanix.ui.feedback

internal enum class SubmitState { IDLE, SENDING, SUCCESS, FAILURE }
