/*
 * Runs the project JSX export for the given store.
 */
package com.lorlanix

import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.exportProjectJSX

internal suspend fun runProjectJsxExport(store: ProjectStore) = exportProjectJSX(store)
