/*
 * Downloads, verifies, caches and launches the platform installer for an app update. download
 * streams the file into the temp directory and deletes it if it is short or fails its checksum.
 * Only after both checks does it record the file's path and version in user preferences.
 * cachedInstaller reads those same two keys and hashes the file again before reusing it.
 * installAndQuit clears that record, starts the platform installer and ends the JVM, so the macOS
 * helper script replaces the app after this process is gone.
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
     * Lazy, so the preferences node is opened on first use. Both keys live here and are always
     * written together by cacheInstaller and removed together by clearCache.
     */
    private val prefs: Preferences by lazy {
        Preferences.userRoot().node("com/lorlanix/installer")
    }
    private const val PATH_KEY = "installerPath"
    private const val VERSION_KEY = "installerVersion"

    /** Returns a cached installer if it exists for this version and matches its published checksum. */
    fun cachedInstaller(update: AppUpdateChecker.UpdateInfo): File? {
        val path = prefs.get(PATH_KEY, "")
        val version = prefs.get(VERSION_KEY, "")
        // The empty default means nothing is cached. A different version means the file belongs to
        // another update and is ignored.
        if (path.isNotEmpty() && version == update.version) {
            val f = File(path)
            val expected = update.sha256
            // With no published checksum, hashing is skipped and only existence and non-zero
            // length are checked.
            if (f.exists() && f.length() > 0 && (expected == null || sha256Of(f).equals(expected, ignoreCase = true))) return f
        }
        return null
    }

    /** Downloads the installer for this version, reporting progress, and caches its location. */
    suspend fun download(
        update: AppUpdateChecker.UpdateInfo,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // Any platform other than mac or windows gets a .deb, matching the else branch in
        // installAndQuit.
        val ext = when (AppUpdateChecker.platform) {
            "mac"     -> "dmg"
            "windows" -> "msi"
            else      -> "deb"
        }
        // For example, version 2.1 on windows gives LorlaNix2.1.msi in the temp directory. An
        // existing file of that name is overwritten.
        val dest = File(System.getProperty("java.io.tmpdir"), "LorlaNix${update.version}.$ext")

        val conn = URL(update.downloadUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout    = 60_000

        // This is -1 when the server sends no Content-Length. Progress is then never reported and
        // the completeness check below is skipped.
        val totalBytes = conn.contentLengthLong
        var bytesRead  = 0L

        conn.inputStream.use { input ->
            dest.outputStream().use { output ->
                val buffer = ByteArray(8192)
                var n: Int
                while (input.read(buffer).also { n = it } != -1) {
                    output.write(buffer, 0, n)
                    bytesRead += n
                    // Reports a fraction from 0 to 1; for example, 4096 of 16384 bytes reports
                    // 0.25.
                    if (totalBytes > 0) onProgress(bytesRead.toFloat() / totalBytes)
                }
            }
        }
        conn.disconnect()

        // Catches a body that ended before the advertised length. The partial file is removed so
        // it cannot be reused.
        if (totalBytes > 0 && bytesRead < totalBytes.toLong()) {
            dest.delete()
            throw IllegalStateException("Download incomplete: received $bytesRead of ${totalBytes.toLong()} bytes")
        }
        // A file that fails its published SHA-256 is neither cached nor installed.
        val expected = update.sha256
        if (expected != null && !sha256Of(dest).equals(expected, ignoreCase = true)) {
            dest.delete()
            throw IllegalStateException("Downloaded file failed its checksum (expected $expected)")
        }

        // Recorded only after both checks pass, so a rejected file is never offered by
        // cachedInstaller.
        cacheInstaller(update, dest)
        dest
    }

    /** Streams [file] through SHA-256 and returns the lowercase hex digest. */
    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var n: Int
            // Stops when read returns -1 at end of stream, or 0.
            while (input.read(buffer).also { n = it } > 0) digest.update(buffer, 0, n)
        }
        // Each byte becomes two lowercase hex digits, so a byte of -1 gives "ff", and the digest
        // gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun installAndQuit(file: File) {
        // The cache is cleared before installing, so this file is not offered again even if the
        // install fails.
        clearCache()
        when (AppUpdateChecker.platform) {
            "mac"     -> installMac(file)
            "windows" -> installWindows(file)
            else      -> installLinux(file)
        }
        // Exits as soon as the installer is started. Only the Linux path waits for it to finish.
        exitProcess(0)
    }

    /**
     * The script waits two seconds and restores a leftover .old bundle. It detaches stale volumes
     * and mounts the dmg at a fresh temp directory. It copies the bundle to .new, then swaps via
     * .old, trying administrator privileges through osascript and falling back to a plain shell.
     * Finally it reopens the app and deletes the dmg and itself, appending all output to the log.
     */
    private fun installMac(dmg: File) {
        val appName = "LorlaNix.app"
        val appVol = appName.removeSuffix(".app") // volume folder is named "LorlaNix"
        val script = File(System.getProperty("java.io.tmpdir"), "lorlanix_update.sh")
        val log = File(System.getProperty("java.io.tmpdir"), "lorlanix_update.log")
        val dmgPath = dmg.absolutePath
        val scriptPath = script.absolutePath
        val logPath = log.absolutePath
        // Helper script that swaps the app bundle after this process has exited.
        script.writeText(
            """
            #!/bin/bash
            exec >> "$logPath" 2>&1
            echo "--- update ${'$'}(date) ---"
            sleep 2
            if [ ! -d "/Applications/$appName" ] && [ -d "/Applications/$appName.old" ]; then /bin/mv "/Applications/$appName.old" "/Applications/$appName"; fi
            for v in "/Volumes/$appVol" "/Volumes/$appVol"*; do [ -d "${'$'}v" ] && /usr/bin/hdiutil detach "${'$'}v" -force -quiet 2>/dev/null; done
            MNT=${'$'}(/usr/bin/mktemp -d /tmp/lorlanix_update.XXXXXX)
            if ! /usr/bin/hdiutil attach "$dmgPath" -nobrowse -readonly -noautoopen -mountpoint "${'$'}MNT" >/dev/null 2>&1; then echo 'mount failed (attach)'; /bin/rmdir "${'$'}MNT" 2>/dev/null; exit 1; fi
            if [ ! -d "${'$'}MNT/$appName" ]; then echo 'mount failed (app not found)'; /usr/bin/hdiutil detach "${'$'}MNT" -force -quiet 2>/dev/null; /bin/rmdir "${'$'}MNT" 2>/dev/null; exit 1; fi
            echo "mounted at ${'$'}MNT"
            REPLACE_CMD="/bin/rm -rf '/Applications/$appName.new' '/Applications/$appName.old' && /bin/cp -R '${'$'}MNT/$appName' '/Applications/$appName.new' && /bin/mv '/Applications/$appName' '/Applications/$appName.old' && /bin/mv '/Applications/$appName.new' '/Applications/$appName' && /bin/rm -rf '/Applications/$appName.old'"
            /usr/bin/osascript -e "do shell script \"${'$'}REPLACE_CMD\" with administrator privileges" \
              || eval "${'$'}REPLACE_CMD"
            echo "replace exit=${'$'}?"
            /usr/bin/hdiutil detach "${'$'}MNT" -force -quiet 2>&1
            /bin/rmdir "${'$'}MNT" 2>/dev/null
            /usr/bin/open "/Applications/$appName"
            /bin/rm -f "$dmgPath"
            echo "--- done ${'$'}(date) ---"
            /bin/rm -f "$scriptPath"
        """.trimIndent() + "\n"
        )
        script.setExecutable(true)
        // Not awaited, so the script keeps running after exitProcess ends this JVM.
        ProcessBuilder("bash", scriptPath).redirectErrorStream(true).start()
    }

    private fun installWindows(msi: File) {
        ProcessBuilder("msiexec", "/i", msi.absolutePath, "/quiet", "/norestart").start()
    }

    private fun installLinux(deb: File) {
        // Blocks until pkexec and dpkg finish, with their output on this process's console.
        ProcessBuilder("pkexec", "dpkg", "-i", deb.absolutePath).inheritIO().start().waitFor()
    }

    private fun cacheInstaller(update: AppUpdateChecker.UpdateInfo, file: File) {
        prefs.put(PATH_KEY, file.absolutePath)
        prefs.put(VERSION_KEY, update.version)
    }

    fun clearCache() {
        prefs.remove(PATH_KEY)
        prefs.remove(VERSION_KEY)
    }
}
