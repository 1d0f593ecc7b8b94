/*
 * Watches the user's Downloads folder on the IO dispatcher for newly created .ledproject files and
 * publishes each one to ExternalFileOpens.pending once its size stops changing. The watch loop
 * never returns on its own, so the caller must run it in a coroutine it can leave running. Any
 * exception ends the watcher and is only logged.
 */
package com.lorlanix

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Watch ~/Downloads for new .ledproject files and hand them on as pending opens.
 * Waits until the file's size stops changing before handing it on.
 */
internal suspend fun watchDownloads() {
    withContext(Dispatchers.IO) {
        runCatching {
            val downloads = Paths.get(System.getProperty("user.home"), "Downloads")
            // A missing Downloads folder ends the function quietly, without the failure log.
            if (!Files.isDirectory(downloads)) return@runCatching

            downloads.fileSystem.newWatchService().use { watcher ->
                downloads.register(watcher, StandardWatchEventKinds.ENTRY_CREATE)
                System.err.println("LorlaNix: watching $downloads for .ledproject arrivals")

                // The key is the path plus the modification time, so a file is published once, but
                // a later rewrite of it is published again.
                val prompted = mutableSetOf<String>()
                while (true) {
                    val key = watcher.take()
                    for (event in key.pollEvents()) {
                        val name = event.context() as? Path ?: continue
                        val nameStr = name.toString()
                        if (!nameStr.endsWith(".ledproject")) continue
                        val target = downloads.resolve(nameStr).toFile()
                        System.err.println("LorlaNix: detected new project file ${target.name}")

                        // Wait for the file to finish downloading: size stable across two checks.
                        var lastSize = -1L
                        // Because lastSize starts at -1, the loop always samples at least once. It
                        // exits when two reads taken 300 ms apart match, for example 4096 then
                        // 4096, or when the file disappears.
                        while (target.exists() && target.length() != lastSize) {
                            lastSize = target.length()
                            delay(300L)
                        }
                        if (!target.exists()) continue
                        if (ExternalFileOpens.wasJustSaved(target)) continue // we wrote it; not a download
                        // Files this app has just saved are skipped above, so saving a project
                        // into Downloads does not prompt the user to reopen it.
                        val sig = "${target.absolutePath}:${target.lastModified()}"
                        if (prompted.add(sig)) ExternalFileOpens.pending.value = target
                    }
                    // A key that can't be reset means the folder can no longer be watched; the
                    // loop ends and `use` closes the watch service.
                    if (!key.reset()) break
                }
            }
        }.onFailure { System.err.println("LorlaNix: Downloads watcher failed: ${it.message}") }
    }
}
