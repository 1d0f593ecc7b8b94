/*
 * Builds the inspector card for choosing a preview still and showing how that still sits on the
 * active raster. sourceSize settles the image size in use, and imageSizeOf reads the native size
 * of a file added through the file dialog. The card passes that size, the raster size, the fit
 * mode and the pan to placePreview, then reports crop, uncovered area, scale and 1:1 status from
 * the result. The card keeps no settings of its own: every edit goes out through onChange as a
 * copied PreviewSettings. A local libraryVersion counter makes the library be read again after an
 * image is added or removed.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.PreviewFitMode
import com.lorlanix.models.PreviewSettings
import com.lorlanix.models.aspectLabel
import com.lorlanix.models.placePreview
import com.lorlanix.models.previewCroppedPercent
import com.lorlanix.models.previewIsPixelPerfect
import com.lorlanix.models.previewScalePercent
import com.lorlanix.models.previewUncoveredPercent
import com.lorlanix.persistence.PreviewImageEntry
import com.lorlanix.persistence.PreviewImageStore
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import org.jetbrains.skia.Image as SkiaImage

/** Effective still size: the user override if set, else the image's native pixels. */
fun PreviewSettings.sourceSize(entry: PreviewImageEntry?): Pair<Int, Int> {
    // A missing entry falls back to 1920×1080. Each axis is settled on its own, and an override of
    // 0 or less means "use native". For example, srcW=0 and srcH=1200 on a 3840×2160 entry give
    // 3840×1200.
    val nw = entry?.width ?: 1920
    val nh = entry?.height ?: 1080
    return (if (srcW > 0) srcW else nw) to (if (srcH > 0) srcH else nh)
}

/** Native pixel size of an image file on disk, or null if it can't be decoded. */
fun imageSizeOf(file: File): Pair<Int, Int>? = try {
    // Reads the whole file into memory before decoding. Catching Throwable turns an unreadable
    // file or undecodable bytes into null, so callers only need to handle the null.
    val img = SkiaImage.makeFromEncoded(file.readBytes())
    img.width to img.height
} catch (t: Throwable) {
    null
}

/**
 * The "what content lands where" card. Manage the image library, pick a still,
 * see placement / crop / 1:1 at a glance.
 *
 * @param snapLocked whether the wiring is locked. When it is, "snap raster to
 *   image" is suppressed.
 * @param onSnapRasterToImage make the active raster exactly `(w, h)` px.
 * @param onForgetImage tidy up a removed library image's per-image state.
 */
@Composable
fun PreviewImageCard(
    settings: PreviewSettings,
    rasterW: Int,
    rasterH: Int,
    snapLocked: Boolean,
    onChange: (PreviewSettings) -> Unit,
    onSnapRasterToImage: (Int, Int) -> Unit,
    onForgetImage: (String) -> Unit = {},
) {
    // Library list is mutable (user can add/remove) — bump to re-read after changes.
    var libraryVersion by remember { mutableStateOf(0) }
    // Keyed on libraryVersion, so the store is read again only after a bump, not on every
    // recomposition.
    val library = remember(libraryVersion) { PreviewImageStore.library() }
    // An unknown or removed imageId resolves to the store default, so entry is used below without
    // null checks. The libraryVersion key makes a removed id resolve again.
    val entry = remember(settings.imageId, libraryVersion) {
        PreviewImageStore.find(settings.imageId) ?: PreviewImageStore.default
    }
    // Any per-axis override set in settings takes priority over the entry's native pixels.
    val (srcW, srcH) = settings.sourceSize(entry)

    // Placement uses the effective size, not the native one, so a size override changes the crop,
    // coverage and scale figures shown below.
    val p = placePreview(srcW, srcH, rasterW, rasterH, settings.mode, settings.panX.toFloat(), settings.panY.toFloat())
    val cropped = p.previewCroppedPercent(rasterW, rasterH)
    val uncovered = p.previewUncoveredPercent(rasterW, rasterH)
    val oneToOne = p.previewIsPixelPerfect(srcW, srcH)
    val scaled = p.previewScalePercent(srcW, srcH)
    // True when either axis differs from native, for example a height override of 1200 on a
    // 3840×2160 image. This is what shows the reset action.
    val resized = srcW != entry.width || srcH != entry.height

    InspectorSection(
        "VIDEO PREVIEW",
        "A still laid behind the raster to check what content lands where, what's cropped and whether it's 1:1. Shift-drag the raster to move the image; its edges stay locked to the raster.",
    ) {
        FieldLabel("Image")
        // The closed field shows the resolved entry, which may be the default when settings point
        // at a missing id.
        DropdownField(entry.name + " · " + entry.sizeLabel) { dismiss ->
            library.forEach { img ->
                DropdownMenuItem(
                    text = {
                        Text(
                            (if (img.bundled) "" else "◆ ") + img.name + "  ·  " + img.sizeLabel,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    onClick = {
                        // A different image has its own native size — drop the
                        // previous image's size override.
                        onChange(settings.copy(imageId = img.id, srcW = 0, srcH = 0))
                        dismiss()
                    },
                )
            }
            // Separates the library entries from the add action.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
            // The menu is dismissed first, and then the modal dialog blocks until the user picks a
            // file. Cancelling, an undecodable file or a null from add each return without
            // changing anything.
            DropdownMenuItem(
                text = { Text("+ Add image…", style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)) },
                onClick = {
                    dismiss()
                    val dlg = FileDialog(null as Frame?, "Select Preview Image", FileDialog.LOAD)
                    dlg.isVisible = true
                    val dir = dlg.directory ?: return@DropdownMenuItem
                    val name = dlg.file ?: return@DropdownMenuItem
                    val file = File(dir, name)
                    val sz = imageSizeOf(file) ?: return@DropdownMenuItem
                    PreviewImageStore.add(file, sz.first, sz.second)?.let {
                        // The bump makes library and find read the store again, so the new id
                        // resolves to its entry. Size overrides are cleared so its native size
                        // applies.
                        libraryVersion++
                        onChange(settings.copy(imageId = it.id, srcW = 0, srcH = 0))
                    }
                },
            )
        }

        // Only user-added images can be removed; bundled ones show no remove action.
        if (!entry.bundled) {
            TextAction(
                "Remove from library",
                MaterialTheme.colorScheme.error,
            ) {
                // Cleanup runs in a fixed order: store, bitmap cache, preview state, then the
                // caller's per-image state. After that the library is re-read and the selection
                // falls back to the default image.
                val gone = entry.id
                PreviewImageStore.remove(gone)
                PreviewBitmapCache.evict(gone) // free its pixels, not just the entry
                ProcessingPreviewState.forgetImage(gone)
                onForgetImage(gone)
                libraryVersion++
                onChange(settings.copy(imageId = PreviewImageStore.default.id, srcW = 0, srcH = 0))
            }
        }

        // Clicking a fit cell writes only mode, so pan and size overrides carry over to the new
        // mode.
        FieldLabel("Fit")
        // 2-up grid of fit modes with hover blurbs.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Rows of two; with an odd number of modes, the last row holds a single item.
            PreviewFitMode.entries.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                    row.forEach { m ->
                        val sel = m == settings.mode
                        // weight(1f) gives each cell half the row width.
                        HoverHint(m.blurb, modifier = Modifier.weight(1f)) {
                            Box(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp))
                                    .background(if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                                    .clickable { onChange(settings.copy(mode = m)) }
                                    .padding(vertical = 5.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    m.label,
                                    color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f)) // keep a lone item left-aligned
                }
            }
        }
        // Shown only while either pan axis is off zero, and it clears both axes together.
        if (settings.panX != 0.0 || settings.panY != 0.0) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextAction("Re-center image", onClick = { onChange(settings.copy(panX = 0.0, panY = 0.0)) })
            }
        }

        // The still's intrinsic pixel size, independent of the canvas.
        HoverHint("The size the image is treated as, e.g. preview a 3840×2160 file as 1920×1200 content.", null) {
            // The fields show the effective size, whether that is the override or the native size.
            Text("Image size (px)", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Input is clamped to at least 1, so typing 0 does not clear the override; going back
            // to native needs the reset action, which writes 0.
            NumField(srcW, modifier = Modifier.weight(1f)) {
                onChange(settings.copy(srcW = it.coerceAtLeast(1)))
            }
            NumField(srcH, modifier = Modifier.weight(1f)) {
                onChange(settings.copy(srcH = it.coerceAtLeast(1)))
            }
        }
        // Reset writes 0 to both axes, which sourceSize reads as "use native".
        if (resized) {
            TextAction("Native ${entry.sizeLabel} · reset", onClick = { onChange(settings.copy(srcW = 0, srcH = 0)) })
        }

        // Snap the raster to the image — only offered while the raster isn't
        // locked and the dimensions actually differ.
        if (!snapLocked && (srcW != rasterW || srcH != rasterH)) {
            // Sends the effective size, so with an override the raster snaps to the override
            // rather than the native pixels.
            OutlinedButton(
                onClick = { onSnapRasterToImage(srcW, srcH) },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("⤢ Snap raster to image · ${srcW}×$srcH", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            }
        }

        // Source aspect first, then raster aspect.
        InfoRow("Aspect", aspectLabel(srcW, srcH) + " → " + aspectLabel(rasterW, rasterH))
        // The percentage is shown only when the placement is not pixel-perfect.
        InfoRow("Drawn at", if (oneToOne) "1:1" else "$scaled%")
        // A value of zero hides the hint, and so does the uncovered hint below.
        if (cropped > 0) Hint("⚠ $cropped% of the image falls outside the raster and is never seen.", MaterialTheme.colorScheme.error)
        if (uncovered > 0) Hint("ⓘ $uncovered% of the raster is left black, the image doesn't reach it.", MaterialTheme.colorScheme.tertiary)
        // Flag the distortion explicitly when STRETCH changes the aspect.
        if (settings.mode == PreviewFitMode.STRETCH && aspectLabel(srcW, srcH) != aspectLabel(rasterW, rasterH)) {
            // The aspects are compared as label strings, so two sizes with the same label do not
            // trigger this hint.
            Hint("ⓘ Stretched from ${aspectLabel(srcW, srcH)} to ${aspectLabel(rasterW, rasterH)}, the picture is distorted.", MaterialTheme.colorScheme.tertiary)
        }

        // Span mode: the still covers the whole wall; each raster shows only
        // the slice at its own wall position.
        HoverHint(
            "Lay the image over the whole wall instead of this one raster; each screen shows the slice its physical position would receive. Shows a processor mapped to the wrong part of the content.",
            null,
        ) {
            // Both the row click and the switch write spanAll: the row flips the current value,
            // and the switch passes its new checked state.
            Row(
                Modifier.fillMaxWidth().clickable { onChange(settings.copy(spanAll = !settings.spanAll)) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("One canvas across processors", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                // The 0.7 scale only shrinks how the switch is drawn.
                Switch(
                    checked = settings.spanAll,
                    onCheckedChange = { onChange(settings.copy(spanAll = it)) },
                    modifier = Modifier.scale(0.7f),
                )
            }
        }
    }
}
