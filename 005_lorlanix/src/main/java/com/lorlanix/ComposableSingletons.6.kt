package com.lorlanix

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.showOpenProjectDialog
import com.lorlanix.platform.AppPreferences
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ComposableSingletons {

    private fun revision(revision: State<Long>): Long = revision.value

    private fun externalOpenRequest(externalOpenRequest: MutableState<File?>): File? = externalOpenRequest.value

    private fun setExternalOpenRequest(
        externalOpenRequest: MutableState<File?>,
        request: File?,
    ) {
        externalOpenRequest.value = request
    }

    private fun projectName(projectName: State<String>): String = projectName.value


}
