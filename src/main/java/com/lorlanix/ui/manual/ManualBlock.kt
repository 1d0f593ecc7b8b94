/*
 * Defines the closed set of content blocks a manual is built from, each variant holding only the
 * data its own kind needs, so a `when` over a `ManualBlock` can cover every kind exhaustively.
 */
package com.lorlanix.ui.manual

/**
 * Block-level elements that make up the user manual.
 */
internal sealed class ManualBlock {
    data class Title(val text: String, val lines: List<String>) : ManualBlock()
    /**
     * Has no fields, so it is a single shared instance.
     */
    data object Chapters : ManualBlock()
    data class Preview(val name: String) : ManualBlock()
    data class Heading2(val text: String) : ManualBlock()
    data class Heading3(val text: String) : ManualBlock()
    data class Heading4(val text: String) : ManualBlock()
    data class Paragraph(val text: String) : ManualBlock()
    data class BulletList(val items: List<String>) : ManualBlock()
    data class NumberedList(val items: List<String>) : ManualBlock()
    /**
     * Each row is a list of cell strings, and nothing here checks that its length matches
     * `headers`.
     */
    data class TableBlock(val headers: List<String>, val rows: List<List<String>>) : ManualBlock()
    data class Callout(val text: String, val kind: String) : ManualBlock()
    data class Picture(val path: String, val caption: String) : ManualBlock()
    data object Divider : ManualBlock()
}
