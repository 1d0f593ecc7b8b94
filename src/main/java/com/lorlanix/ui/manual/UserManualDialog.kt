/*
 * Builds the user manual's content from the guided tours' steps and shows it in a large dialog,
 * with a clickable section list on the left and the blocks on the right. manualBlocks makes the
 * flat block list. manualSections, chapterCards and blockMeta each derive data from that list, and
 * all of them use the blocks' list positions as indexes. Those indexes are also the right-hand
 * LazyColumn's item indexes, so clicking a section or a chapter card scrolls straight to its
 * heading. blockMeta marks runs of consecutive blocks so that ManualBlockView can draw each tour
 * step as one rounded card made of stacked pieces.
 */
package com.lorlanix.ui.manual

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorlanix.AppUpdateChecker
import com.lorlanix.ui.tour.TourStep
import com.lorlanix.ui.tour.makeProducerTourSteps
import com.lorlanix.ui.tour.makeTourSteps
import kotlinx.coroutines.launch

/**
 * The manual's text: the guided tours' steps, one chapter per tour, one section per step. A step
 * that opens a view (its action anchor) gets a picture of it; the pictures are placeholders.
 */
internal fun manualBlocks(): List<ManualBlock> = buildList {
    // The title block comes first and holds the app version plus a second line of text, shown
    // under the headline in a muted colour.
    add(ManualBlock.Title("LorlaNix User Manual", listOf("Version ${AppUpdateChecker.APP_VERSION}", "Sample Works LLC")))
    // This is only a marker; BlockContent fills it with chapterCards, which can exist only after
    // the whole list is built, so the block carries no data of its own.
    add(ManualBlock.Chapters)
    addChapter("Engineer Mode", makeTourSteps())
    // blockMeta counts a Divider as the end of a card, so the first chapter's last section closes
    // properly before the second chapter starts.
    add(ManualBlock.Divider)
    addChapter("Producer(AC) Mode", makeProducerTourSteps())
}

/**
 * Each chapter is one Heading2 followed, for each step, by a Heading3, an optional Preview and the
 * blocks parsed from the step's body, so every section begins with a Heading3.
 */
private fun MutableList<ManualBlock>.addChapter(title: String, steps: List<TourStep>) {
    add(ManualBlock.Heading2(title))
    for (step in steps) {
        add(ManualBlock.Heading3(step.title))
        // The Preview goes right after the step's heading, which puts it inside that step's card,
        // ahead of the text.
        step.actionAnchorId?.let { add(ManualBlock.Preview(it)) }
        // Lines starting with "• " form one list; a "NOTE:" line is a callout; others are paragraphs.
        val bullets = mutableListOf<String>()
        // toList copies the pending items before clear, so the stored BulletList keeps them; flush
        // does nothing when no bullets are pending.
        fun flush() { if (bullets.isNotEmpty()) { add(ManualBlock.BulletList(bullets.toList())); bullets.clear() } }
        // Blank lines are dropped, so "• a\n\n• b" still makes a single BulletList [a, b]. The
        // bullet test runs first, so a line like "• NOTE: x" stays a bullet.
        for (line in step.body.split("\n").filter { it.isNotBlank() }) {
            when {
                line.startsWith("• ") -> bullets += line.removePrefix("• ")
                // A pending bullet list is closed first, so the callout appears after it. "NOTE:
                // Save first" becomes Callout("Save first", "note"), which BlockContent shows as
                // "NOTE: Save first".
                line.startsWith("NOTE:") -> { flush(); add(ManualBlock.Callout(line.removePrefix("NOTE:").trim(), "note")) }
                else -> { flush(); add(ManualBlock.Paragraph(line)) }
            }
        }
        // Bullets at the end of a body have nothing after them to flush them, so they are emitted
        // here.
        flush()
    }
}

/** Chapters (level 2) and their sections (level 3), for the side list. */
internal fun manualSections(blocks: List<ManualBlock>): List<SectionEntry> = blocks.mapIndexedNotNull { i, b ->
    when (b) {
        is ManualBlock.Heading2 -> SectionEntry(b.text, i, 2)
        is ManualBlock.Heading3 -> SectionEntry(b.text, i, 3)
        else -> null
    }
}

/** One card per chapter with its sections as topics, for the Chapters block. */
internal fun chapterCards(sections: List<SectionEntry>): List<ChapterCard> {
    // A level-3 entry that comes before any level-2 entry has no card to join and is dropped.
    val cards = mutableListOf<ChapterCard>()
    for (s in sections) {
        // The last card is replaced by a copy with one more (title, index) topic. For example,
        // entries [H2 "A"@2, H3 "x"@3, H3 "y"@6] give a single card "A"@2 with the topics x@3 and
        // y@6.
        if (s.level == 2) cards += ChapterCard(s.title, s.blockIndex, emptyList())
        else if (cards.isNotEmpty()) cards[cards.lastIndex] = cards.last().let { it.copy(topics = it.topics + (s.title to s.blockIndex)) }
    }
    return cards
}

/** Each section (a Heading3 and the blocks up to the next heading) is drawn as one card. */
internal fun blockMeta(blocks: List<ManualBlock>): List<BlockMeta> {
    // The counter goes up on each Heading2, so blocks before the first chapter get 0 and the
    // blocks of the first chapter get 1.
    var chapter = 0
    return blocks.mapIndexed { i, b ->
        if (b is ManualBlock.Heading2) chapter++
        val inCard = b !is ManualBlock.Title && b !is ManualBlock.Chapters && b !is ManualBlock.Heading2 && b !is ManualBlock.Divider
        val next = blocks.getOrNull(i + 1)
        // A block ends its card when the next block is a heading or a divider, or when it is the
        // list's last block.
        val last = next == null || next is ManualBlock.Heading2 || next is ManualBlock.Heading3 || next is ManualBlock.Divider
        // For the sequence Heading3, Preview, Paragraph, Heading3, the first three get TOP, MIDDLE
        // and BOTTOM. A Heading3 followed straight by another heading gets SINGLE.
        val card = when {
            !inCard -> CardPos.NONE
            b is ManualBlock.Heading3 && last -> CardPos.SINGLE
            b is ManualBlock.Heading3 -> CardPos.TOP
            last -> CardPos.BOTTOM
            else -> CardPos.MIDDLE
        }
        BlockMeta(chapter, card)
    }
}

/** Help > User Manual: the section list on the left, the manual's blocks on the right. */
@Composable
fun UserManualDialog(onDismiss: () -> Unit) {
    // With no key, the blocks are built once for as long as the dialog stays in composition. The
    // derived lists below are keyed on their inputs, so they follow along with it.
    val blocks = remember { manualBlocks() }
    // Each section's blockIndex is a position in blocks, which is also the item index in the
    // right-hand list, so goTo can scroll to it directly.
    val sections = remember(blocks) { manualSections(blocks) }
    val cards = remember(sections) { chapterCards(sections) }
    val meta = remember(blocks) { blockMeta(blocks) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // animateScrollToItem suspends, so every click starts it in the composition's coroutine scope.
    val goTo: (Int) -> Unit = { index -> scope.launch { listState.animateScrollToItem(index) } }

    // Turning off the platform default width lets the surface below take 85% of the window's width
    // and height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier.fillMaxWidth(0.85f).fillMaxHeight(0.85f),
            shadowElevation = 16.dp,
        ) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("User Manual", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
                HorizontalDivider()
                // weight(1f) gives both lists all the height left under the header row, so each
                // one scrolls on its own.
                Row(Modifier.weight(1f)) {
                    LazyColumn(Modifier.width(240.dp).fillMaxHeight().padding(8.dp)) {
                        // Chapters are shown semibold at 4 dp from the edge; their sections are
                        // indented to 16 dp.
                        itemsIndexed(sections) { _, s ->
                            Text(
                                s.title,
                                style = if (s.level == 2) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodySmall,
                                fontWeight = if (s.level == 2) FontWeight.SemiBold else FontWeight.Normal,
                                modifier = Modifier.fillMaxWidth().clickable { goTo(s.blockIndex) }
                                    .padding(start = if (s.level == 2) 4.dp else 16.dp, top = 4.dp, bottom = 4.dp),
                            )
                        }
                    }
                    LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 20.dp).testTag("manual-blocks")) {
                        // meta has one entry per block, in the same order, because blockMeta maps
                        // over the same list, so meta[i] always exists here.
                        itemsIndexed(blocks) { i, block -> ManualBlockView(block, meta[i], cards, goTo) }
                    }
                }
            }
        }
    }
}

/**
 * Only TOP and BOTTOM round their outer corners and MIDDLE stays square, so the stacked items of
 * one section look like a single card.
 */
private fun cardShape(pos: CardPos): Shape = when (pos) {
    CardPos.TOP -> RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
    CardPos.BOTTOM -> RoundedCornerShape(bottomStart = 10.dp, bottomEnd = 10.dp)
    CardPos.SINGLE -> RoundedCornerShape(10.dp)
    else -> RectangleShape
}

@Composable
private fun ManualBlockView(block: ManualBlock, meta: BlockMeta, cards: List<ChapterCard>, goTo: (Int) -> Unit) {
    val inCard = meta.card != CardPos.NONE
    // The 12 dp gap sits only above the first piece of a card. Neighbouring pieces of the same
    // card touch, and separate cards stay apart.
    val top = if (meta.card == CardPos.TOP || meta.card == CardPos.SINGLE) 12.dp else 0.dp
    Box(Modifier.padding(top = top)) {
        Column(
            Modifier.fillMaxWidth()
                .background(if (inCard) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f) else Color.Transparent, cardShape(meta.card))
                .padding(horizontal = if (inCard) 14.dp else 0.dp, vertical = 5.dp),
        ) {
            BlockContent(block, cards, goTo)
        }
    }
}

@Composable
private fun BlockContent(block: ManualBlock, cards: List<ChapterCard>, goTo: (Int) -> Unit) {
    val type = MaterialTheme.typography
    when (block) {
        is ManualBlock.Title -> Column(Modifier.padding(vertical = 12.dp)) {
            Text(block.text, style = type.headlineMedium, fontWeight = FontWeight.SemiBold)
            // Each extra title line is drawn on its own line, in the muted onSurfaceVariant
            // colour.
            block.lines.forEach { Text(it, style = type.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        is ManualBlock.Chapters -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Every chapter card gets an equal share of the row's width through weight(1f).
            cards.forEach { card ->
                Surface(shape = RoundedCornerShape(10.dp), tonalElevation = 2.dp, modifier = Modifier.weight(1f)) {
                    Column(Modifier.padding(12.dp)) {
                        // Clicking a card's title scrolls to the card's Heading2.
                        Text(card.title, style = type.titleSmall, modifier = Modifier.clickable { goTo(card.blockIndex) })
                        // The count is the number of Heading3 entries gathered for that chapter by
                        // chapterCards.
                        Text("${card.topics.size} sections", style = type.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        is ManualBlock.Heading2 -> Text(block.text, style = type.headlineSmall, modifier = Modifier.padding(top = 20.dp, bottom = 4.dp))
        is ManualBlock.Heading3 -> Text(block.text, style = type.titleMedium, fontWeight = FontWeight.SemiBold)
        is ManualBlock.Heading4 -> Text(block.text, style = type.titleSmall)
        is ManualBlock.Paragraph -> Text(block.text, style = type.bodyMedium)
        is ManualBlock.BulletList -> block.items.forEach { Text("•  $it", style = type.bodyMedium, modifier = Modifier.padding(start = 8.dp)) }
        is ManualBlock.NumberedList -> block.items.forEachIndexed { n, it -> Text("${n + 1}.  $it", style = type.bodyMedium, modifier = Modifier.padding(start = 8.dp)) }
        is ManualBlock.TableBlock -> (listOf(block.headers) + block.rows).forEachIndexed { r, row ->
            Row { row.forEach { Text(it, style = type.bodySmall, fontWeight = if (r == 0) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f)) } }
        }
        is ManualBlock.Callout -> Text(
            "${block.kind.uppercase()}: ${block.text}",
            style = type.bodyMedium,
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.tertiaryContainer, RoundedCornerShape(6.dp)).padding(10.dp),
        )
        is ManualBlock.Picture -> PicturePlaceholder(block.caption.ifEmpty { block.path })
        is ManualBlock.Preview -> PicturePlaceholder(block.name)
        // Divider is used as a single value in manualBlocks, so it is matched here by equality
        // rather than by type.
        ManualBlock.Divider -> HorizontalDivider(Modifier.padding(vertical = 16.dp))
    }
}

/** The manual's pictures are not part of the program: a plain grey panel names the missing one. */
@Composable
private fun PicturePlaceholder(name: String) {
    // The padding comes before the background, so the grey panel fills only 128 dp of the 140 dp
    // height, with 6 dp left clear above and below.
    Box(
        Modifier.fillMaxWidth().height(140.dp).padding(vertical = 6.dp).background(Color(0xFF78909C), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A Picture is labelled with its caption, or its path when the caption is empty; a Preview
        // is labelled with its anchor name.
        Text("Picture: $name", color = Color.White, style = MaterialTheme.typography.bodyMedium)
    }
}
