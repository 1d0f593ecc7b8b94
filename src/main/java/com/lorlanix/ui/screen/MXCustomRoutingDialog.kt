/*
 * Renders a dialog where the user drags round port tokens onto each other to build a list of
 * backup-to-primary pairs, and hands that list to the caller only when Apply is pressed. Every
 * change goes through the pairs state, and the lookup maps used to draw each token are rebuilt
 * from it on every recomposition. Each token reports its center into a shared map, in coordinates
 * relative to the grid container. While a drag runs, the dragged position is compared against
 * those centers to pick a hover target. Releasing the drag rewrites the pairs.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.MXBackupPair
import com.lorlanix.ui.GlassAlertDialog
import kotlin.math.roundToInt

/**
 * Drag-to-connect dialog for building a custom MX backup routing. Drop a port onto another port
 * to make it that port's backup; drag a backup onto empty space to clear it. Each port backs up at
 * most one primary. The resulting pairs are passed to [onApply] as [MXBackupPair] (backup → primary).
 */
@Composable
fun MXCustomRoutingDialog(
    portCount: Int,
    initial: List<MXBackupPair>,
    onDismiss: () -> Unit,
    onApply: (List<MXBackupPair>) -> Unit,
) {
    // Seeded from initial only on the first composition, because remember has no key; later
    // changes to initial are ignored while the dialog stays open.
    var pairs by remember { mutableStateOf(initial) }  // working set: MXBackupPair(backupPort -> primaryPort)
    // Token centers keyed by port number, in the same container-relative space as dragPos and the
    // lens offset, so all three can be compared directly.
    val centers = remember { mutableStateMapOf<Int, Offset>() }
    // Root-space top-left of the grid container, subtracted from each token's root-space center to
    // make it container-relative.
    var surfaceOrigin by remember { mutableStateOf(Offset.Zero) }
    // Non-null only between drag start and drag end; it shows the lens and dims the source token.
    var dragPort by remember { mutableStateOf<Int?>(null) }
    var dragPos by remember { mutableStateOf(Offset.Zero) }
    // Port currently under the dragged point, or null when no port is within the snap radius.
    var hover by remember { mutableStateOf<Int?>(null) }
    val density = LocalDensity.current

    // working model derived from pairs: which port a port backs up (backup -> primary), and per primary its backups
    val backupOf = pairs.associate { it.backupPort to it.primaryPort }   // port -> its primary
    // Only the list sizes are read, to mark a port as a primary; for pairs [3→1, 4→1] port 1 maps
    // to [3, 4] and gets a count of 2.
    val primaryHasBackups = pairs.groupBy { it.primaryPort }.mapValues { (_, v) -> v.map { it.backupPort } }

    GlassAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onApply(pairs) }) { Text("Apply") } },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Empties only the working set; the caller sees nothing until Apply.
                TextButton(onClick = { pairs = emptyList() }) { Text("Clear") }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        title = { Text("Custom routing") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Drag a port onto another to make it that port's backup. Drag a backup onto empty space to clear it.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Hosts both the grid and the lens; the lens is declared after the grid, so it
                // draws on top of the tokens.
                Box(
                    modifier = Modifier.onGloballyPositioned { surfaceOrigin = it.boundsInRoot().topLeft },
                ) {
                    // With portCount 24 the rows hold ports 1–10, 11–20 and 21–24; a portCount of
                    // 0 or less yields no rows.
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // port grid (10 per row) — drag onto another port to make it its backup
                        (1..portCount).chunked(10).forEach { rowPorts ->
                            Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.Top) {
                                // A drop onto a target removes every pair where p is the backup or
                                // the primary, then adds p→target. For example, with [3→1],
                                // dragging 1 onto 5 gives [1→5], so port 3 loses its primary. The
                                // target can never equal p, because nearest excludes the dragged
                                // port.
                                rowPorts.forEach { p ->
                                    PortToken(
                                        port = p,
                                        backsUp = backupOf[p],                   // null unless p is a backup
                                        backupCount = primaryHasBackups[p]?.size ?: 0,
                                        isHover = hover == p,
                                        isDragging = dragPort == p,
                                        onCenter = { centers[p] = it - surfaceOrigin },
                                        onDragStart = { dragPort = p; dragPos = centers[p] ?: Offset.Zero; hover = null },
                                        onDrag = { delta ->
                                            dragPos += delta
                                            hover = nearest(centers, density, dragPos, p)
                                        },
                                        onDragEnd = {
                                            val target = hover
                                            pairs = if (target != null && target != p) {
                                                // p becomes a backup of target: drop every prior pairing of p, attach
                                                pairs.filterNot { it.backupPort == p || it.primaryPort == p } +
                                                    MXBackupPair(backupPort = p, primaryPort = target)
                                            } else {
                                                // This branch keeps any pairs in which p is the
                                                // primary, so only p's own backup link is removed.
                                                pairs.filterNot { it.backupPort == p }   // dropped on empty space -> clear its backup
                                            }
                                            dragPort = null; hover = null
                                        },
                                    )
                                }
                            }
                        }
                    }

                    // drag lens
                    val dp = dragPort
                    // The lens is shifted by 18dp, half its 36dp size, so its center sits on
                    // dragPos.
                    if (dp != null) {
                        Box(
                            modifier = Modifier
                                .offset { IntOffset((dragPos.x - with(density) { 18.dp.toPx() }).roundToInt(),
                                                    (dragPos.y - with(density) { 18.dp.toPx() }).roundToInt()) }
                                .size(36.dp).clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("$dp", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // committed backup map (backup -> primary)
                if (pairs.isNotEmpty()) {
                    // Pairs are listed by primary port, for example "P3→P1   P7→P2".
                    val label = pairs.sortedBy { it.primaryPort }
                        .joinToString("   ") { "P${it.backupPort}→P${it.primaryPort}" }
                    Text(label, style = MaterialTheme.typography.labelSmall
                        .copy(fontFamily = FontFamily.Monospace),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    )
}

/**
 * Draws one draggable port circle with a small caption below it, and forwards its center and drag
 * events to the dialog. The fill shows the port's role, and the caption names its primary when it
 * is a backup. Hover takes precedence over the backup and primary roles, and a backup takes
 * precedence over a primary. The token being dragged is dimmed to 35% alpha.
 */
@Composable
private fun PortToken(
    port: Int,
    backsUp: Int?,          // null unless this port is a backup; otherwise its primary
    backupCount: Int,       // number of backups this port has as a primary
    isHover: Boolean,
    isDragging: Boolean,
    onCenter: (Offset) -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val fill = when {
        isHover -> cs.tertiary
        backsUp != null -> cs.secondary
        backupCount > 0 -> cs.primary
        else -> cs.surfaceVariant
    }
    Column(modifier = Modifier.width(40.dp),
           verticalArrangement = Arrangement.spacedBy(1.dp),
           horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .onGloballyPositioned { onCenter(it.boundsInRoot().center) }
                .size(36.dp).clip(CircleShape)
                .background(if (isDragging) fill.copy(alpha = 0.35f) else fill)
                .pointerInput(port) {
                    // A cancelled gesture is routed to onDragEnd, so it commits with whatever
                    // hover target is current. Consuming each change stops parent handlers from
                    // also reacting to the drag.
                    detectDragGestures(
                        onDragStart = { onDragStart() },
                        onDragEnd = onDragEnd,
                        onDragCancel = onDragEnd,
                        onDrag = { change, drag -> change.consume(); onDrag(drag) },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Every fill other than the idle surfaceVariant gets onPrimary text, including the
            // tertiary and secondary fills.
            Text("$port", color = if (fill == cs.surfaceVariant) cs.onSurface else cs.onPrimary,
                 fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
        // The caption follows the same precedence as the fill, except that hover does not affect
        // it.
        val tag = when {
            backsUp != null -> "→P$backsUp"
            backupCount > 0 -> "primary"
            else -> "P$port"
        }
        Text(tag, color = cs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp))
    }
}

/**
 * Returns the closest port to pos, other than the excluded one, when that port's center lies
 * within 26dp of pos. Returns null when no other centers are known or the closest one is too far
 * away.
 */
private fun nearest(centers: Map<Int, Offset>, density: Density, pos: Offset, exclude: Int): Int? {
    // Squared distance is enough to rank candidates, so the square root is only taken once, for
    // the threshold check.
    val nearest = centers.entries.filter { it.key != exclude }.minByOrNull { (it.value - pos).getDistanceSquared() }
    // The 26dp radius is larger than the 18dp token radius, so a point just outside a circle still
    // snaps to it; at density 2 the limit is 52px.
    return if (nearest != null && (nearest.value - pos).getDistance() < with(density) { 26.dp.toPx() }) nearest.key else null
}
