/*
 * Defines two ordered scripts of guided-tour steps: one for the full engineering workflow and one
 * for the producer canvas workflow. Each is returned as a read-only list built with buildList.
 * Each TourStep pairs callout text with the element ids to highlight, the NavTab to switch to, an
 * optional wiring sub-view string, an optional id in scrollTo, an unnamed boolean and a callout
 * placement. The list index is the step order, so reordering the add calls reorders the tour and
 * index 0 is always the greeting. The two builders share no state, and each call returns a new
 * list.
 */
package com.lorlanix.ui.tour

import com.lorlanix.ui.nav.NavTab

/**
 * Builds 17 steps, indexed 0 to 16, grouped by tab so the tour moves forward through the tabs.
 * Indices 1–9 are on SCREEN_EDITOR, 10–11 on WIRING, 12 on GEAR_LIST and 13–16 on SUMMARY.
 */
private fun makeTourSteps(): List<TourStep> = buildList {
    // The greeting has empty targetIds, CENTER placement and a null navigateTo, so nothing is
    // highlighted and no tab is selected. Every step in both lists that has no targets uses
    // CENTER. The bare false fills the slot right after scrollTo. Kotlin accepts an unnamed
    // argument after named ones only in its declared position, so moving it either fails to
    // compile or binds it to a different parameter.
    add(TourStep(
        targetIds  = emptyList(),
        title      = "Welcome to LorlaNix!",
        body       = "Would you like to take a quick guided tour around the app?\n\nLorlaNix was built to reduce the workload on show day — and we'd like to make it even easier. The tour takes about two minutes.",
        navigateTo = null,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.CENTER,
    ))
    // Reuses the greeting's title but is the first step to set navigateTo. It highlights the
    // sidebar with the callout to its right; indices 1 through 9 all target SCREEN_EDITOR.
    add(TourStep(
        targetIds  = listOf("tour-sidebar"),
        title      = "Welcome to LorlaNix!",
        body       = "Let's get you started with your first project. In our sidebar you can see the name of your project at the top and the list of screens available to configure below it.\n\nClick Next when you're ready.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // Lists two ids in targetIds, so one callout covers both elements. The body asks the user to
    // type a screen name before Next, but no field of the step enforces that input.
    add(TourStep(
        targetIds  = listOf("tour-brightness", "tour-editor-header"),
        title      = "Name Your Screen",
        body       = "Here you can set your screen's name and adjust brightness. Go ahead and click the Screen Name field and give it a name, then click Next when you're ready.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.BELOW,
    ))
    // Highlights three elements at once with the callout on the right. As with the previous step,
    // the width and height entry requested in the body is not checked by any field here.
    add(TourStep(
        targetIds  = listOf("tour-dimensions", "tour-product", "tour-special-fixtures"),
        title      = "Product & Dimensions",
        body       = "Here you select the LED product and set your screen's dimensions in panels wide by panels tall. You can also include built-in special fixtures — currently only functional for the ROE Visuals Graphite product line.\n\nFill in the width and height fields, then click Next.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // The first step with a non-null scrollTo. Its value repeats the first entry of targetIds, so
    // the id used for scrolling is also one of the highlighted ones.
    add(TourStep(
        targetIds  = listOf("tour-processor", "tour-signal-settings"),
        title      = "Signal Processor & Settings",
        body       = "Your grid and screen statistics are already generated to the right! The Brompton SX40 is selected by default, but you can switch to any processor in your inventory.\n\nSignal redundancy is enabled by default — our recommendation for safety and reliability. Below the processor selection you can see the maximum panel capacity per port, which adjusts based on Frequency and Bit Depth.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = "tour-processor",
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // Follows the same pattern as the previous step: scrollTo equals the first of the two
    // targetIds, and the callout stays on the right.
    add(TourStep(
        targetIds  = listOf("tour-options", "tour-color"),
        title      = "Installation Method & Display Color",
        body       = "These sections let you set how the screen will be installed — flown in the air or ground-supported on the floor. Display Color lets you change the color of the grid shown in the canvas to the right and in the Summary page, making it easy to distinguish screens at a glance.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = "tour-options",
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // Targets the stats panel with the callout BELOW and no scrollTo. The body leads into the
    // combine steps that follow, before the tour leaves SCREEN_EDITOR.
    add(TourStep(
        targetIds  = listOf("tour-stats-panel"),
        title      = "Screen Statistics",
        body       = "With the screen built and processor configured, all relevant stats are calculated live on the right. Signal ports and the number of processor and XD distribution boxes required are computed automatically.\n\nThese numbers also update in real time as you adjust the wiring configuration — which is where we're heading next.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.BELOW,
    ))
    // The only step in either list that sets pendingAction; it is passed by name after position.
    // The step's body relies on that action: it describes three demo screens, Leg 1, Header and
    // Leg 2, and the next two steps assume the user selects them in that order.
    add(TourStep(
        targetIds     = listOf("tour-sidebar"),
        title         = "Combining Screens",
        body          = "Some shows need screens that can't be built as simple rectangles — L-frames, U-frames, or marquee borders. LorlaNix's Combine feature lets you group individual screens that share one processor zone.\n\nThree demo screens have been added to the sidebar: Leg 1 (2×5 panels), Header (27×1 panels), and Leg 2 (2×5 panels). Together they form a simple marquee frame.\n\nSelect 'Leg 1' in the sidebar and click Next.",
        navigateTo    = NavTab.SCREEN_EDITOR,
        wiringType    = null,
        scrollTo      = null,
        false,
        position      = CalloutPosition.RIGHT,
        pendingAction = "create_combine_demo_screens",
    ))
    // scrollTo equals its single target, the combine button. The body states that the selection
    // order sets left-to-right placement on the combined canvas. That order is only described in
    // text and not encoded in the step.
    add(TourStep(
        targetIds  = listOf("tour-combine-btn"),
        title      = "Combine the Screens",
        body       = "With Leg 1 selected, the Combine button is highlighted below the processor info. Click it to open the combine dialog.\n\nSelect them in order: Leg 1, then Header, then Leg 2 — the order sets their left-to-right position on the combined canvas.\n\nClick Apply to create the combined group. The three screens merge into a single group entry in the sidebar.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = "tour-combine-btn",
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // The only step where scrollTo, "tour-brightness", is not one of its targetIds. The view
    // scrolls to one element while the callout highlights the editor header. This is the last
    // SCREEN_EDITOR step before the wiring tab.
    add(TourStep(
        targetIds  = listOf("tour-editor-header"),
        title      = "Group Name & Canvas Remap",
        body       = "Your combined group has a Group Name field at the top of the editor — this name appears on all exports for the group. If you leave it blank, the group automatically uses the name of its first screen.\n\nEach screen inside the group keeps its own individual name for internal reference.\n\nIf the combined canvas exceeds your processor's pixel width, an Auto-Fit button will appear — use it to automatically remap screens into stacked rows that fit within a single processor.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = "tour-brightness",
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // ── Wiring tab ────────────────────────────────────────────────────────────
    add(TourStep(
        targetIds  = listOf("tour-wiring-left"),
        title      = "Signal Wiring — Already Done!",
        body       = "Congratulations — your signal wiring is already complete! Everything is automatically routed based on the simplest flow.\n\nIf you want to customize the layout you can change direction, delete ports, and adjust wiring paths for each screen.\n\nNOTE: All screens default to View from Rear. You can switch to View from Front if that is how you prefer to work.",
        navigateTo = NavTab.WIRING,
        wiringType = "Signal",
        scrollTo   = null,
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // Shares the target "tour-wiring-left" and the placement with the Signal step before it and
    // differs only in wiringType. "Signal" and "Power" are the only non-null wiringType values in
    // either list.
    add(TourStep(
        targetIds  = listOf("tour-wiring-left"),
        title      = "Power Wiring",
        body       = "The power wiring tab is also automatically configured. Quantities and circuit limits are set according to power safety standards chosen during setup (or adjustable in the Units menu in the menu bar), based on your product's maximum power draw.",
        navigateTo = NavTab.WIRING,
        wiringType = "Power",
        scrollTo   = null,
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // ── Gear List ─────────────────────────────────────────────────────────────
    add(TourStep(
        targetIds  = listOf("tour-gear-top3"),
        title      = "Gear List",
        body       = "Most necessary items are already populated based on your screen's size, weight, and wiring. Quantities and spares are preset — click any number to adjust it manually.\n\nSee the User Manual in the Help menu for a deeper dive into all gear list capabilities.",
        navigateTo = NavTab.GEAR_LIST,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.ABOVE,
    ))
    // ── The Summary tab ───────────────────────────────────────────────────────
    add(TourStep(
        targetIds  = emptyList(),
        title      = "The Summary Tab",
        body       = "The Summary tab brings everything together in one view — all stats, screen grids, and the full gear list. It is your go-to reference for the whole project.",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.CENTER,
    ))
    // Index 14 stays on SUMMARY, so no tab change happens here. scrollTo equals the single target,
    // and the callout sits ABOVE the grids.
    add(TourStep(
        targetIds  = listOf("tour-summary-grids"),
        title      = "Screen Grids & Exports",
        body       = "Above each grid you can toggle customizable overlays for your exports — test patterns for your processor or media server, custom logos for your company or client, and more.\n\nExport All Grids produces a folder with individual test patterns for every screen, plus a single composite image of all screens together.",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = "tour-summary-grids",
        false,
        position   = CalloutPosition.ABOVE,
    ))
    // Targets the export section with the callout BELOW. scrollTo again equals the target, and the
    // step directly precedes the untargeted closing step.
    add(TourStep(
        targetIds  = listOf("tour-summary-exports"),
        title      = "Media Guide & Summary PDF",
        body       = "LorlaNix offers two powerful exports:\n\nMedia Guide — recommended settings for After Effects, Photoshop, Illustrator, and other tools optimized for live production and broadcast display.\n\nSummary PDF — a complete printable package with all stats, wiring diagrams, and the full gear list, ready to take to site.",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = "tour-summary-exports",
        false,
        position   = CalloutPosition.BELOW,
    ))
    // ── End of tour ───────────────────────────────────────────────────────────
    add(TourStep(
        targetIds  = emptyList(),
        title      = "You're All Set!",
        body       = "That is the end of the tour — your first screen project is complete!\n\nSave your project with File → Save (⌘S). You can name it whatever you like and choose where to keep it.\n\nFor deeper configuration options and expert mode, check the User Manual in the Help menu. Feedback is always welcome!",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.CENTER,
    ))
}

/**
 * Builds the 10-step producer tour, indexed 0 to 9, and unlike makeTourSteps it is public. It only
 * ever navigates to SCREEN_EDITOR and SUMMARY, and it sets no wiringType and no pendingAction. The
 * greeting mentions three pre-configured screens, but no step here carries an action for them.
 */
fun makeProducerTourSteps(): List<TourStep> = buildList {
    // Same shape as the engineering greeting: empty targets, null navigateTo and CENTER placement,
    // so the tour opens on whatever tab is current.
    add(TourStep(
        targetIds  = emptyList(),
        title      = "Welcome to LorlaNix — Producer Mode!",
        body       = "This tour walks you through Producer Mode — LorlaNix's canvas layout and media planning view.\n\nThree screens have been pre-configured so you can see the global canvas in action. The tour takes about two minutes.",
        navigateTo = null,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.CENTER,
    ))
    // Uses the same target and RIGHT placement as index 1 of the engineering list. The screen
    // names in the body describe the pre-configured project rather than data set by this step.
    add(TourStep(
        targetIds  = listOf("tour-sidebar"),
        title      = "Your Screens",
        body       = "The sidebar lists all screens in the project. Three screens are pre-configured: Stage Left, Center, and Stage Right — arranged side-by-side on the canvas.\n\nAdd more screens with the + button, reorder by drag-and-drop, and rename or duplicate via right-click.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // Uses the same two targetIds and BELOW placement as index 2 of the engineering list, with
    // producer-oriented text.
    add(TourStep(
        targetIds  = listOf("tour-brightness", "tour-editor-header"),
        title      = "Screen Name & Brightness",
        body       = "The screen name appears on all exports. The brightness slider scales power calculations — useful for comparing peak draw at 100% vs. typical operating levels.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.BELOW,
    ))
    // Keeps the dimensions and product targets from index 3 of the engineering list but drops
    // "tour-special-fixtures". Only two elements are highlighted here.
    add(TourStep(
        targetIds  = listOf("tour-dimensions", "tour-product"),
        title      = "Dimensions & Product",
        body       = "Set the screen size in panels wide by panels tall. Product selection drives pixel resolution, physical size, power draw, and weight — all calculated instantly in the stats panel on the right.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // Targets a producer-only element, and scrollTo repeats that same id so the one field is both
    // highlighted and named for scrolling.
    add(TourStep(
        targetIds  = listOf("tour-producer-position"),
        title      = "Canvas Position",
        body       = "X and Y Offset position each screen on the global canvas in pixels. LorlaNix automatically places new screens to the right of the previous one — adjust these fields to set gaps or create custom arrangements.\n\nThe canvas preview on the right updates in real time.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = "tour-producer-position",
        false,
        position   = CalloutPosition.RIGHT,
    ))
    // The only step in either list that has a target yet uses CENTER placement. The callout is
    // centered while the canvas element is highlighted.
    add(TourStep(
        targetIds  = listOf("tour-producer-canvas"),
        title      = "Canvas Preview",
        body       = "The right panel shows all configured screens together on the global canvas — a live preview of how your full array will look in a venue.\n\nDrag any screen tile to reposition it interactively, or use the X/Y Offset fields on the left. Zoom with the controls above.",
        navigateTo = NavTab.SCREEN_EDITOR,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.CENTER,
    ))
    // Switches to SUMMARY at index 6, jumping straight from the editor because this list has no
    // wiring or gear steps. Like every untargeted step, it uses CENTER.
    add(TourStep(
        targetIds  = emptyList(),
        title      = "The Summary Tab",
        body       = "The Summary tab brings everything together. When multiple screens are arranged, a composite canvas view appears at the top showing the full array — followed by individual screen grids and your export options.",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.CENTER,
    ))
    // Mirrors index 14 of the engineering list: same target, scrollTo and ABOVE placement, with
    // text about the composite export.
    add(TourStep(
        targetIds  = listOf("tour-summary-grids"),
        title      = "Screen Grids & Export All Grids",
        body       = "Each screen card shows a live grid preview. Toggle overlays to add logos, coordinates, guides, and more.\n\nExport All Grids saves individual test patterns for every screen plus a composite image of the full canvas — ready to send to your content or video team.",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = "tour-summary-grids",
        false,
        position   = CalloutPosition.ABOVE,
    ))
    // Mirrors index 15 of the engineering list: same target, scrollTo and BELOW placement.
    add(TourStep(
        targetIds  = listOf("tour-summary-exports"),
        title      = "Media Bundle & Summary PDF",
        body       = "Export Media Bundle delivers a folder with SVGs, a JSX file for After Effects, and a Media Guide PDF — everything a content team needs to build for your screens.\n\nSummary PDF produces a printable project overview with specs and screen grids.",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = "tour-summary-exports",
        false,
        position   = CalloutPosition.BELOW,
    ))
    // The final step keeps navigateTo at SUMMARY, the same tab as the previous step, so ending the
    // tour causes no tab switch. It uses the untargeted CENTER layout like the greeting.
    add(TourStep(
        targetIds  = emptyList(),
        title      = "You're All Set!",
        body       = "That's the Producer Mode tour!\n\nWhen you're ready to add signal processing, wiring, and gear planning — switch to Engineer Mode via File → Switch to Engineer Mode. Both modes work on the same project file.\n\nSave with ⌘S (Ctrl+S on Windows). See the User Manual in Help for full documentation.",
        navigateTo = NavTab.SUMMARY,
        wiringType = null,
        scrollTo   = null,
        false,
        position   = CalloutPosition.CENTER,
    ))
}
