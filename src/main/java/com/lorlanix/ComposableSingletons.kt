/*
 * Holds composable text lambdas for dialog titles and buttons, plus private helpers that read or
 * write Compose state holders and pass monitor lists to ProjectStore. The lambdas capture nothing,
 * so one instance of each can serve every caller, and the helpers keep no state of their own.
 */
package com.lorlanix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.ProjectStore
import java.io.File

/**
 * Composable lambdas used by the Main.kt call sites, created once and reused across
 * recompositions.
 */
internal object ComposableSingletons {
    /** Label of the open-project dialog's confirm button. */
    internal val `lambda$724901287`: @Composable RowScope.() -> Unit = { Text("Open") }

    /** Label of the open-project dialog's dismiss button. */
    internal val `lambda$_1997364695`: @Composable RowScope.() -> Unit = { Text("Not Now") }

    /** Title of the open-project dialog. */
    internal val `lambda$_843580946`: @Composable () -> Unit = { Text("Open Project?") }

    internal val `lambda$11168938`: @Composable () -> Unit = { Text("Updated Elsewhere") }

    /**
     * Button label; the RowScope receiver matches the content slot of Material3 buttons, while the
     * titles take no receiver.
     */
    internal val `lambda$_136366681`: @Composable RowScope.() -> Unit = { Text("OK") }

    /** Title of the up-to-date notice. */
    internal val `lambda$925577024`: @Composable () -> Unit = { Text("You're up to date") }


    /**
     * Reading value during composition subscribes the reading scope, so a new catalog list
     * triggers recomposition there.
     */
    private val catalogAllProducts = { catalogAllProducts: State<List<CatalogProduct>> ->
        catalogAllProducts.value
    }

    /**
     * The list goes to the store as given; this lambda neither copies nor filters it.
     */
    private val setLiveMonitorIps: (ProjectStore, List<String>) -> Unit = { store, values ->
        store.updateLiveMonitorIps(values)
    }

    private val setLiveMonitorStacks: (ProjectStore, List<List<String>>) -> Unit = { store, values ->
        store.updateLiveMonitorStacks(values)
    }

    private fun revision(revision: State<Long>): Long = revision.value

    private fun externalOpenRequest(externalOpenRequest: MutableState<File?>): File? = externalOpenRequest.value

    private fun setExternalOpenRequest(
        externalOpenRequest: MutableState<File?>,
        request: File?,
    ) {
        // Setting null clears the pending request, and any write notifies composables that read
        // this state.
        externalOpenRequest.value = request
    }

    private fun projectName(projectName: State<String>): String = projectName.value
}
