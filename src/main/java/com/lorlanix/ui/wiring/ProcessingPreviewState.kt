package com.lorlanix.ui.wiring

import com.lorlanix.models.PreviewSettings
import com.lorlanix.persistence.PreviewImageStore

/**
 * Session memory of the last preview image choice, kept at module scope so
 * that it outlives any single processing screen.
 */
object ProcessingPreviewState {
    /**
     * `null` until an image is chosen this session ([noteImageChosen]).
     */
    var lastImageId: String? = null
        /**
         * Only noteImageChosen and forgetImage can change this, so nothing outside this object can
         * set it.
         */
        private set

    /**
     * Record that the user just chose [imageId] for the preview.
     */
    fun noteImageChosen(imageId: String) {
        lastImageId = imageId
    }

    /**
     * Drop [imageId] from memory when it is the remembered image, so
     * [starting] falls back to the default preview image.
     */
    fun forgetImage(imageId: String) {
        // Forgetting a different image leaves the remembered choice in place.
        if (lastImageId == imageId) lastImageId = null
    }

    /**
     * The starting preview settings: the last-chosen image, or the default
     * preview image when none was chosen this session.
     */
    fun starting(): PreviewSettings = PreviewSettings(
        imageId = lastImageId ?: PreviewImageStore.default.id,
    )
}
