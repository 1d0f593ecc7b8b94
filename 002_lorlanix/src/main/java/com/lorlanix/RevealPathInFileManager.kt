package com.lorlanix

import com.lorlanix.persistence.revealInFileManager
import java.io.File

/** Reveal a path in the host file manager. */
private fun revealPathInFileManager(path: String) {
    // The path string is wrapped as-is, with no existence check.
    revealInFileManager(File(path))
}
