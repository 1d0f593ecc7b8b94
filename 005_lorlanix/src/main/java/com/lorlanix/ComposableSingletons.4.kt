package com.lorlanix

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lorlanix.models.CustomProduct
import com.lorlanix.ui.nav.NavTab
import java.awt.Window
import java.io.File

// Paired getter and setter functions that read and write the main screen's state
// holders, such as dialog visibility flags, pending actions, update progress and
// the selected tab.

private fun getExternalChangeHash(externalChangeHashDelegate: MutableState<Int?>): Int? =
    externalChangeHashDelegate.value

/**
 * Each setter assigns through the state holder rather than keeping a copy, so any reader of that
 * holder sees the new value on its next read.
 */
private fun setExternalChangeHash(externalChangeHashDelegate: MutableState<Int?>, value: Int?) {
    externalChangeHashDelegate.value = value
}

private fun getProductImportCandidates(
    productImportCandidatesDelegate: MutableState<List<CustomProduct>>
): List<CustomProduct> =
    productImportCandidatesDelegate.value

/**
 * Only assigning a new list is seen as a change by the holder; changing the contents of a list
 * already stored would not be noticed.
 */
private fun setProductImportCandidates(
    productImportCandidatesDelegate: MutableState<List<CustomProduct>>,
    value: List<CustomProduct>
) {
    productImportCandidatesDelegate.value = value
}

private fun getShowManual(showManualDelegate: MutableState<Boolean>): Boolean =
    showManualDelegate.value

private fun setShowManual(showManualDelegate: MutableState<Boolean>, value: Boolean) {
    showManualDelegate.value = value
}

private fun getShowAbout(showAboutDelegate: MutableState<Boolean>): Boolean =
    showAboutDelegate.value

private fun getShowFeedback(showFeedbackDelegate: MutableState<Boolean>): Boolean =
    showFeedbackDelegate.value

private fun setShowFeedback(showFeedbackDelegate: MutableState<Boolean>, value: Boolean) {
    showFeedbackDelegate.value = value
}

private fun getShowTOS(showTOSDelegate: MutableState<Boolean>): Boolean =
    showTOSDelegate.value

private fun setShowTOS(showTOSDelegate: MutableState<Boolean>, value: Boolean) {
    showTOSDelegate.value = value
}

private fun getShowPrivacy(showPrivacyDelegate: MutableState<Boolean>): Boolean =
    showPrivacyDelegate.value

private fun setShowPrivacy(showPrivacyDelegate: MutableState<Boolean>, value: Boolean) {
    showPrivacyDelegate.value = value
}

private fun getShowProducts(showProductsDelegate: MutableState<Boolean>): Boolean =
    showProductsDelegate.value

private fun setShowProducts(showProductsDelegate: MutableState<Boolean>, value: Boolean) {
    showProductsDelegate.value = value
}

private fun getShowTourPrompt(showTourPromptDelegate: MutableState<Boolean>): Boolean =
    showTourPromptDelegate.value

private fun getShowLivePremierPush(showLivePremierPushDelegate: MutableState<Boolean>): Boolean =
    showLivePremierPushDelegate.value

private fun setShowLivePremierPush(showLivePremierPushDelegate: MutableState<Boolean>, value: Boolean) {
    showLivePremierPushDelegate.value = value
}

private fun getShowLiveMonitor(showLiveMonitorDelegate: MutableState<Boolean>): Boolean =
    showLiveMonitorDelegate.value

private fun setShowLiveMonitor(showLiveMonitorDelegate: MutableState<Boolean>, value: Boolean) {
    showLiveMonitorDelegate.value = value
}

private fun getShowBundleOptions(showBundleOptionsDelegate: MutableState<Boolean>): Boolean =
    showBundleOptionsDelegate.value

private fun setShowBundleOptions(showBundleOptionsDelegate: MutableState<Boolean>, value: Boolean) {
    showBundleOptionsDelegate.value = value
}

private fun getSavingSnapshotFromMenu(savingSnapshotFromMenuDelegate: MutableState<Boolean>): Boolean =
    savingSnapshotFromMenuDelegate.value

private fun setSavingSnapshotFromMenu(savingSnapshotFromMenuDelegate: MutableState<Boolean>, value: Boolean) {
    savingSnapshotFromMenuDelegate.value = value
}

private fun getRecallingSnapshotFromMenu(recallingSnapshotFromMenuDelegate: MutableState<Boolean>): Boolean =
    recallingSnapshotFromMenuDelegate.value

private fun setRecallingSnapshotFromMenu(recallingSnapshotFromMenuDelegate: MutableState<Boolean>, value: Boolean) {
    recallingSnapshotFromMenuDelegate.value = value
}

private fun getAvailableUpdate(
    availableUpdateDelegate: MutableState<AppUpdateChecker.UpdateInfo?>
): AppUpdateChecker.UpdateInfo? =
    availableUpdateDelegate.value

/**
 * The update info is stored without checks, and null is written through like any other value.
 */
private fun setAvailableUpdate(
    availableUpdateDelegate: MutableState<AppUpdateChecker.UpdateInfo?>,
    value: AppUpdateChecker.UpdateInfo?
) {
    availableUpdateDelegate.value = value
}

private fun getUpdateBannerDismissed(updateBannerDismissedDelegate: MutableState<Boolean>): Boolean =
    updateBannerDismissedDelegate.value

private fun setUpdateBannerDismissed(updateBannerDismissedDelegate: MutableState<Boolean>, value: Boolean) {
    updateBannerDismissedDelegate.value = value
}

private fun setUpdateState(updateStateDelegate: MutableState<UpdateState>, value: UpdateState) {
    updateStateDelegate.value = value
}

/**
 * The value is stored exactly as given, with no clamping to a range, so callers own any bounds on
 * progress.
 */
private fun setUpdateProgress(updateProgressDelegate: MutableFloatState, value: Float) {
    updateProgressDelegate.floatValue = value
}

/**
 * Only the File reference is stored; setting or clearing it never creates, reads or deletes
 * anything on disk.
 */
private fun getUpdateDownloadedFile(updateDownloadedFileDelegate: MutableState<File?>): File? =
    updateDownloadedFileDelegate.value

private fun setUpdateDownloadedFile(updateDownloadedFileDelegate: MutableState<File?>, value: File?) {
    updateDownloadedFileDelegate.value = value
}

private fun getShowNoUpdateDialog(showNoUpdateDialogDelegate: MutableState<Boolean>): Boolean =
    showNoUpdateDialogDelegate.value

/**
 * Expert mode, the dirty flag and the project generation come in as read-only State, so they have
 * getters here and no setters.
 */
private fun getExpertMode(expertModeDelegate: State<Boolean>): Boolean =
    expertModeDelegate.value

private fun getIsDirty(isDirtyDelegate: State<Boolean>): Boolean =
    isDirtyDelegate.value

/**
 * The label is stored as given, null included, with no formatting applied here.
 */
private fun getAutoSaveLabel(autoSaveLabelDelegate: MutableState<String?>): String? =
    autoSaveLabelDelegate.value

private fun setAutoSaveLabel(autoSaveLabelDelegate: MutableState<String?>, value: String?) {
    autoSaveLabelDelegate.value = value
}

/**
 * The generation is a read-only Long here; nothing in this file can change it.
 */
private fun getProjectGeneration(projectGenerationDelegate: State<Long>): Long =
    projectGenerationDelegate.value

private fun getWiringSignalTab(wiringSignalTabDelegate: MutableState<Boolean>): Boolean =
    wiringSignalTabDelegate.value

private fun getWiringProcessingTab(wiringProcessingTabDelegate: MutableState<Boolean>): Boolean =
    wiringProcessingTabDelegate.value

/**
 * The wall id is stored as given; nothing here checks that it matches an existing wall.
 */
private fun getWiringSelectedWallId(wiringSelectedWallIdDelegate: MutableState<String?>): String? =
    wiringSelectedWallIdDelegate.value

private fun setWiringSelectedWallId(wiringSelectedWallIdDelegate: MutableState<String?>, value: String?) {
    wiringSelectedWallIdDelegate.value = value
}
