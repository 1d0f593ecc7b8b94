/*
 * Checks how the gear list is computed, edited, persisted and exported for two screens with
 * different products, rigging and processors. Tests share the singleton inventory store, so those
 * whose figures depend on stock first import a client sheet or set the active client. The sheet
 * with a bad number deletes its file and refreshes afterwards so it does not linger in the shared
 * store. UI tests render the shell, the gear list, the add-items sheet or the rules panel, act
 * through test tags, and then check the text on screen or the store's overrides and hand
 * additions. The other tests call GearCalculator, GearAssembler, the CSV parser and the project
 * encoder directly and check worked quantities.
 */
package com.lorlanix

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.lorlanix.gear.GearAssembler
import com.lorlanix.gear.GearCalculator
import com.lorlanix.gear.mergeGearByName
import com.lorlanix.gear.projectGearList
import com.lorlanix.gear.rules.BuiltInEdit
import com.lorlanix.gear.rules.CustomRule
import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.gear.rules.ItemRule
import com.lorlanix.gear.rules.KitPart
import com.lorlanix.gear.rules.RuleTemplate
import com.lorlanix.gear.rules.suggestMatches
import com.lorlanix.inventory.InventoryCsvParser
import com.lorlanix.inventory.InventoryItem
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem.GearCategory
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductCatalogStore
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.gearKey
import com.lorlanix.models.processorGroupsOf
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.persistence.decodeProjectOrThrow
import com.lorlanix.persistence.encodeProject
import com.lorlanix.ui.gear.GearListView
import com.lorlanix.ui.inventory.AddInventoryItemsSheet
import com.lorlanix.ui.inventory.GearRulesPanel
import com.lorlanix.ui.nav.NavTab
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Opted in for the whole class because every UI test here uses runDesktopComposeUiTest.
 */
@OptIn(ExperimentalTestApi::class)
class GearTest {
    /**
     * Used both as the line's name and inside test tags such as "qty-<tile>" and "total-<tile>".
     */
    private val tile = "ROE Graphite 2.6 Tile"
    /**
     * The same instance serves every test, so the active client and imported sheets carry over
     * from one test to the next.
     */
    private val inv = DesktopInventoryStore.shared
    /**
     * Every imported sheet is prepended with this header, giving columns name, stock, category,
     * notes and case size.
     */
    private val header = "Canonical Name,In Stock,Category,Notes,Cases\n"

    /**
     * first throws if the catalog has no product with this id.
     */
    private fun product(id: String) = ProductCatalogStore.products().first { it.id == id }

    /** Main: 8×4 hanging Graphite on an SX40; Side: 7×4 ground-stacked 3.9 mm on an MX40. */
    private fun twoScreens() = ProjectStore().apply {
        updateWalls(listOf(
            ScreenWall(name = "Main").withProduct(product("graphite"))
                .copy(widthPanels = 8, heightRows = 4, processorType = ProcessorType.BROMPTON_SX40),
            ScreenWall(name = "Side", colorIndex = 1).withProduct(product("led_39_500"))
                .copy(widthPanels = 7, heightRows = 4, rigging = RiggingMethod.GROUND_STACK, processorType = ProcessorType.NOVASTAR_MX40),
        ))
    }

    /** A client sheet, made the active inventory with no rules. */
    private fun client(csv: String, id: String = "GEARTEST") {
        inv.performImport(header + csv, id)
        inv.saveProfile(id, InventoryProfile())
    }

    /**
     * associateBy keeps the last line when two lines share a name.
     */
    private fun gear(store: ProjectStore) = projectGearList(store, store.walls.value, inv).associateBy { it.name }

    @Test
    fun `the Gear List tab shows the project's gear, per screen, and follows a new size`() = runDesktopComposeUiTest(1600, 2600) {
        inv.setActiveClient("GENERIC")
        val shell = ShellHarness(twoScreens()).apply { showWelcome.value = false; selectedTab.value = NavTab.GEAR_LIST }
        setContent { shell.Content() }
        // Main's 8 × 4 = 32 tiles plus 2 spare make 34; Side uses another product.
        onNodeWithTag("total-$tile").assertTextEquals("34")
        onNodeWithTag("qty-Data Jumper").assertTextEquals("57")
        shell.store.updateWalls(shell.store.walls.value.map { if (it.name == "Main") it.copy(widthPanels = 10) else it })
        // With Main widened to 10 columns, 10 × 4 = 40 tiles.
        onNodeWithTag("qty-$tile").assertTextEquals("40")
        onNodeWithText("Per Screen").performClick()
        val main = shell.store.processorGroups.first().key
        // gearKey joins the screen's processor-group key with the item name to address that
        // screen's own line; 40 + 2 spare = 42.
        onNodeWithTag("total-${gearKey(main, tile)}").assertTextEquals("42")
        onNodeWithTag("qty-${gearKey(main, "Brompton Tessera SX40")}").assertTextEquals("1")
    }

    @Test
    fun `a line's quantity, spare, description and note are overridden and reset`() = runDesktopComposeUiTest(1600, 2600) {
        val store = twoScreens()
        setContent { GearListView(store, store.walls.collectAsState().value) }
        onNodeWithTag("qty-$tile").performClick()
        onNodeWithTag("qty-$tile-field").apply { performTextReplacement("40"); performImeAction() }
        onNodeWithTag("spare-$tile").performClick()
        // "3+1" is summed to a spare of 4, so the total becomes 40 + 4 = 44.
        onNodeWithTag("spare-$tile-field").apply { performTextReplacement("3+1"); performImeAction() }
        onNodeWithTag("desc-$tile").performClick()
        onNodeWithTag("desc-$tile-field").apply { performTextReplacement("black frames"); performImeAction() }
        onNodeWithTag("note-$tile").performTextInput("check pins")
        onNodeWithTag("total-$tile").assertTextEquals("44")
        onNodeWithText("black frames").assertExists()
        onNodeWithTag("reset-$tile").performClick()
        onNodeWithTag("total-$tile").assertTextEquals("34")
        // Reset drops the quantity, spare and description but keeps the user's note, leaving an
        // override that holds only the note.
        assertEquals(com.lorlanix.models.GearOverride(userNote = "check pins"), store.gearOverrides.value[tile])
    }

    @Test
    fun `an imported inventory shows its stock, a switch asks first, Refresh reads an outside edit`() = runDesktopComposeUiTest(1600, 2600) {
        client("$tile,30,Tiles,,6\n")
        val shell = ShellHarness(twoScreens()).apply { showWelcome.value = false; selectedTab.value = NavTab.GEAR_LIST }
        val pending = shell.pendingInventorySwitch
        setContent { shell.Content() }
        // The stock column reads "In Stock" from the imported sheet.
        onNodeWithTag("stock-$tile").assertTextEquals("30")
        shell.store.setGearOverride(tile, qty = 40)
        // Setting a pending switch raises the confirmation, and only clicking "Switch" changes the
        // client.
        pending.value = "GENERIC"
        onNodeWithText("Switch").performClick()
        assertEquals("GENERIC", inv.activeClientID)
        // Switching clients drops the gear overrides made under the previous one.
        assertTrue(shell.store.gearOverrides.value.isEmpty())
        inv.setActiveClient("GEARTEST")
        // Rewrites the sheet on disk behind the store's back; the new stock shows only after the
        // refresh.
        inv.csvFile("GEARTEST").writeText(header + "$tile,45,Tiles,,6\n")
        refreshInventory()
        onNodeWithTag("stock-$tile").assertTextEquals("45")
    }

    @Test
    fun `items from the sheet become hand rows that change category, note and quantity and go away`() = runDesktopComposeUiTest(1600, 2600) {
        client("Ratchet Strap,24,Rigging,,\n")
        val store = twoScreens()
        val main = store.walls.value.first().id.toString()
        var closed = false
        setContent { AddInventoryItemsSheet(store, onDismiss = { closed = true }, initialTarget = main) }
        onNodeWithText("Ratchet Strap").performClick()
        // "12+2" is summed to 14.
        onNodeWithTag("pending-qty-Ratchet Strap").performTextReplacement("12+2")
        onNodeWithTag("add-items-confirm").performClick()
        assertTrue(closed)
        val added = store.manualAdditions.value.single()
        // The hand row keeps the quantity and the screen chosen as the sheet's initial target.
        assertEquals(listOf(14, main), listOf(added.qty, added.screenUnitID))
        // The category comes from the sheet's "Rigging" column.
        assertEquals(GearCategory.RIGGING, added.category)
    }

    @Test
    fun `hand rows group by item and edit, recategorise and remove all their parts`() = runDesktopComposeUiTest(1600, 2600) {
        val store = twoScreens()
        val (main, side) = store.walls.value.map { it.id.toString() }
        store.addManualAdditions(listOf(ManualAddition(clientID = "GEARTEST", itemName = "Strap", qty = 4, screenUnitID = main)))
        setContent { GearListView(store, store.walls.collectAsState().value) }
        onNodeWithTag("mqty-Strap").performClick()
        onNodeWithTag("mqty-Strap-field").apply { performTextReplacement("6"); performImeAction() }
        onNodeWithTag("mnote-Strap").performTextInput("blue")
        assertEquals(6, store.manualAdditions.value.single().qty)
        // The note of a hand row is stored as a gear override keyed by the item name.
        assertEquals("blue", store.gearOverrides.value["Strap"]?.userNote)
        store.addManualAdditions(listOf(ManualAddition(clientID = "GEARTEST", itemName = "Strap", qty = 2, screenUnitID = side)))
        onNodeWithText("From GEARTEST · 2 screens").assertExists()
        // Two parts of the same item on two screens show as one row: 6 + 2 = 8.
        onNodeWithTag("mtotal-Strap").assertTextEquals("8")
        onNodeWithTag("mcat-Strap").performClick()
        onNodeWithTag("mcat-Strap-POWER").performClick()
        // Changing the category of the row changes it for every part.
        assertTrue(store.manualAdditions.value.all { it.category == GearCategory.POWER })
        onNodeWithTag("mremove-Strap").performClick()
        assertTrue(store.manualAdditions.value.isEmpty())
    }

    @Test
    fun `gear rules match a need, give an item a rule and a weight, and are back at the next start`() = runDesktopComposeUiTest(1600, 1000) {
        client("Sandbag 35lb,40,Rigging,,\nRatchet Strap,24,Rigging,,\n")
        val store = twoScreens()
        setContent { GearRulesPanel(store, inv, inv.activeInventory!!, onDismiss = {}) }
        // Scrolls first because the need may lie beyond the 1000 px window.
        onNodeWithTag("needs-list").performScrollToNode(hasTestTag("use-Sandbag"))
        onNodeWithTag("use-Sandbag").performClick()
        onNodeWithText("Your items").performClick()
        onNodeWithText("Ratchet Strap").performClick()
        onNodeWithTag("role-OWN").performClick()
        onNodeWithTag("item-kit").performTextInput("Flex cable x 2")
        onNodeWithText("Sandbag 35lb").performClick()
        onNodeWithTag("item-weight").performTextInput("35")
        // Side weighs 28 × 16.5 lbs: half of it in 35 lb bags; one strap per tile of both screens.
        val lines = gear(store)
        // 28 × 16.5 = 462 lbs, half of it is 231, and 231 / 35 = 6.6, rounded up to 7 bags.
        assertEquals(7, lines["Sandbag 35lb"]?.calculated)
        // One strap for each of Main's 32 and Side's 28 tiles: 60.
        assertEquals(60, lines["Ratchet Strap"]?.calculated)
        // A fresh store reads the profile from disk, which stands in for the next start of the
        // app.
        val again = DesktopInventoryStore().profile("GEARTEST")!!
        assertEquals("Sandbag", again.rule("Sandbag 35lb")?.fills)
        assertEquals(RuleTemplate.PER_TILE, again.rule("Ratchet Strap")?.rule?.template)
        // The typed "Flex cable x 2" is stored as one kit part with quantity 2.
        assertEquals(listOf(KitPart("Flex cable", 2)), again.rule("Ratchet Strap")?.kit)
    }

    @Test
    fun `the gear CSV holds the figures of the list with overrides, hand additions and quotes doubled`() {
        inv.setActiveClient("GENERIC")
        val store = twoScreens()
        store.setGearOverride(tile, qty = 40)
        store.addManualAdditions(listOf(ManualAddition(clientID = "GENERIC", itemName = "12\" Clamp", qty = 3)))
        // Lines from several screens are merged by name, and lines with nothing to bring are left
        // out.
        val csv = gearListCsv(mergeGearByName(projectGearList(store, store.walls.value, inv)).filter { it.total > 0 }).lines()
        assertEquals("Item,Category,Calculated,Spare,Total,Cases,Notes", csv[0])
        // Text columns are quoted and numbers are not; the override of 40 plus 2 spare gives 42.
        assertTrue("\"$tile\",\"Tiles\",40,2,42,7,\"Main 8×4\"" in csv)
        // The name's double quote is doubled inside the quoted field, as CSV requires.
        assertTrue("\"12\"\" Clamp\",\"Other\",3,0,3,0,\"From GENERIC inventory\"" in csv)
    }

    @Test
    fun `a sheet with a missing column, a bad number and a quoted name is read without failing`() {
        // The sheet has no stock column, "many" is not a number, the second name is quoted with a
        // comma and doubled quotes, and the third row has no name.
        inv.performImport("Name,Category,Cases\nTruss Clamp,Rigging,many\n\"Clamp, \"\"half\"\"\",Rigging,4\n,Rigging,2\n", "GEARBAD")
        val items = inv.activeInventory!!.items
        // A missing stock reads as 0 and an unreadable case size as null, without failing the
        // import.
        assertEquals(InventoryItem(0, "Rigging", null, null, null), items["Truss Clamp"])
        assertEquals(4, items["Clamp, \"half\""]?.caseSize)
        // The row without a name is dropped, so two items remain.
        assertEquals(2, items.size)
        // Deletes the sheet and refreshes, so this client does not stay in the shared store for
        // later tests.
        inv.csvFile("GEARBAD").delete()
        inv.refresh()
    }

    @Test
    fun `bars, frames, ballast and cables follow the shape, the rigging and the wiring`() {
        val w = ScreenWall(name = "A").withProduct(product("graphite")).copy(widthPanels = 7, heightRows = 2)
        val lines = GearCalculator(listOf(w), processorGroupsOf(listOf(w))).calculate(null).associateBy { it.name }
        // 7 columns are covered by three 2-wide bars and one 1-wide bar: 3 × 2 + 1 = 7.
        assertEquals(3 to 1, lines["Hanging Bar 2-Wide"]?.calculated to lines["Hanging Bar 1-Wide"]?.calculated)
        val brick = w.withProduct(product("led_39_500")).copy(widthPanels = 5, heightRows = 4)
        val b = GearCalculator(listOf(brick), processorGroupsOf(listOf(brick))).calculate(null).associateBy { it.name }
        // 5 × 4 = 20 panels as four 2×2 frames plus two 1×2 frames (16 + 4), with two 1 m bars and
        // one 0.5 m bar along the top.
        assertEquals(listOf(4, 2, 2, 1), listOf("Frame 2×2", "Frame 1×2", "Bar 1m", "Bar 0.5m").map { b[it]?.calculated })
        val stacked = brick.copy(rigging = RiggingMethod.GROUND_STACK, processorType = ProcessorType.NOVASTAR_MX40)
        // The lambda makes every weight lookup return 50.0, which sets the bag weight used below.
        val s = GearCalculator(listOf(stacked), processorGroupsOf(listOf(stacked)), weightLbs = { 50.0 }).calculate(null).associateBy { it.name }
        assertNull(s["Bar 1m"])
        assertEquals(4, s["Sandbag"]?.calculated) // half of 20 × 16.5 lbs in 50 lb bags
        assertEquals(19, s["Data Jumper"]?.calculated) // one chain
        assertEquals(18 to 2, s["Power Jumper"]!!.let { it.calculated to it.spare }) // circuits of 11 and 9 panels
    }

    @Test
    fun `per-screen overrides move the project line, a reset keeps the note, and the file keeps them all`() {
        val store = twoScreens()
        val main = store.processorGroups.first().key
        // The per-screen override sets only Main's tiles; Side has none of this product.
        store.setGearOverride(gearKey(main, tile), qty = 30)
        store.setGearItemNote(tile, "spares in truck")
        store.setGearOverride(tile, spare = 5)
        store.addManualAdditions(listOf(ManualAddition(clientID = "X", itemName = "Fuse", qty = 2)))
        inv.setActiveClient("GENERIC")
        // The project line takes Main's per-screen 30 and the project-level spare of 5.
        assertEquals(30 to 5, gear(store)[tile]!!.let { it.calculated to it.spare })
        store.clearGearOverride(tile)
        // Clearing the override keeps the separately set note.
        assertEquals("spares in truck", store.gearOverrides.value[tile]?.userNote)
        store.setGearItemNote(tile, "")
        // Once the note is also empty, nothing is left and the entry is removed entirely.
        assertTrue(store.gearOverrides.value.isEmpty())
        // Round-trips through encode and decode, so per-screen overrides and hand additions must
        // both survive the file.
        val back = ProjectStore().apply { loadProject(decodeProjectOrThrow(encodeProject(store.toProjectData()))) }
        assertEquals(30, back.perScreenOverrides.value[main]?.get(tile)?.qty)
        assertEquals(store.manualAdditions.value, back.manualAdditions.value)
    }

    @Test
    fun `rules rename filled needs, add own-rule and kit lines, and suggestions skip items already in use`() {
        // Every item is a Rigging entry with the given stock and no case size.
        val items = mapOf("Data Jumper" to 10, "Cat6 1m" to 5, "Shackle" to 9, "Bag" to 3).mapValues { InventoryItem(it.value, "Rigging", null) }
        val client = ClientInventory("C", "C", items)
        val profile = InventoryProfile("C", listOf(
            ItemRule("Cat6 1m", fills = "Power Jumper", spare = 9),
            ItemRule("Shackle", rule = CustomRule(RuleTemplate.BY_LOAD, 200.0), kit = listOf(KitPart("Bag", 2))),
        ), mapOf("Data Jumper" to BuiltInEdit(spare = 0)))
        val store = twoScreens()
        val lines = GearAssembler.projectCalculatedGear(store.walls.value, store.processorGroups, null, emptyMap(), emptyMap(), emptyList(),
            gearRulesInput = GearRulesInput(profile, client)).associateBy { it.name }
        // Cat6 1m takes over the Power Jumper need under its own name, with the rule's spare of 9.
        assertEquals(51 to 9, lines["Cat6 1m"]!!.let { it.calculated to it.spare })
        // The built-in edit sets the Data Jumper spare to 0.
        assertEquals(0, lines["Data Jumper"]?.spare)
        assertEquals(6, lines["Shackle"]?.calculated) // (32 × 20.6 + 28 × 16.5) lbs / 200
        // The kit adds 2 bags per shackle: 6 × 2 = 12.
        assertEquals(12, lines["Bag"]?.calculated)
        // "Data Home Run" is matched to "Data Home Run Cable", and it is the only key returned.
        assertEquals(setOf("Data Home Run"), suggestMatches(listOf("Data Jumper", "Data Home Run", "Power Jumper"),
            ClientInventory("D", "D", mapOf("Data Jumper" to items["Bag"]!!, "Data Home Run Cable" to items["Bag"]!!)), InventoryProfile()).keys)
    }

    @Test
    fun `a weight is written into the sheet, adding the column, and cleared again`() {
        val csv = header + "\"Bolt, M4\",3,Rigging,,\nNut,1,Rigging,,\n"
        // The item name is matched case-insensitively, and the quoted name with a comma is found.
        val with = InventoryCsvParser.withWeight(csv, "bolt, m4", 2.5)
        assertEquals(2.5, InventoryCsvParser.parseCSV(with)["Bolt, M4"]?.weightLbs)
        // The Weight column is added to the header when it is missing.
        assertTrue(with.startsWith("Canonical Name,In Stock,Category,Notes,Cases,Weight\n"))
        assertNull(InventoryCsvParser.parseCSV(InventoryCsvParser.withWeight(with, "Bolt, M4", null))["Bolt, M4"]?.weightLbs)
        // An item not on the sheet leaves the text exactly as it was.
        assertEquals(csv, InventoryCsvParser.withWeight(csv, "Washer", 1.0))
    }
}
