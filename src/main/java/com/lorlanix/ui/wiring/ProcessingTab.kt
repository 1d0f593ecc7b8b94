/*
 * Shows, for the processor group of a screen, each processor unit's raster with its screens
 * outlined over a preview image, the unit's input format with a way to override it, and buttons
 * that export raster PNGs. ProcessingTab reads processor configs and walls from the store, derives
 * the units and renders one UnitCard per unit. All cards share one preview-settings state,
 * remembered per primary screen. An input override, typed in the popover or snapped to the preview
 * image, goes through setInput into store.setProcessorConfig, and the changed configs recompose
 * the cards. Decoded preview images stay in PreviewBitmapCache for every canvas until evicted, and
 * the file ends with small labelled-field, menu and tooltip widgets.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.placePreview
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.models.processorUnitKey
import com.lorlanix.persistence.PreviewImageStore
import com.lorlanix.ui.components.evalArithmeticExprInt
import com.lorlanix.ui.exports.processorExportUnits
import kotlinx.coroutines.launch
import kotlin.math.ceil
import org.jetbrains.skia.Image as SkiaImage

/** The unit's raster: the extent of the screens it outputs. */
internal fun rasterSize(unit: ProcessorUnit): Pair<Int, Int> =
    (unit.screens.maxOfOrNull { it.rasterX + it.pixelWidth } ?: 0) to (unit.screens.maxOfOrNull { it.rasterY + it.pixelHeight } ?: 0)

/**
 * Applies the popover's entries when each is a whole number (the width and height at least
 * [minDim], the rate 1–240; a blank one keeps the current value), then closes it. A bad entry
 * applies nothing.
 */
internal fun customResolutionPopoverApplyAndClose(
    sel: InputSelection,
    onApply: (Int?, Int?, Int?) -> Unit,
    onClose: () -> Unit,
    wText: MutableState<String>,
    minDim: Int?,
    hText: MutableState<String>,
    fText: MutableState<String>,
) {
    // A blank field keeps the current value. Anything else goes through evalArithmeticExprInt, and
    // a null result or one outside min..max gives null. For example, with minDim null a width of
    // "0" fails 1..16384.
    fun parse(t: String, min: Int, max: Int, current: Int): Int? =
        if (t.isBlank()) current else evalArithmeticExprInt(t)?.takeIf { it in min..max }
    // With no minimum canvas dimension for the processor type, any width or height from 1 up is
    // accepted.
    val lo = minDim ?: 1
    val w = parse(wText.value, lo, 16384, sel.width)
    val h = parse(hText.value, lo, 16384, sel.height)
    val f = parse(fText.value, 1, 240, sel.fps)
    // All three values must parse or none is applied, and onApply always gets three non-null
    // values, unchanged ones included.
    if (w != null && h != null && f != null) onApply(w, h, f)
    // Runs whether or not the entries were applied, so a bad entry closes the popover without any
    // message.
    onClose()
}

/** Decoded preview images, kept while the program runs. */
object PreviewBitmapCache {
    /**
     * A snapshot-state map, so composables that read an entry through get recompose when it is
     * added or evicted.
     */
    private val cache = mutableStateMapOf<String, ImageBitmap>()

    /**
     * On a miss it finds the store entry, reads its bytes and decodes them with Skia. A missing
     * entry, missing bytes or a failed decode returns null without caching anything, so the next
     * call tries again.
     */
    fun get(id: String): ImageBitmap? = cache[id] ?: run {
        val entry = PreviewImageStore.find(id) ?: return null
        val bytes = PreviewImageStore.bytesOf(entry) ?: return null
        // runCatching turns an undecodable image into null instead of an exception thrown during
        // composition.
        runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()?.also { cache[id] = it }
    }

    /**
     * The next get for this id reads and decodes the image from PreviewImageStore again.
     */
    fun evict(id: String) {
        cache.remove(id)
    }
}

/** The Processing sub-tab: for each processor unit of the group, its raster, input and preview. */
@Composable
internal fun ProcessingTab(store: ProjectStore, primary: ScreenWall, group: List<ScreenWall>) {
    // configs is read as a value here, while configsState below keeps the State holder that the
    // all-units export gets.
    val configs by store.processorConfigs.collectAsState()
    val wallsState = store.walls.collectAsState()
    // Units are numbered through the project; the group's are shown.
    val units = wallsState.value.deriveProcessorUnits(configs)
        .filter { it.groupKey == processorGroupKey(primary.subgroupID, primary.processorGroupID, primary.id) }
    // Keyed on the primary screen, so switching to another group starts from fresh preview
    // settings. Every UnitCard gets this one state, so choosing an image in one card changes the
    // preview in all of them.
    val settings = remember(primary.id) { mutableStateOf(ProcessingPreviewState.starting()) }
    // A group with no derived units shows only a hint and skips the export button and the cards.
    if (units.isEmpty()) {
        Text("Choose a processor for this screen in the Screen Editor to see its rasters.", Modifier.padding(16.dp))
        return
    }
    val scope = rememberCoroutineScope()
    val configsState = store.processorConfigs.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The export gets the walls and configs State holders rather than their current values,
        // and runs in this composition's coroutine scope.
        OutlinedButton(onClick = { scope.launch { AllProcessorPngExport(units, store, wallsState, configsState)() } }, modifier = Modifier.testTag("export-all-rasters")) {
            Text("Export All Processor PNGs…")
        }
        units.forEach { unit -> UnitCard(store, unit, group, configs, settings) }
    }
}

@Composable
private fun UnitCard(store: ProjectStore, unit: ProcessorUnit, group: List<ScreenWall>, configs: List<ProcessorConfig>, settings: MutableState<com.lorlanix.models.PreviewSettings>) {
    // rw and rh are the right and bottom edges of the furthest screens, so an empty unit gives 0 ×
    // 0.
    val (rw, rh) = rasterSize(unit)
    // Uses only the group's walls to pick the video standard, together with any custom input
    // stored for this unit's key.
    val sel = effectiveInputSelection(unit, group, configs)
    val key = processorUnitKey(unit.groupKey, unit.localIndex)
    var showCustom by remember { mutableStateOf(false) }
    // Replaces the three input fields of this unit's config, or of a new ProcessorConfig(key) when
    // none exists, leaving its other fields as they are. configs is the list from this
    // composition.
    val setInput: (Int?, Int?, Int?) -> Unit = { w, h, f ->
        val old = configs.firstOrNull { it.unitKey == key } ?: ProcessorConfig(key)
        store.setProcessorConfig(old.copy(inputWidth = w, inputHeight = h, inputFps = f))
    }
    Card(Modifier.fillMaxWidth().testTag("unit-$key")) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${if (unit.isBackup) "Backup " else ""}Processor ${procNumLabel(unit.number)} · ${unit.processorType.displayName}",
                    fontWeight = FontWeight.SemiBold)
                Text("Raster $rw × $rh · ${unit.portsUsed}/${unit.portsTotal} ports", modifier = Modifier.testTag("raster-$key"))
                RasterCanvas(unit, rw, rh, settings.value)
                // The list is sorted with NonGhostFirstComparator, and a ghost screen gets the
                // "(fed by another unit)" suffix.
                unit.screens.sortedWith(NonGhostFirstComparator()).forEach { s ->
                    Text("${s.displayName}: ${s.pixelWidth}×${s.pixelHeight} at ${s.rasterX},${s.rasterY}" + if (s.isGhost) " (fed by another unit)" else "",
                        style = MaterialTheme.typography.bodySmall)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Input ${sel.width}×${sel.height} @ ${sel.fps} × ${sel.inputCount}", Modifier.testTag("input-$key"))
                    TextButton(onClick = { showCustom = true }, modifier = Modifier.testTag("custom-res-$key")) { Text("Custom resolution…") }
                }
                // The popover is composed only while showCustom is true, so its fields are seeded
                // again from the current input every time it opens.
                if (showCustom) CustomResolutionPopover(sel, unit.processorType.minCanvasDimension, setInput) { showCustom = false }
                val scope = rememberCoroutineScope()
                // w and h come from processorExportUnits, which can differ from the rw × rh shown
                // on the card. When the unit has mirrorsNumber, the PNG gets the label "Backup of
                // P" plus that number.
                OutlinedButton(onClick = {
                    // The PNG has the unit's export raster; a backup is drawn with its primary's layout.
                    val (_, w, h) = processorExportUnits(listOf(unit), group, configs).first()
                    scope.launch { CanvasRasterPngExport(unit, w, h, store, unit.mirrorsNumber?.let { "Backup of P${procNumLabel(it)}" })() }
                }, modifier = Modifier.testTag("export-raster-$key")) { Text("Export Raster PNG…") }
            }
            Column(Modifier.width(320.dp)) {
                // snapLocked is false here. Snapping copies the image's width and height into the
                // unit's custom input and keeps the current rate.
                PreviewImageCard(
                    settings.value, rw, rh, snapLocked = false,
                    onChange = { s -> settings.value = s; ProcessingPreviewState.noteImageChosen(s.imageId) },
                    onSnapRasterToImage = { w, h -> setInput(w, h, sel.fps) },
                )
            }
        }
    }
}

/** Width, height and rate fields; Apply or Enter in any field applies a valid entry and closes. */
@Composable
private fun CustomResolutionPopover(sel: InputSelection, minDim: Int?, onApply: (Int?, Int?, Int?) -> Unit, onClose: () -> Unit) {
    // Not keyed on sel: the values are taken when the popover enters composition and are then
    // edited freely.
    val wText = remember { mutableStateOf(sel.width.toString()) }
    val hText = remember { mutableStateOf(sel.height.toString()) }
    val fText = remember { mutableStateOf(sel.fps.toString()) }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(wText.value, { wText.value = it }, Modifier.width(100.dp).testTag("res-w"), label = { Text("Width") }, singleLine = true,
            keyboardActions = KeyboardActions(onDone = { CustomResolutionApplyAction2(sel, onApply, onClose, wText, minDim, hText, fText)() }))
        OutlinedTextField(hText.value, { hText.value = it }, Modifier.width(100.dp).testTag("res-h"), label = { Text("Height") }, singleLine = true,
            keyboardActions = KeyboardActions(onDone = { CustomResolutionApplyAction3(sel, onApply, onClose, wText, minDim, hText, fText)() }))
        OutlinedTextField(fText.value, { fText.value = it }, Modifier.width(80.dp).testTag("res-f"), label = { Text("Hz") }, singleLine = true,
            keyboardActions = KeyboardActions(onDone = { CustomResolutionApplyAction4(sel, onApply, onClose, wText, minDim, hText, fText)() }))
        // Apply and the three Enter actions each get their own action object, all built from the
        // same sel, callbacks and text states.
        OutlinedButton(onClick = CustomResolutionApplyAction1(sel, onApply, onClose, wText, minDim, hText, fText), modifier = Modifier.testTag("res-apply")) { Text("Apply") }
    }
}

/** The unit's raster with the preview still behind its screens (ghosts drawn first, faded). */
@Composable
private fun RasterCanvas(unit: ProcessorUnit, rw: Int, rh: Int, settings: com.lorlanix.models.PreviewSettings) {
    // A raster with no width or height draws nothing. This also avoids a zero aspect ratio, which
    // Compose rejects, and a division by zero below.
    if (rw <= 0 || rh <= 0) return
    val image = PreviewBitmapCache.get(settings.imageId)
    val entry = PreviewImageStore.find(settings.imageId)
    // The source size can come from the store entry even when the bitmap failed to decode, and
    // then no image is drawn.
    val (srcW, srcH) = settings.sourceSize(entry)
    val render = image?.let { PreviewRender(it, settings.mode, srcW, srcH, settings.spanAll, 0.6f) }
    val outline = MaterialTheme.colorScheme.onSurface
    // A wide raster fills the width, and a tall one stops at 320 dp high, its width following the
    // aspect ratio.
    Canvas(Modifier.fillMaxWidth().heightIn(max = 320.dp).aspectRatio(rw.toFloat() / rh, matchHeightConstraintsFirst = true).clipToBounds().background(Color.Black).testTag("raster-canvas")) {
        // s is canvas pixels per raster pixel. With rw 3840 on a 480-pixel-wide canvas, s is
        // 0.125, so a screen at rasterX 1920 is drawn at x 240.
        val s = size.width / rw
        render?.let { r ->
            val p = placePreview(r.srcW, r.srcH, rw, rh, r.mode, settings.panX.toFloat(), settings.panY.toFloat())
            // placePreview works in raster pixels, so its rectangle is scaled by s. The size is
            // kept at least 1 pixel so a tiny raster still gets a valid destination.
            drawImage(r.image, dstOffset = IntOffset((p.x * s).toInt(), (p.y * s).toInt()),
                dstSize = IntSize((p.w * s).toInt().coerceAtLeast(1), (p.h * s).toInt().coerceAtLeast(1)), alpha = r.alpha)
        }
        // The outlines are drawn after the image, so they sit on top of it, in the order of
        // GhostFirstComparator. Ghost screens use a fainter stroke.
        unit.screens.sortedWith(GhostFirstComparator()).forEach { sc ->
            val tl = Offset(sc.rasterX * s, sc.rasterY * s)
            val sz = Size(sc.pixelWidth * s, sc.pixelHeight * s)
            drawRect(outline.copy(alpha = if (sc.isGhost) 0.3f else 0.9f), tl, sz, style = Stroke(2f))
        }
    }
}

// ── Inspector building blocks of the preview card ─────────────────────────────

@Composable
internal fun InspectorSection(title: String, hint: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        Text(hint, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
    }
}

@Composable
internal fun FieldLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A button showing [label] that opens a menu; the menu content gets a dismiss callback. */
@Composable
internal fun DropdownField(label: String, content: @Composable (dismiss: () -> Unit) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        // The test tag contains the label, so two dropdowns with the same label share a tag.
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth().testTag("dropdown-$label")) { Text(label, style = MaterialTheme.typography.bodySmall) }
        // The menu content gets a callback that closes the menu, so an item can dismiss it after
        // acting.
        DropdownMenu(open, { open = false }) { content { open = false } }
    }
}

@Composable
internal fun TextAction(text: String, color: Color = MaterialTheme.colorScheme.primary, onClick: () -> Unit) {
    Text(text, color = color, style = MaterialTheme.typography.bodySmall, modifier = Modifier.clickable(onClick = onClick).padding(2.dp))
}

/** [content] with [text] as a tooltip on hover. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun HoverHint(text: String, modifier: Modifier?, content: @Composable () -> Unit) {
    // A null modifier falls back to an empty Modifier.
    TooltipArea(
        tooltip = { Text(text, Modifier.background(MaterialTheme.colorScheme.inverseSurface).padding(6.dp), color = MaterialTheme.colorScheme.inverseOnSurface, style = MaterialTheme.typography.labelSmall) },
        modifier = modifier ?: Modifier,
    ) { content() }
}

/** A whole-number field: [onChange] gets each valid entry (arithmetic allowed). */
@Composable
internal fun NumField(value: Int, modifier: Modifier = Modifier, onChange: (Int) -> Unit) {
    // Keyed on value, so whenever the caller's value changes the text resets to it. If "10+5"
    // makes onChange(15) and the caller stores 15, the field then shows "15".
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Only entries that evaluate reach onChange. Any other text stays in the field, marked as an
    // error, and the caller's value does not change.
    OutlinedTextField(text, { t -> text = t; evalArithmeticExprInt(t)?.let(onChange) }, modifier, singleLine = true,
        isError = evalArithmeticExprInt(text) == null, textStyle = MaterialTheme.typography.bodySmall)
}

@Composable
internal fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // The label takes all remaining width, which pushes the value to the right edge.
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun Hint(text: String, color: Color) {
    Text(text, color = color, style = MaterialTheme.typography.labelSmall)
}
