package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductCatalogStore
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.placedRightOf
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.tour.TourManager

// The screens the tour steps talk about, and the actions the steps ask for ("pendingActionID").
// The step texts give the names and, for the combine demo, the sizes; the other sizes are this
// file's own choice.

/** Adds the screens of [demo] whose name the project does not hold yet, as one undoable change. */
private fun addTourScreens(store: ProjectStore, demo: List<ScreenWall>) {
    val walls = store.walls.value
    val names = walls.map { it.name }.toSet()
    var nextColor = (walls.maxOfOrNull { it.colorIndex } ?: -1) + 1
    val added = demo.filter { it.name !in names }.map { it.copy(colorIndex = nextColor++) }
    if (added.isNotEmpty()) store.updateWalls(walls + added)
}

/** The catalog product named [name], else the catalog's general-purpose panel. */
private fun demoProduct(name: String = "") = ProductCatalogStore.products().let { all ->
    all.firstOrNull { it.displayName == name } ?: all.first { it.id == "led_39_500" }
}

/** A screen set up as a new one is (Brompton SX40, redundant signal), at the given size and product. */
private fun demoScreen(name: String, wide: Int, tall: Int, product: String = "") =
    ScreenWall(name = name, widthPanels = wide, heightRows = tall, processorType = ProcessorType.BROMPTON_SX40, signalRedundant = true)
        .withProduct(demoProduct(product))

/** Stage Left, Center and Stage Right, side by side: the screens of the Producer(AC) tour. */
internal fun setupProducerTourScreens(store: ProjectStore) {
    var previous = store.walls.value.lastOrNull()
    addTourScreens(store, listOf(demoScreen("Stage Left", 6, 4), demoScreen("Center", 12, 6), demoScreen("Stage Right", 6, 4))
        .map { w -> w.placedRightOf(previous).also { previous = it } })
}

/** Carries out the action a tour step asks for; an unknown id does nothing. */
internal fun runTourAction(store: ProjectStore, actionId: String) {
    val first = store.walls.value.firstOrNull()
    when (actionId) {
        // The step before asked for a name; a screen still without one gets the default.
        "default_screen_name" -> if (first != null && first.name.isBlank()) {
            store.updateWalls(listOf(first.copy(name = "Screen 1")) + store.walls.value.drop(1))
        }
        // The step before asked for width and height; a screen still without them gets a size.
        "default_screen_size" -> if (first != null && (first.widthPanels == 0 || first.heightRows == 0)) {
            val sized = first.copy(widthPanels = 10, heightRows = 6)
            store.updateWalls(listOf(if (sized.pixelsWide == 0) sized.withProduct(demoProduct()) else sized) + store.walls.value.drop(1))
        }
        "create_combine_demo_screens" -> addTourScreens(
            store, listOf(demoScreen("Leg 1", 2, 5), demoScreen("Header", 27, 1), demoScreen("Leg 2", 2, 5)),
        )
        "edit_tiles_demo" -> addTourScreens(store, listOf(demoScreen("Stair Step", 8, 4)))
        "wave_demo" -> addTourScreens(store, listOf(demoScreen("Wave", 24, 4, "ROE Topaz-C")))
    }
}

/**
 * Follows a running tour: a start gives the tour a screen to show, each step's tab is selected and
 * each step's action is carried out once.
 */
@Composable
internal fun TourEffects(
    tourManager: TourManager,
    store: ProjectStore,
    selectedTab: MutableState<NavTab>,
    wiringSignalTab: MutableState<Boolean>,
    wiringProcessingTab: MutableState<Boolean>,
) {
    LaunchedEffect(tourManager.startSignal) {
        if (tourManager.shouldSelectFirstWall) {
            if (store.walls.value.isEmpty()) store.addWall()
            tourManager.shouldSelectFirstWall = false
        }
    }
    LaunchedEffect(tourManager.requestedTab, tourManager.isActive) {
        if (tourManager.isActive) selectedTab.value = tourManager.requestedTab
    }
    // The wiring sub-tab a step asks for: "Signal", "Power" or "Processing".
    LaunchedEffect(tourManager.requestedWiringMode, tourManager.isActive) {
        if (!tourManager.isActive) return@LaunchedEffect
        wiringProcessingTab.value = tourManager.requestedWiringMode == "Processing"
        if (tourManager.requestedWiringMode != "Processing") wiringSignalTab.value = tourManager.requestedWiringMode == "Signal"
    }
    val action = tourManager.pendingActionID
    LaunchedEffect(action) {
        if (action != null) {
            runTourAction(store, action)
            tourManager.clearPendingAction()
        }
    }
}
