package com.lorlanix.ui.tour

import com.lorlanix.ui.nav.NavTab

/**
 * Build the full Engineer Mode tour step list.
 */
internal fun makeTourSteps(): List<TourStep> = buildList {

    // ── 1. Welcome ────────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = emptyList(),
        title              = "Welcome to LorlaNix!",
        body               = "Would you like to take a quick guided tour around the app?\n\nLorlaNix was built to reduce the workload on show day — and we'd like to make it even easier. The tour takes about two minutes.",
        navigateTab        = null,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.CENTER,
    ))

    // ── 2. Sidebar ────────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-sidebar"),
        title              = "Welcome to LorlaNix!",
        body               = "Let's get you started with your first project. In our sidebar you can see the name of your project at the top and the list of screens available to configure below it.\n\nClick Next when you're ready.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 3. Name your Screen ───────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-brightness", "tour-editor-header"),
        title              = "Name Your Screen",
        body               = "Here you can set your screen's name and adjust brightness. Go ahead and click the Screen Name field and give it a name, then click Next when you're ready.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.BELOW,
    ))

    // ── 4. Dimensions + Product ───────────────────────────────────────────
    // Anchors Product, Dimensions, and Special Fixtures together.
    add(TourStep(
        anchorIDs          = listOf("tour-dimensions", "tour-product", "tour-special-fixtures"),
        title              = "Product & Dimensions",
        body               = "Here you select the LED product and set your screen's dimensions in panels wide by panels tall. You can also include built-in special fixtures — currently only functional for the ROE Visuals Graphite product line.\n\nFill in the width and height fields, then click Next.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 5. Signal Processor + Signal Settings ────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-processor", "tour-signal-settings"),
        title              = "Signal Processor & Settings",
        body = "Your grid and screen statistics are already generated to the right! "
            + "The Brompton SX40 is selected by default, but you can switch to any processor in your inventory.\n\n"
            + "Signal redundancy is enabled by default — our recommendation for safety and reliability. "
            + "Below the processor selection you can see the maximum panel capacity per port, which adjusts based on Frequency and Bit Depth.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = "tour-processor",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 6. Options section + Display Color ───────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-options", "tour-color"),
        title              = "Installation Method & Display Color",
        body               = "These sections let you set how the screen will be installed — flown in the air or ground-supported on the floor. "
            + "Display Color lets you change the color of the grid shown in the canvas to the right and in the Summary page, making it easy to distinguish screens at a glance.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = "tour-options",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 7. Snapshots ──────────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-sidebar"),
        title              = "Snapshots",
        body               = "Snapshots let you save and recall a screen's full configuration — panel count, product, processor, wiring, and gear — at any point during design.\n\n"
            + "Right-click any screen or group in the sidebar and select Save as Snapshot to capture its current state. "
            + "To restore a saved snapshot, go to Edit → Recall Snapshot in the menu bar.\n\n"
            + "Use snapshots to compare options, save a baseline before experimenting, or quickly restore a known-good configuration.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 8. Screen Stats ───────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-stats-panel"),
        title              = "Screen Statistics",
        body               = "With the screen built and processor configured, all relevant stats are calculated live on the right. "
            + "Signal ports and the number of processor and XD distribution boxes required are computed automatically.\n\n"
            + "These numbers also update in real time as you adjust the wiring configuration — which is where we're heading next.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.BELOW,
    ))

    // ── 9. Combining Screens ──────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-sidebar"),
        title              = "Combining Screens",
        body               = "Some shows need screens that can't be built as simple rectangles — L-frames, U-frames, or marquee borders. "
            + "LorlaNix's Combine feature lets you group individual screens that share one processor zone.\n\n"
            + "Three demo screens have been added to the sidebar: Leg 1 (2×5 panels), Header (27×1 panels), and Leg 2 (2×5 panels). "
            + "Together they form a simple marquee frame.\n\n"
            + "Select 'Leg 1' in the sidebar and click Next.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
        actionID           = "create_combine_demo_screens",
    ))

    // ── 10. Combine Button ────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-combine-btn"),
        title              = "Combine the Screens",
        body               = "With Leg 1 selected, the Combine button is highlighted below the processor info. "
            + "Click it to open the combine dialog.\n\n"
            + "Select them in order: Leg 1, then Header, then Leg 2 — the order sets their left-to-right position on the combined canvas.\n\n"
            + "Click Apply to create the combined group. The three screens merge into a single group entry in the sidebar.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = "tour-combine-btn",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 11. Group Name + Canvas Remap ────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-editor-header"),
        title              = "Group Name & Canvas Remap",
        body               = "Your combined group has a Group Name field at the top of the editor — this name appears on all exports for the group. "
            + "If you leave it blank, the group automatically uses the name of its first screen.\n\n"
            + "Each screen inside the group keeps its own individual name for internal reference.\n\n"
            + "If the combined canvas exceeds your processor's pixel width, an Auto-Fit button will appear "
            + "— use it to automatically remap screens into stacked rows that fit within a single processor.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = "tour-brightness",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 12. Signal Wiring ─────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-wiring-left"),
        title              = "Signal Wiring — Already Done!",
        body               = "Congratulations — your signal wiring is already complete! Everything is automatically routed based on the simplest flow.\n\n"
            + "If you want to customize the layout you can change direction, delete ports, and adjust wiring paths for each screen.\n\n"
            + "NOTE: All screens default to View from Rear. You can switch to View from Front if that is how you prefer to work.",
        navigateTab        = NavTab.WIRING,
        navigateWiringMode = "Signal",
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 13. Power Wiring ──────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-wiring-left"),
        title              = "Power Wiring",
        body               = "The power wiring tab is also automatically configured. "
                           + "Quantities and circuit limits are set according to power safety standards "
                           + "chosen during setup (or adjustable in the Units menu in the menu bar), "
                           + "based on your product's maximum power draw.",
        navigateTab        = NavTab.WIRING,
        navigateWiringMode = "Power",
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 14. Gear List ─────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-gear-top3"),
        title              = "Gear List",
        body               = "Most necessary items are already populated based on your screen's size, weight, and wiring. "
            + "Quantities and spares are preset — click any number to adjust it manually.\n\n"
            + "See the User Manual in the Help menu for a deeper dive into all gear list capabilities.",
        navigateTab        = NavTab.GEAR_LIST,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.ABOVE,
    ))

    // ── 15. Summary overview ──────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = emptyList(),
        title              = "The Summary Tab",
        body               = "The Summary tab brings everything together in one view — all stats, screen grids, and the full gear list. "
            + "It is your go-to reference for the whole project.",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.CENTER,
    ))

    // ── 16. Screen Grids section ──────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-summary-grids"),
        title              = "Screen Grids & Exports",
        body               = "Above each grid you can toggle customizable overlays for your exports — "
            + "test patterns for your processor or media server, custom logos for your company or client, and more.\n\n"
            + "Export All Grids produces a folder with individual test patterns for every screen, "
            + "plus a single composite image of all screens together.",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = "tour-summary-grids",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.ABOVE,
    ))

    // ── 17. Media Guide / Summary PDF ─────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-summary-exports"),
        title              = "Media Guide & Summary PDF",
        body               = "LorlaNix offers two powerful exports:\n\n"
            + "Media Guide — recommended settings for After Effects, Photoshop, Illustrator, "
            + "and other tools optimized for live production and broadcast display.\n\n"
            + "Summary PDF — a complete printable package with all stats, wiring diagrams, "
            + "and the full gear list, ready to take to site.",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = "tour-summary-exports",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.BELOW,
    ))

    // ── 18. Closing — save + help ─────────────────────────────────────────
    add(TourStep(
        anchorIDs          = emptyList(),
        title              = "You're All Set!",
        body               = "That is the end of the tour — your first screen project is complete!\n\n"
            + "Save your project with File → Save (⌘S). You can name it whatever you like "
            + "and choose where to keep it.\n\n"
            + "For deeper configuration options and expert mode, check the User Manual in the "
            + "Help menu. Feedback is always welcome!",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.CENTER,
    ))
}

/**
 * Build the Producer(AC) mode tour step list.
 */
fun makeProducerTourSteps(): List<TourStep> = buildList {
    // ── 1. Welcome ────────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = emptyList(),
        title              = "Welcome to LorlaNix — Producer(AC) Mode!",
        body               = "This tour walks you through Producer(AC) Mode — LorlaNix's canvas layout and media planning view.\n\n"
                          + "Three screens have been pre-configured so you can see the global canvas in action. "
                          + "The tour takes about two minutes.",
        navigateTab        = null,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.CENTER,
    ))

    // ── 2. Sidebar ────────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-sidebar"),
        title              = "Your Screens",
        body               = "The sidebar lists all screens in the project. Three screens are pre-configured: "
                          + "Stage Left, Center, and Stage Right — arranged side-by-side on the canvas.\n\n"
                          + "Add more screens with the + button, reorder by drag-and-drop, "
                          + "and rename or duplicate via right-click.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 3. Editor settings — name + brightness ────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-brightness", "tour-editor-header"),
        title              = "Screen Name & Brightness",
        body               = "The screen name appears on all exports. "
                          + "The brightness slider scales power calculations — "
                          + "useful for comparing peak draw at 100% vs. typical operating levels.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.BELOW,
    ))

    // ── 4. Dimensions + Product ───────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-dimensions", "tour-product"),
        title              = "Dimensions & Product",
        body               = "Set the screen size in panels wide by panels tall. "
                          + "Product selection drives pixel resolution, physical size, "
                          + "power draw, and weight — all calculated instantly in the stats panel on the right.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 5. Canvas position ────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-producer-position"),
        title              = "Canvas Position",
        body               = "X and Y Offset position each screen on the global canvas in pixels. "
                          + "LorlaNix automatically places new screens to the right of the previous one — "
                          + "adjust these fields to set gaps or create custom arrangements.\n\n"
                          + "The canvas preview on the right updates in real time.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = "tour-producer-position",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.RIGHT,
    ))

    // ── 6. Canvas preview ─────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-producer-canvas"),
        title              = "Canvas Preview",
        body               = "The right panel shows all configured screens together on the global canvas "
                          + "— a live preview of how your full array will look in a venue.\n\n"
                          + "Drag any screen tile to reposition it interactively, "
                          + "or use the X/Y Offset fields on the left. "
                          + "Zoom with the controls above.",
        navigateTab        = NavTab.SCREEN_EDITOR,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.CENTER,
    ))

    // ── 7. Summary overview ───────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = emptyList(),
        title              = "The Summary Tab",
        body               = "The Summary tab brings everything together. When multiple screens are arranged, "
                          + "a composite canvas view appears at the top showing the full array — "
                          + "followed by individual screen grids and your export options.",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.CENTER,
    ))

    // ── 8. Export All Grids ───────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-summary-grids"),
        title              = "Screen Grids & Export All Grids",
        body               = "Each screen card shows a live grid preview. "
                          + "Toggle overlays to add logos, coordinates, guides, and more.\n\n"
                          + "Export All Grids saves individual test patterns for every screen "
                          + "plus a composite image of the full canvas — "
                          + "ready to send to your content or video team.",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = "tour-summary-grids",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.ABOVE,
    ))

    // ── 9. Media Bundle + Summary PDF ────────────────────────────────────
    add(TourStep(
        anchorIDs          = listOf("tour-summary-exports"),
        title              = "Media Bundle & Summary PDF",
        body               = "Export Media Bundle delivers a folder with SVGs, a JSX file for After Effects, "
                          + "and a Media Guide PDF — everything a content team needs to build for your screens.\n\n"
                          + "Summary PDF produces a printable project overview with specs and screen grids.",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = "tour-summary-exports",
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.BELOW,
    ))

    // ── 10. Closing ───────────────────────────────────────────────────────
    add(TourStep(
        anchorIDs          = emptyList(),
        title              = "You're All Set!",
        body               = "That's the Producer(AC) Mode tour!\n\n"
                          + "When you're ready to add signal processing, wiring, and gear planning "
                          + "— switch to Engineer Mode via File → Switch to Engineer Mode. "
                          + "Both modes work on the same project file.\n\n"
                          + "Save with ⌘S (Ctrl+S on Windows). "
                          + "See the User Manual in Help for full documentation.",
        navigateTab        = NavTab.SUMMARY,
        navigateWiringMode = null,
        scrollTarget       = null,
        advanceOnNameChange       = false,
        calloutPosition    = CalloutPosition.CENTER,
    ))
}
