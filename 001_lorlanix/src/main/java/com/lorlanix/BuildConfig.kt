package com.lorlanix

/**
 * Compile-time build configuration constants.
 */
internal object BuildConfig {
    const val IS_PUBLIC_BUILD   = true
    const val IS_APP_STORE_BUILD = false
    /**
     * Same value as AppUpdateChecker.APP_VERSION, which update comparisons use.
     */
    const val APP_VERSION        = "2.0.4"
}
