/*
 * Shows the given path in the platform file manager.
 */
package com.lorlanix

import com.lorlanix.persistence.revealInFileManager
import java.io.File

internal fun revealPath(path: String) = revealInFileManager(File(path))
