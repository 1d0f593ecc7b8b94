/*
 * Downloads, verifies, caches and launches platform installers for an app update, and keeps its
 * bookkeeping in user Preferences. download streams the installer to the temp directory and checks
 * its length and optional SHA-256. It then records the path and version so that cachedInstaller
 * can reuse the file for the same version. stage records a file to install later;
 * applyStagedOnQuit reads and clears that record before handing the file to the platform
 * installer, and installAndQuit installs immediately and then exits the JVM. The mac and windows
 * paths write a temporary script and start it without waiting, so the app can exit before the
 * replacement runs.
 */
package com.lorlanix

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.prefs.Preferences
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateInstaller {

    /**
     * Lazily opened, so Preferences is not touched until the first cache or stage call; every key
     * below lives in this one node.
     */
    private val prefs: Preferences by lazy {
        java.util.prefs.Preferences.userRoot().node("com/lorlanix/installer")
    }

    /**
     * The cache pair and the staged pair are independent: clearCache never touches the staged
     * keys, and clearStaged never touches the cache keys.
     */
    private const val PATH_KEY = "installerPath"
    private const val VERSION_KEY = "installerVersion"
    private const val STAGED_PATH_KEY = "stagedPath"
    private const val STAGED_VERSION_KEY = "stagedVersion"

    /**
     * Returns the file only when the stored version equals update.version and the file is
     * non-empty; a missing or empty file yields null but leaves the entry in place. When
     * update.sha256 is null, no hash is computed.
     */
    fun cachedInstaller(update: AppUpdateChecker.UpdateInfo): File? {
        val path = prefs.get(PATH_KEY, "")
        val version = prefs.get(VERSION_KEY, "")
        if (path.isNotEmpty() && version == update.version) {
            val file = File(path)
            if (file.exists() && file.length() > 0) {
                // A cached file that no longer matches the published checksum must not be
                // installed — drop it and forget the cache entry.
                val expected = update.sha256
                // Case is ignored because sha256Of yields lowercase hex while the published digest
                // may be uppercase.
                if (expected != null && !sha256Of(file).equals(expected, ignoreCase = true)) {
                    file.delete()
                    clearCache()
                    return null
                }
                return file
            }
        }
        return null
    }

    private fun cacheInstaller(update: AppUpdateChecker.UpdateInfo, file: File) {
        prefs.put(PATH_KEY, file.absolutePath)
        prefs.put(VERSION_KEY, update.version)
    }

    fun clearCache() {
        prefs.remove(PATH_KEY)
        prefs.remove(VERSION_KEY)
    }

    /**
     * Runs on the IO dispatcher. Progress is a fraction of the advertised length: with a
     * Content-Length of 4,000,000, onProgress receives 0.25 after 1,000,000 bytes. Throws
     * IllegalStateException after deleting the file when it is short or fails its checksum.
     */
    suspend fun download(
        update: AppUpdateChecker.UpdateInfo,
        onProgress: (Float) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // Any platform other than "mac" or "windows" is treated as Debian-based.
        val ext = when (AppUpdateChecker.getPlatform()) {
            "mac" -> "dmg"
            "windows" -> "msi"
            else -> "deb"
        }
        // The name depends only on version and extension, so downloading the same version again
        // overwrites the earlier file.
        val dest = File(System.getProperty("java.io.tmpdir"), "LorlaNix${update.version}.$ext")
        val conn = URL(update.downloadUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        // Is -1 when the server sends no length; progress is then never reported, and the
        // completeness check below is skipped.
        val total = conn.contentLengthLong
        val totalF = total.toFloat()
        var read = 0L
        try {
            conn.inputStream.use { input ->
                dest.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var n: Int
                    // also stores the read count in n before the comparison, because a Kotlin
                    // assignment is not an expression.
                    while (input.read(buf).also { n = it } != -1) {
                        output.write(buf, 0, n)
                        read += n
                        if (total > 0) onProgress(read / totalF)
                    }
                }
            }
        } finally {
            // Runs even when streaming throws, so the connection is released before the exception
            // propagates; any partly written dest stays on disk in that case.
            conn.disconnect()
        }
        // If the server advertised a length, the bytes actually written must reach it,
        // otherwise the file is truncated.
        if (total > 0 && read < total) {
            dest.delete()
            error("Download incomplete: received $read of $total bytes")
        }
        // Tamper guard: never let a file that fails its published SHA-256 be cached or opened.
        val expected = update.sha256
        if (expected != null) {
            val actual = sha256Of(dest)
            if (!actual.equals(expected, ignoreCase = true)) {
                dest.delete()
                error("Downloaded file failed its checksum (expected $expected, got $actual)")
            }
        }
        // The cache is recorded only after both checks pass, so cachedInstaller never points at a
        // download that failed them.
        cacheInstaller(update, dest)
        dest
    }

    /** Streams [file] through SHA-256 and returns the lowercase hex digest. */
    fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var n: Int
            while (input.read(buf).also { n = it } > 0) digest.update(buf, 0, n)
        }
        // Each byte becomes two hex characters, so the 32-byte digest yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Only records the file; nothing is installed until applyStagedOnQuit runs.
     */
    fun stage(update: AppUpdateChecker.UpdateInfo, file: File) {
        prefs.put(STAGED_PATH_KEY, file.absolutePath)
        prefs.put(STAGED_VERSION_KEY, update.version)
    }

    /**
     * The empty-string default maps to null, so an unset key reads as no staged update.
     */
    fun stagedVersion(): String? = prefs.get(STAGED_VERSION_KEY, "").takeIf { it.isNotEmpty() }

    fun clearStaged() {
        prefs.remove(STAGED_PATH_KEY)
        prefs.remove(STAGED_VERSION_KEY)
    }

    /**
     * Clears the staged record before launching, so the same file is not retried on a later quit.
     * Returns true once an installer was started, and false when nothing was staged or starting
     * threw. Mac and Windows are told not to relaunch.
     */
    fun applyStagedOnQuit(): Boolean {
        return try {
            val path = prefs.get(STAGED_PATH_KEY, "")
            if (path.isEmpty()) return false
            val file = File(path)
            // A vanished or empty staged file just discards the record.
            if (!file.exists() || file.length() <= 0) { clearStaged(); return false }
            clearStaged()
            clearCache()
            // On Linux this blocks until dpkg finishes; on mac and windows it returns as soon as
            // the script process starts.
            when (AppUpdateChecker.getPlatform()) {
                "mac" -> installMac(file, relaunch = false)
                "windows" -> installWindows(file, relaunchAfter = false)
                else -> installLinux(file)
            }
            true
        } catch (t: Throwable) {
            System.err.println("LorlaNix: staged update failed to start: ${t.message}")
            clearStaged()
            false
        }
    }

    /**
     * Clears the cache first, so a later start cannot offer the installer being consumed;
     * exitProcess is reached only if the install call returns without throwing.
     */
    fun installAndQuit(file: File) {
        clearCache()
        when (AppUpdateChecker.getPlatform()) {
            "mac" -> installMac(file)
            "windows" -> installWindows(file)
            else -> installLinux(file)
        }
        exitProcess(0)
    }

    private fun installMac(dmg: File, relaunch: Boolean = true) {
        val appName = "LorlaNix.app"
        // The volume name used to find stale mounts under /Volumes, including suffixed ones that
        // start with it.
        val appVol = appName.removeSuffix(".app")
        val script = File(System.getProperty("java.io.tmpdir"), "lorlanix_update.sh")
        val log = File(System.getProperty("java.io.tmpdir"), "lorlanix_update.log")
        val dmgPath = dmg.absolutePath
        val scriptPath = script.absolutePath
        val logPath = log.absolutePath
        // When present, this line runs only after the replacement and the unmount, so the relaunch
        // opens the newly installed bundle.
        val relaunchCmd = if (relaunch) "/usr/bin/open \"/Applications/$appName\"\n" else ""
        // The script first restores a leftover .old bundle if a previous swap was interrupted,
        // detaches stale mounts of this app's image only, and attaches the DMG read-only with
        // no auto-open at an explicit mountpoint. The swap runs as one privileged command:
        // copy to .new before touching the live app, then move live aside, slot .new in and
        // drop the old bundle.
        script.writeText(
            "#!/bin/bash\n" +
            "exec >> \"$logPath\" 2>&1\n" +
            "echo \"--- update \$(date) ---\"\n" +
            "sleep 2\n" +
            "if [ ! -d \"/Applications/$appName\" ] && [ -d \"/Applications/$appName.old\" ]; then /bin/mv \"/Applications/$appName.old\" \"/Applications/$appName\"; fi\n" +
            "for v in \"/Volumes/$appVol\" \"/Volumes/$appVol\"*; do [ -d \"\$v\" ] && /usr/bin/hdiutil detach \"\$v\" -force -quiet 2>/dev/null; done\n" +
            "MNT=\$(/usr/bin/mktemp -d /tmp/lorlanix_update.XXXXXX)\n" +
            "if ! /usr/bin/hdiutil attach \"$dmgPath\" -nobrowse -readonly -noautoopen -mountpoint \"\$MNT\" >/dev/null 2>&1; then echo 'mount failed (attach)'; /bin/rmdir \"\$MNT\" 2>/dev/null; exit 1; fi\n" +
            "if [ ! -d \"\$MNT/$appName\" ]; then echo 'mount failed (app not found)'; /usr/bin/hdiutil detach \"\$MNT\" -force -quiet 2>/dev/null; /bin/rmdir \"\$MNT\" 2>/dev/null; exit 1; fi\n" +
            "echo \"mounted at \$MNT\"\n" +
            "REPLACE_CMD=\"/bin/rm -rf '/Applications/$appName.new' '/Applications/$appName.old' && /bin/cp -R '\$MNT/$appName' '/Applications/$appName.new' && /bin/mv '/Applications/$appName' '/Applications/$appName.old' && /bin/mv '/Applications/$appName.new' '/Applications/$appName' && /bin/rm -rf '/Applications/$appName.old'\"\n" +
            "/usr/bin/osascript -e \"do shell script \\\"\$REPLACE_CMD\\\" with administrator privileges\" \\\n" +
            "  || eval \"\$REPLACE_CMD\"\n" +
            "echo \"replace exit=\$?\"\n" +
            "/usr/bin/hdiutil detach \"\$MNT\" -force -quiet 2>&1\n" +
            "/bin/rmdir \"\$MNT\" 2>/dev/null\n" +
            relaunchCmd +
            "/bin/rm -f \"$dmgPath\"\n" +
            "echo \"--- done \$(date) ---\"\n" +
            "/bin/rm -f \"$scriptPath\"\n"
        )
        // The script appends all its output to the log, waits two seconds so the app can exit, and
        // falls back to an unprivileged run if the osascript call fails. It ends by deleting the
        // DMG and then itself.
        script.setExecutable(true)
        // Not waited on, and its output is not read here; the script reports through its own log.
        ProcessBuilder("bash", scriptPath).redirectErrorStream(true).start()
    }

    private fun installWindows(msi: File, relaunchAfter: Boolean = true) {
        // Path of the running executable, used to relaunch after msiexec; a null here disables
        // relaunch.
        val exePath = ProcessHandle.current().info().command().orElse(null)
        val script = File(System.getProperty("java.io.tmpdir"), "lorlanix_update.bat")
        val log = File(System.getProperty("java.io.tmpdir"), "lorlanix_update.log")
        // The app is relaunched only when msiexec exits with errorlevel 0.
        val relaunchCmd = if (relaunchAfter && exePath != null)
            "if %errorlevel%==0 start \"\" \"$exePath\"\r\n" else ""
        // Uses CRLF line endings for cmd. The two-second timeout lets the app exit before msiexec
        // replaces its files, and /l*v writes a verbose log to the shared log path.
        script.writeText(
            "@echo off\r\n" +
            "timeout /t 2 /nobreak >nul\r\n" +
            "msiexec /i \"${msi.absolutePath}\" /qb!- /norestart /l*v \"${log.absolutePath}\"\r\n" +
            relaunchCmd +
            "del \"${msi.absolutePath}\"\r\n"
        )
        // Started without waiting, so installAndQuit can exit while the batch file runs.
        ProcessBuilder("cmd", "/c", script.absolutePath).start()
    }

    private fun installLinux(deb: File) {
        // pkexec asks for authorization, inheritIO shares this process's console, and waitFor
        // blocks until dpkg exits.
        ProcessBuilder("pkexec", "dpkg", "-i", deb.absolutePath).inheritIO().start().waitFor()
    }
}
