/*
 * Names the four stages an update can be in, including failure.
 */
package com.lorlanix

enum class UpdateState { AVAILABLE, DOWNLOADING, CONFIRMING, ERROR }
