/*
 * Opens the host's network settings UI by choosing a list of candidate commands from the os.name
 * property, then starting them in order until one process launches.
 */
package com.lorlanix.livemonitor

/**
 * Open the host OS's network settings pane, trying each known command in turn
 * until one of them starts. Silent on error.
 */
fun openNetworkSettings() {
    // A missing property becomes an empty string, which matches neither branch and so falls to the
    // Linux-style command list.
    val os = (System.getProperty("os.name") ?: "").lowercase()
    val attempts: List<Array<String>> = when {
        os.contains("mac") -> listOf(
            arrayOf("open", "x-apple.systempreferences:com.apple.Network-Settings.extension"),
            arrayOf("open", "x-apple.systempreferences:com.apple.preference.network"),
            arrayOf("open", "/System/Library/PreferencePanes/Network.prefPane"),
        )
        os.contains("win") -> listOf(
            arrayOf("cmd", "/c", "start", "ms-settings:network-ethernet"),
            arrayOf("cmd", "/c", "start", "ncpa.cpl"),
            arrayOf("cmd", "/c", "start", "ms-settings:network"),
        )
        else -> listOf(
            arrayOf("gnome-control-center", "network"),
            arrayOf("nm-connection-editor"),
            arrayOf("xdg-open", "settings://network"),
        )
    }
    for (cmd in attempts) {
        // Success means only that the process started without throwing; a launched command that
        // later fails still ends the loop.
        val ok = runCatching {
            ProcessBuilder(*cmd).start()
            true
        }.getOrDefault(false)
        if (ok) return
    }
}
