/*
 * Shows the gear a project needs, as an editable table. GearListView collects the inventories,
 * client profiles, overrides and hand additions as Compose state. It passes the non-empty,
 * non-projector walls through GearAssembler, either as one untitled section or as sections per
 * screen. It then lays those sections out in a LazyColumn by category, followed by the grouped
 * hand additions. GearRow and ManualAdditionRow share the row shading, the tour anchor and the
 * fixed-width cells, so they line up with HeaderRow. Edits go through ClickToEdit, which swaps a
 * text for a one-line field and commits on Enter, Done or focus loss; Escape discards.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lorlanix.gear.GearAssembler
import com.lorlanix.gear.GearSection
import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.gearKey
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.components.evalArithmeticExprInt
import com.lorlanix.ui.inventory.AddInventoryItemsSheet
import com.lorlanix.ui.inventory.GearRulesPanel
import com.lorlanix.ui.tour.tourAnchor

/** The Gear List's two views: one list for the show, or a list per screen. */
private enum class GearScope(val label: String) { PROJECT("Entire Project"), SCREEN("Per Screen") }

/**
 * The Gear List tab: the gear the project needs, calculated from its screens and changed by the
 * active client's rules and the user's overrides, then the items added by hand. The toolbar
 * switches Entire Project / Per Screen, adds items from the inventories and opens Gear Rules.
 */
@Composable
fun GearListView(store: ProjectStore, walls: List<ScreenWall>) {
    // remember keeps the same shared store reference across recompositions, so the flows below are
    // collected from one object.
    val invStore = remember { DesktopInventoryStore.shared }
    val inventories by invStore.inventoriesFlow.collectAsState()
    val activeId by invStore.activeClientIDFlow.collectAsState()
    val profiles by invStore.profilesFlow.collectAsState()
    // Kept as State objects rather than delegated values: rowOverrides reads their .value inside
    // derivedStateOf, and overrides is handed whole to the hand-added rows.
    val overrides = store.gearOverrides.collectAsState()
    val perScreen = store.perScreenOverrides.collectAsState()
    val manual by store.manualAdditions.collectAsState()
    var scope by remember { mutableStateOf(GearScope.PROJECT) }
    // A MutableState, not a plain Dp, so the same holder reaches both the header and the row
    // builders; it starts at 300 dp.
    val itemColumnWidth = remember { mutableStateOf(300.dp) }
    var showAdd by remember { mutableStateOf(false) }
    var showRules by remember { mutableStateOf(false) }

    // Null when there are no inventories or none has the active id; that hides the stock column
    // and the Gear Rules button.
    val activeInventory = inventories.firstOrNull { it.id == activeId }
    // A client with no saved profile gets a fresh InventoryProfile built from its id.
    val rules = activeInventory?.let { GearRulesInput(profiles[it.id] ?: InventoryProfile(it.id), it) }
    // Recomputed only when the walls, either override map, the rules or the scope change.
    val sections = remember(walls, overrides.value, perScreen.value, rules, scope) {
        val led = walls.filter { !it.isEmpty && !it.isProjector }
        // Null without an active inventory; otherwise a lookup from item name to that inventory's
        // quantity.
        val stock = activeInventory?.let { inv -> { name: String -> inv.qty(name) } }
        // The project view is one section with an empty title, so no section heading is drawn for
        // it.
        if (scope == GearScope.PROJECT) listOf(GearSection(null, "", GearAssembler.projectCalculatedGear(
            led, store.processorGroups, stock, overrides.value, perScreen.value, emptyList(), gearRulesInput = rules)))
        else GearAssembler.perScreen(led, store.processorGroups, stock, overrides.value, perScreen.value, rules)
    }
    // The rows look their override up by GearItem.key: the name, or screen and name.
    val rowOverrides = remember {
        // The map + operator lets a later key win, so a per-screen override under gearKey(screen,
        // name) sits beside a project override under the bare name rather than replacing it.
        derivedStateOf {
            overrides.value + perScreen.value.flatMap { (screen, lines) -> lines.map { (name, o) -> gearKey(screen, name) to o } }
        }
    }
    // Hand additions of one item from one inventory make one row, whatever screens they are on.
    val manualRows = remember(manual) {
        // Additions with the same client and item name collapse into the first addition, with qty
        // and spare summed; for example, qty 2 spare 1 plus qty 3 spare 0 gives qty 5 spare 1. The
        // original parts stay paired with the row.
        manual.groupBy { it.clientID to it.itemName }.values.map { parts ->
            parts.first().copy(qty = parts.sumOf { it.qty }, spare = parts.sumOf { it.spare }) to parts
        }
    }
    // Maps each wall's id text to its name for the hand-added rows.
    val unitLabels = walls.associate { it.id.toString() to it.name }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).tourAnchor("tour-gear-toolbar").testTag("tour-gear-toolbar"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per scope, in enum order; clicking one sets scope, which re-keys the
            // sections computation.
            GearScope.entries.forEach { s ->
                FilterChip(selected = scope == s, onClick = { scope = s }, label = { Text(s.label) })
            }
            // Pushes the inventory label and the buttons to the end of the toolbar.
            Spacer(Modifier.weight(1f))
            Text(activeInventory?.let { "Inventory: ${it.displayName}" } ?: "No inventory",
                style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = { showAdd = true }) { Text("Add items") }
            // Shown under the same condition that guards GearRulesPanel at the bottom.
            if (activeInventory != null) TextButton(onClick = { showRules = true }) { Text("Gear Rules…") }
        }
        // Given the same column width and stock flag as the rows, so the headings sit over their
        // cells.
        HeaderRow(itemColumnWidth.value, activeInventory != null)
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Counts item rows across all sections and categories, excluding titles, so the row
            // index runs on through the whole list.
            var base = 0
            sections.forEach { section ->
                if (section.title.isNotEmpty()) item { SectionTitle(section.title, MaterialTheme.typography.titleSmall) }
                // groupBy keeps categories in the order they first appear among the section's
                // items.
                section.items.groupBy { it.category }.forEach { (category, lines) ->
                    item { SectionTitle(category.rawValue, MaterialTheme.typography.labelMedium) }
                    // The item lambda runs later, after base has moved on, so the start of this
                    // group is copied into a val here. For example, groups of 4 and 3 rows start
                    // at 0 and 4, and hand-added rows start at 7.
                    val rowBase = base
                    items(
                        count = lines.size,
                        key = GearItemsKeyOfIndex({ _, it -> (it as GearItem).key }, lines),
                        contentType = GearItemsContentType(lines),
                    ) { index ->
                        GearItemsContent(lines, store, activeInventory, rowBase, rowOverrides, itemColumnWidth)(this, index)
                    }
                    // Advances past this group so the next category continues the numbering.
                    base += lines.size
                }
            }
            // The "Added by hand" title and rows appear only when at least one addition exists.
            if (manualRows.isNotEmpty()) {
                item { SectionTitle("Added by hand", MaterialTheme.typography.labelMedium) }
                val rowBase = base
                items(
                    count = manualRows.size,
                    key = GearItemsKeyOfIndexAlt({ _, it -> (it as Pair<*, *>).first.let { a -> (a as ManualAddition).id } }, manualRows),
                    contentType = GearListItemKey(manualRows),
                ) { index ->
                    GearListItemContent(manualRows, store, activeInventory, rowBase, unitLabels, overrides, itemColumnWidth)(this, index)
                }
            }
        }
    }
    // Both overlays sit outside the Column and close by resetting their flag.
    if (showAdd) AddInventoryItemsSheet(store, onDismiss = { showAdd = false })
    if (showRules && activeInventory != null) GearRulesPanel(store, invStore, activeInventory, onDismiss = { showRules = false })
}

@Composable
private fun SectionTitle(text: String, style: TextStyle) {
    // The shared heading style for section and category titles.
    Text(text, Modifier.padding(start = 12.dp, top = 10.dp, bottom = 2.dp), style = style, fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun HeaderRow(itemColumnWidth: Dp, withStock: Boolean) {
    // Uses the same 6 dp spacing and 12 dp side padding as the rows.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        val style = MaterialTheme.typography.labelSmall
        Text("Item", Modifier.width(itemColumnWidth), style = style)
        listOf("Qty", "Spare", "Total", "Cases").forEach { Text(it, Modifier.width(NUMBER_WIDTH), style = style) }
        // Matches the rows, which add a stock cell only when an inventory is active.
        if (withStock) Text("In Stock", Modifier.width(NUMBER_WIDTH), style = style)
        Text("Note", Modifier.weight(1f), style = style)
    }
}

/**
 * Every number, stock and header column uses this width.
 */
private val NUMBER_WIDTH = 56.dp

/** The first three item rows of the list are lit together as the tour's "tour-gear-top3". */
private fun topRowAnchor(index: Int): Modifier = if (index < 3) Modifier.tourAnchor("tour-gear-top3") else Modifier

/** Every other row is shaded so a long list reads across. */
@Composable
private fun rowColor(index: Int): Color =
    if (index % 2 == 1) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f) else Color.Transparent

/**
 * One calculated line: the item and its grey description (click to rewrite it, ↺ puts it back),
 * quantity and spare (click to change), total, cases, stock of the active inventory, a note, and
 * ↺ to put the line back to the calculated values.
 */
@Composable
fun GearRow(
    item: GearItem,
    override: GearOverride?,
    onQtyOverride: (Int?) -> Unit,
    onSpareOverride: (Int?) -> Unit,
    activeInventory: ClientInventory?,
    index: Int,
    onClearOverride: () -> Unit,
    onSetNote: (String) -> Unit,
    onSetDescription: (String?) -> Unit,
    itemColumnWidth: Dp,
) {
    // The background is applied before the padding, so the shading covers the padded area as well.
    Row(
        Modifier.fillMaxWidth().background(rowColor(index)).padding(horizontal = 12.dp, vertical = 4.dp).testTag("gear-row-${item.key}")
            .then(topRowAnchor(index)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Column(Modifier.width(itemColumnWidth)) {
            Text(item.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank entry goes out as null, the same value the ↺ button sends.
                EditableText(item.notes, { onSetDescription(it.ifBlank { null }) }, "desc-${item.key}", Modifier.weight(1f, fill = false))
                // ↺ appears only when the override holds its own description.
                if (override?.description != null) {
                    Text("↺", Modifier.padding(start = 4.dp).clickable { onSetDescription(null) }.testTag("desc-reset-${item.key}"),
                        color = MaterialTheme.colorScheme.primary)
                }
            }
        }
        // Shows item.calculated and turns bold in the primary colour once a quantity override
        // exists.
        EditableNumber(item.calculated, override?.qty != null, { onQtyOverride(it) }, "qty-${item.key}")
        EditableNumber(item.spare, override?.spare != null, { onSpareOverride(it) }, "spare-${item.key}")
        NumberCell(item.total.toString(), "total-${item.key}")
        // Left blank unless the item has a positive case size.
        NumberCell(if (item.caseSize > 0) item.casesNeeded.toString() else "", "cases-${item.key}")
        // Stock is compared with the total (qty plus spare), not with qty alone.
        if (activeInventory != null) StockCell(item.inStock, item.total, "stock-${item.key}")
        NoteField(override?.userNote.orEmpty(), onSetNote, "note-${item.key}", Modifier.weight(1f))
        // A note alone does not count as a change: an override with only userNote leaves the reset
        // disabled.
        val changed = override != null && (override.qty != null || override.spare != null || override.description != null)
        TextButton(onClick = onClearOverride, enabled = changed, modifier = Modifier.testTag("reset-${item.key}")) {
            Text(if (changed) "↺" else "")
        }
    }
}

/**
 * One row of items added by hand, possibly grouping several additions of one item ([source] says
 * where they go). A single addition can change its quantity ([onQtyChange]) and spare
 * ([onSpareChange]); every row takes a note ([onNoteChange]), a category for all its parts and ✕,
 * which removes all of them ([clearAction]).
 */
@Composable
fun ManualAdditionRow(
    addition: ManualAddition,
    clearAction: () -> Unit,
    inInventory: Boolean,
    inventory: ClientInventory?,
    idx: Int,
    source: String?,
    onQtyChange: ((Int) -> Unit)?,
    onSpareChange: ((Int) -> Unit)?,
    note: String,
    onNoteChange: (String) -> Unit,
    itemColumnWidth: Dp,
    categoryAction: (GearItem.GearCategory) -> Unit,
) {
    // Some cells use the addition id in their test tag and others use the item name.
    val tag = addition.id
    Row(
        Modifier.fillMaxWidth().background(rowColor(idx)).padding(horizontal = 12.dp, vertical = 4.dp).testTag("manual-row-${addition.itemName}")
            .then(topRowAnchor(idx)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Column(Modifier.width(itemColumnWidth)) {
            Text(addition.itemName, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Joins the client and, when present, the source; for example, client A with
                // source Left reads "From A · Left", and without a source it reads "From A".
                Text(listOfNotNull("From ${addition.clientID}", source).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                CategoryPicker(addition.category, categoryAction, "mcat-${addition.itemName}")
            }
        }
        // With no handler, the quantity is plain text and cannot be edited.
        if (onQtyChange != null) EditableNumber(addition.qty, false, onQtyChange, "mqty-${addition.itemName}")
        else NumberCell(addition.qty.toString(), "mqty-$tag")
        if (onSpareChange != null) EditableNumber(addition.spare, false, onSpareChange, "mspare-${addition.itemName}")
        else NumberCell(addition.spare.toString(), "mspare-$tag")
        // The total is computed here as qty plus spare; the cases cell stays empty for hand
        // additions.
        NumberCell((addition.qty + addition.spare).toString(), "mtotal-${addition.itemName}")
        NumberCell("", "mcases-$tag")
        // With a null inventory, StockCell receives null and shows a dash.
        if (inInventory) StockCell(inventory?.qty(addition.itemName), addition.qty + addition.spare, "mstock-$tag")
        NoteField(note, onNoteChange, "mnote-${addition.itemName}", Modifier.weight(1f))
        TextButton(onClick = clearAction, modifier = Modifier.testTag("mremove-${addition.itemName}")) { Text("✕") }
    }
}

@Composable
private fun CategoryPicker(category: GearItem.GearCategory, onPick: (GearItem.GearCategory) -> Unit, tag: String) {
    // Each picker holds its own open flag.
    var open by remember { mutableStateOf(false) }
    Box {
        // Clicking the category text opens the menu anchored in this Box.
        Text(category.rawValue, Modifier.clickable { open = true }.testTag(tag), style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            GearItem.GearCategory.entries.forEach { c ->
                DropdownMenuItem(text = { Text(c.rawValue) }, onClick = { open = false; onPick(c) }, modifier = Modifier.testTag("$tag-${c.name}"))
            }
        }
    }
}

@Composable
private fun NumberCell(text: String, tag: String) {
    Text(text, Modifier.width(NUMBER_WIDTH).testTag(tag), style = MaterialTheme.typography.bodyMedium)
}

/** Pieces in stock; red when fewer than needed, a dash when the inventory does not list the item. */
@Composable
private fun StockCell(stock: Int?, needed: Int, tag: String) {
    // Red only when the stock is known and short: stock 4 against 6 needed is red, while 6 against
    // 6 is not.
    Text(stock?.toString() ?: "—", Modifier.width(NUMBER_WIDTH).testTag(tag), style = MaterialTheme.typography.bodyMedium,
        color = if (stock != null && stock < needed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * A number that turns into a field when clicked; Enter or leaving the field takes the entry
 * (a whole number or a sum such as 12+2), Escape drops it.
 */
@Composable
internal fun EditableNumber(value: Int, changed: Boolean, onCommit: (Int) -> Unit, tag: String) {
    // A trimmed whole number is tried first, then the arithmetic parser on the raw text; "12+2"
    // commits 14, while "-3" or unparsable text commits nothing, so the old value stays.
    ClickToEdit(value.toString(), tag, Modifier.width(NUMBER_WIDTH), { text ->
        (text.trim().toIntOrNull() ?: evalArithmeticExprInt(text))?.takeIf { it >= 0 }?.let(onCommit)
    }) {
        // The changed flag only affects the look; the value shown is always the one passed in.
        Text(value.toString(), style = MaterialTheme.typography.bodyMedium,
            color = if (changed) MaterialTheme.colorScheme.primary else Color.Unspecified,
            fontWeight = if (changed) FontWeight.Bold else null)
    }
}

/** Grey text that turns into a field when clicked; Enter or leaving the field takes the entry. */
@Composable
private fun EditableText(text: String, onCommit: (String) -> Unit, tag: String, modifier: Modifier) {
    // The placeholder shows only while the description is empty; commit passes the text even when
    // it is unchanged.
    ClickToEdit(text, tag, modifier, onCommit) {
        Text(text.ifEmpty { "add a description" }, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun ClickToEdit(start: String, tag: String, modifier: Modifier, onCommit: (String) -> Unit, shown: @Composable () -> Unit) {
    // When not editing, the field's remembered state below is never reached, so each edit session
    // starts again from start.
    var editing by remember { mutableStateOf(false) }
    if (!editing) {
        // A click switches to the field; the test tag sits on the clickable box, and the field
        // gets "-field" added to it.
        Box(modifier.clickable { editing = true }.testTag(tag)) { shown() }
        // Returns early so the field and its focus state are composed only while editing.
        return
    }
    var text by remember { mutableStateOf(start) }
    var focused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The editing check lets Enter, Done and the focus loss that follows all call commit, while
    // onCommit still runs only once.
    val commit = {
        if (editing) {
            editing = false
            onCommit(text)
        }
    }
    BasicTextField(
        value = text,
        onValueChange = { text = it },
        modifier = modifier.focusRequester(focus).testTag("$tag-field")
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .onFocusChanged { if (focused && !it.isFocused) commit(); focused = it.isFocused }
            .onPreviewKeyEvent { e ->
                when {
                    // Key releases pass through, so a single press is handled once.
                    e.type != KeyEventType.KeyDown -> false
                    e.key == Key.Enter || e.key == Key.NumPadEnter -> { commit(); true }
                    // Escape ends editing without onCommit; any focus loss that follows finds
                    // editing false and commits nothing.
                    e.key == Key.Escape -> { editing = false; true }
                    else -> false
                }
            },
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { commit() }),
    )
    // Runs once when the field appears and focuses it, so typing goes straight in and clicking
    // away commits.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

/** A small always-open note field; every change is kept. */
@Composable
private fun NoteField(note: String, onChange: (String) -> Unit, tag: String, modifier: Modifier) {
    // Keyed on note, so a change made outside this field replaces the local text.
    var text by remember(note) { mutableStateOf(note) }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)).padding(4.dp)) {
        // The placeholder is drawn under the field only while the text is empty.
        if (text.isEmpty()) Text("Note", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        BasicTextField(
            value = text,
            onValueChange = { text = it; onChange(it) },
            modifier = Modifier.fillMaxWidth().testTag(tag),
            singleLine = true,
            textStyle = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        )
    }
}

/** Where added items go: the whole project (null) or one of [walls] (by id). */
@Composable
fun ScreenTargetPicker(walls: List<ScreenWall>, selected: String?, onSelect: (String?) -> Unit, modifier: Modifier) {
    var open by remember { mutableStateOf(false) }
    // A null or unmatched id falls back to "Whole project".
    val label = walls.firstOrNull { it.id.toString() == selected }?.name ?: "Whole project"
    Box(modifier) {
        TextButton(onClick = { open = true }, modifier = Modifier.testTag("target-picker")) { Text("Add to: $label") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Null selects the whole project; each wall is then offered by its id as text.
            DropdownMenuItem(text = { Text("Whole project") }, onClick = { open = false; onSelect(null) })
            walls.forEach { w ->
                DropdownMenuItem(text = { Text(w.name) }, onClick = { open = false; onSelect(w.id.toString()) },
                    modifier = Modifier.testTag("target-${w.name}"))
            }
        }
    }
}
