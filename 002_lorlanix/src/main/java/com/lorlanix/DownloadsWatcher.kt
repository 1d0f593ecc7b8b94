/*
 * Runs as a coroutine that blocks on a WatchService for creation events. It waits for each
 * matching file's size to settle, then drops files ExternalFileOpens reports as just saved and
 * repeats already handled. Any exception ends the watcher and is logged.
 */
package com.lorlanix

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardWatchEventKinds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Watches `~/Downloads` for newly-created `.ledproject` files and hands them
 * to [ExternalFileOpens] as the pending file to open.
 */
internal val downloadsWatcher: suspend CoroutineScope.() -> Unit = {
    runCatching {
        val downloads = Paths.get(System.getProperty("user.home"), "Downloads")
        // Without a Downloads directory the watcher returns quietly, without logging.
        if (!Files.isDirectory(downloads)) return@runCatching
        downloads.fileSystem.newWatchService().use { watcher ->
            downloads.register(watcher, StandardWatchEventKinds.ENTRY_CREATE)
            System.err.println("LorlaNix: watching $downloads for .ledproject arrivals")
            // Keys are absolute path plus last-modified time, so a rewritten file with a new
            // timestamp passes again while repeated events don't.
            val seen = LinkedHashSet<String>()
            while (true) {
                val key = watcher.take()
                for (event in key.pollEvents()) {
                    val name = (event.context() as? Path)?.toString() ?: continue
                    if (!name.endsWith(".ledproject")) continue
                    val file = downloads.resolve(name).toFile()
                    System.err.println("LorlaNix: detected new project file ${file.name}")
                    // Wait until the file stops growing before handing it on.
                    var lastSize = -1L
                    // Polls every 300 ms until two readings match; sizes 0, 4096, 8192, 8192 stop
                    // at the fourth read. A deleted file also exits.
                    while (file.exists() && file.length() != lastSize) {
                        lastSize = file.length()
                        delay(300L)
                    }
                    if (file.exists()) {
                        if (!ExternalFileOpens.wasJustSaved(file) &&
                            seen.add("${file.absolutePath}:${file.lastModified()}")
                        ) {
                            ExternalFileOpens.pending.value = file
                        }
                    }
                }
                // Reset fails once the directory can't be watched, which ends the loop and closes
                // the service.
                if (!key.reset()) break
            }
        }
    }.onFailure {
        System.err.println("LorlaNix: Downloads watcher failed: ${it.message}")
    }
}
