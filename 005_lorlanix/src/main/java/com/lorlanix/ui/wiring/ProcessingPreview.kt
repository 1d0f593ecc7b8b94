/*
 * Builds the settings card where the user picks a preview image and how it is fitted into a
 * processor's raster, then shows the placement math. `sourceSize` works out the effective image
 * resolution. A positive override in the settings wins; otherwise the library entry's native size
 * is used. `PreviewImageCard` keeps no settings of its own: every edit leaves through `onChange`
 * as a copied `PreviewSettings`. The only local state is a counter that is bumped after the image
 * store changes, so the remembered library list and the selected entry are read again. Importing
 * reads the file's pixel size with `imageSizeOf` before the file is added to the store.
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
import androidx.compose.ui.unit.sp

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

import org.jetbrains.skia.Image

/**
 * Each axis is resolved on its own: a positive `srcW`/`srcH` is used, and zero or a negative value
 * falls back to the entry's size, or to 1920×1080 when the entry is null. Example: `srcW`=0,
 * `srcH`=800 with a 1280×720 entry gives 1280×800. The card writes 0 to both to mean "native
 * size".
 */
fun PreviewSettings.sourceSize(entry: PreviewImageEntry?): Pair<Int, Int> {
    val nw = entry?.width ?: 1920
    val nh = entry?.height ?: 1080
    return (if (srcW > 0) srcW else nw) to (if (srcH > 0) srcH else nh)
}

/** Reads an image file's pixel size; null if it can't be read or decoded. */
fun imageSizeOf(file: File): Pair<Int, Int>? = runCatching {
    // The whole file is read into memory and fully decoded by Skia just to get its dimensions; a
    // read or decode exception turns into null through `runCatching`.
    val img = Image.makeFromEncoded(file.readBytes())
    img.width to img.height
}.getOrNull()

/**
 * Preview-image card: pick the image and fit mode, and show the aspect/resolution math ([placePreview]).
 */
@Composable
fun PreviewImageCard(
    settings: PreviewSettings,
    rasterW: Int,
    rasterH: Int,
    snapLocked: Boolean,
    onChange: (PreviewSettings) -> Unit,
    onSnapRasterToImage: (Int, Int) -> Unit,
    /** Called with the id of an image removed from the library. */
    onForgetImage: (String) -> Unit = {},
) {
    // The counter carries no data. Incrementing it changes the `remember` keys below, so
    // `library()` and `find()` run again after an add or remove; otherwise the menu and the
    // current entry would keep their old values.
    var libraryVersion by remember { mutableStateOf(0) }
    val library = remember(libraryVersion) { PreviewImageStore.library() }
    // Recomputed whenever the selection or the library changes.
    val entry = remember(settings.imageId, libraryVersion) {
        // An id that is not in the store, such as one just removed, falls back to the store's
        // default entry. This is why `entry` is used without null checks below.
        PreviewImageStore.find(settings.imageId) ?: PreviewImageStore.default
    }
    // A non-null entry is passed here, so the 1920×1080 fallback in `sourceSize` is not reached
    // from this card.
    val (srcW, srcH) = settings.sourceSize(entry)
    // The placement depends on the resolved source size, the raster and the fit mode. The four
    // values derived from it only drive the info rows and warnings at the bottom of the card.
    val p = placePreview(srcW, srcH, rasterW, rasterH, settings.mode)
    val cropped = previewCroppedPercent(p, rasterW, rasterH)
    val uncovered = previewUncoveredPercent(p, rasterW, rasterH)
    val oneToOne = previewIsPixelPerfect(p, srcW, srcH)
    val scale = previewScalePercent(p, srcW, srcH)
    // True only while an override gives a size other than the native one. An override equal to the
    // native size counts as not differing, so the reset link stays hidden.
    val resolutionDiffers = srcW != entry.width || srcH != entry.height

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
        Text("VIDEO PREVIEW", color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp))

        // ── image library ──
        Text("Image", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // Choosing any image also writes `srcW`/`srcH` = 0, so an override set for the previous
        // image does not carry over to the new one.
        DropdownField(entry.name + " · " + entry.sizeLabel) { dismiss ->
            library.forEach { img ->
                DropdownMenuItem(
                    text = {
                        val tag = if (img.bundled) "" else "◆ "
                        Text(tag + img.name + "  ·  " + img.sizeLabel, style = MaterialTheme.typography.bodySmall)
                    },
                    onClick = { onChange(settings.copy(imageId = img.id, srcW = 0, srcH = 0)); dismiss() },
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
            // The menu is dismissed first; the AWT dialog then blocks until it is closed. If the
            // user cancels, the directory or file is null and nothing changes. A file that cannot
            // be decoded, or a null result from `add`, is dropped without any message.
            DropdownMenuItem(
                text = { Text("Import image…") },
                onClick = {
                    dismiss()
                    val fd = FileDialog(null as Frame?, "Select Preview Image", FileDialog.LOAD)
                    fd.isVisible = true
                    val dir = fd.directory; val f = fd.file
                    if (dir != null && f != null) {
                        val file = File(dir, f)
                        val size = imageSizeOf(file)
                        if (size != null) {
                            // Only on success is the counter bumped and the new image selected, at
                            // its native resolution.
                            PreviewImageStore.add(file, size.first, size.second)?.let { added ->
                                libraryVersion++
                                onChange(settings.copy(imageId = added.id, srcW = 0, srcH = 0))
                            }
                        }
                    }
                },
            )
        }
        // Only images that are not bundled can be removed; bundled ones show no link.
        if (!entry.bundled) {
            Text("Remove from library", color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clickable {
                    // The id is captured before the store drops the entry. The bitmap cache and
                    // the preview state then clear what they hold for that id, and the caller is
                    // told. The selection moves to the default image at native size, and bumping
                    // the counter makes `entry` recompute.
                    val gone = entry.id
                    PreviewImageStore.remove(gone)
                    PreviewBitmapCache.evict(gone)
                    ProcessingPreviewState.forgetImage(gone)
                    onForgetImage(gone)
                    libraryVersion++
                    onChange(settings.copy(imageId = PreviewImageStore.default.id, srcW = 0, srcH = 0))
                })
        }

        // ── fit mode, pairs per row ──
        Text("Fit", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Modes are laid out two per row in enum order. With an odd number of modes, the last
            // row holds a single button.
            PreviewFitMode.entries.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top) {
                    row.forEach { m ->
                        val on = m == settings.mode
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(4.dp))
                                .background(
                                    if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                                    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
                                )
                                .clickable { onChange(settings.copy(mode = m)) }
                                .padding(vertical = 5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(m.label,
                                color = if (on) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))   // keep the lone button half-width
                }
            }
        }
        // The description under the buttons always belongs to the selected mode, not to a hovered
        // one.
        Text(settings.mode.blurb, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall)

        // ── image resolution (override) ──
        Text("Image resolution", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Typed values are clamped to at least 1, so a 0 here cannot switch back to native
            // size; only the reset link below writes 0. The fields show the resolved size, so with
            // no override they display the native numbers.
            NumField(srcW, Modifier.weight(1f), { onChange(settings.copy(srcW = it.coerceAtLeast(1))) })
            NumField(srcH, Modifier.weight(1f), { onChange(settings.copy(srcH = it.coerceAtLeast(1))) })
        }
        if (resolutionDiffers) {
            // Writing 0 to both axes hands resolution back to `sourceSize`, which then uses the
            // native size.
            Text("Native ${entry.sizeLabel} · reset", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clickable { onChange(settings.copy(srcW = 0, srcH = 0)) })
        }

        // ── snap the raster to this image's size (hidden when snapLocked) ──
        if (!snapLocked) {
            // The snap uses the resolved size, overrides included, not the file's native size. The
            // button is disabled once the raster already has exactly that size.
            OutlinedButton(onClick = { onSnapRasterToImage(srcW, srcH) },
                modifier = Modifier.fillMaxWidth(),
                enabled = srcW != rasterW || srcH != rasterH,
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp)) {
                Text("⤢ Snap raster to image · ${srcW}×${srcH}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            }
        }

        // ── the math ──
        InfoRow("Image aspect", aspectLabel(srcW, srcH) + "  (${srcW}×${srcH})")
        InfoRow("Raster aspect", aspectLabel(rasterW, rasterH) + "  (${rasterW}×${rasterH})")
        // When the placement is pixel-perfect, this label takes the place of the scale percentage.
        InfoRow("Drawn at", if (oneToOne) "1:1 — pixel for pixel" else "$scale%")
        // The cropped and uncovered notes are independent; depending on the fit mode, both, either
        // or neither may show.
        if (cropped > 0) Text("⚠ $cropped% of the image falls outside the raster and is never seen.",
            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
        if (uncovered > 0) Text("ⓘ $uncovered% of the raster is left black — the image doesn't reach it.",
            color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelSmall)
        // The distortion note compares the `aspectLabel` strings, not raw ratios, and appears only
        // in `STRETCH` mode when those labels differ.
        if (settings.mode == PreviewFitMode.STRETCH &&
            aspectLabel(srcW, srcH) != aspectLabel(rasterW, rasterH))
            Text("ⓘ Stretched from " + aspectLabel(srcW, srcH) + " to " + aspectLabel(rasterW, rasterH) +
                " — the picture is distorted.", color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.labelSmall)

        // ── span across processors ──
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable { onChange(settings.copy(spanAll = !settings.spanAll)) }) {
            // The whole row is clickable as well as the switch. The row toggles by negating the
            // current `spanAll`, and the switch writes its new checked state; both go out through
            // `onChange`.
            Text("One canvas across processors", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall)
            Switch(checked = settings.spanAll, onCheckedChange = { onChange(settings.copy(spanAll = it)) },
                modifier = Modifier.scale(0.7f))
        }
        // The text under the switch changes with `spanAll`, saying whether the image covers the
        // whole wall or only this processor's raster.
        Text(
            if (settings.spanAll) "The image is laid over the whole project's wall extent — each screen shows the slice its physical position would receive."
            else "The image is laid into this processor's raster on its own.",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
            style = MaterialTheme.typography.labelSmall)
    }
}
