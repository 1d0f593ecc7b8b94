package com.lorlanix

/**
 * Compile-time build configuration constants.
 */
internal object BuildConfig {
    const val IS_PUBLIC_BUILD   = true
    const val IS_APP_STORE_BUILD = false
    /**
     * The program's one version string; AppUpdateChecker.APP_VERSION, which update comparisons
     * use, is this value.
     */
    const val APP_VERSION        = "2.7.0"
}
