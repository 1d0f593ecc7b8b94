package com.lorlanix.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.color.ColorReading
import com.lorlanix.ui.components.FixedOutlinedTextField

/** A paragraph of card text. */
@Composable
fun Para(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 3.dp))
}

/** A term in bold with what it means below. */
@Composable
fun Term(term: String, meaning: String) {
    Column(Modifier.padding(vertical = 3.dp)) {
        Text(term, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Text(meaning, style = MaterialTheme.typography.bodySmall)
    }
}

/** One step of a scale: its range, then what it means. */
@Composable
fun Scale(range: String, meaning: String) {
    Row(Modifier.padding(vertical = 2.dp)) {
        Text(range, Modifier.width(72.dp), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Text(meaning, style = MaterialTheme.typography.bodySmall)
    }
}

/** A label with its value at the right; [primary] sets the value in bold, in the accent colour. */
@Composable
fun Readout(label: String, value: String, primary: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall,
            fontWeight = if (primary) FontWeight.Bold else FontWeight.Normal,
            color = if (primary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
    }
}

/** A titled card around one of the lab's card bodies. */
@Composable
fun LabCard(title: String, modifier: Modifier = Modifier, body: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(bottom = 4.dp))
            body()
        }
    }
}

/** A row of chips choosing one of [options]. */
@Composable
fun <T> Choice(label: String, options: List<T>, selected: T, text: (T) -> String, onSelect: (T) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, Modifier.width(110.dp), style = MaterialTheme.typography.labelMedium)
        options.forEach { o -> FilterChip(selected = o == selected, onClick = { onSelect(o) }, label = { Text(text(o)) }) }
    }
}

/**
 * Entry of one meter reading: x, y and cd/m². [onReading] gets the reading whenever all three
 * fields hold a valid one.
 */
@Composable
fun ReadingRow(label: String, initial: ColorReading?, onReading: (ColorReading) -> Unit) {
    val fields = remember {
        listOf(initial?.x, initial?.y, initial?.nits).map { mutableStateOf(it?.toString() ?: "") }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, Modifier.width(110.dp), style = MaterialTheme.typography.labelMedium)
        listOf("x", "y", "cd/m²").forEachIndexed { i, name ->
            FixedOutlinedTextField(
                value = fields[i].value,
                onValueChange = { v ->
                    fields[i].value = v
                    val (x, y, nits) = fields.map { it.value.trim().toDoubleOrNull() ?: return@FixedOutlinedTextField }
                    if (x > 0 && y > 0 && x + y < 1 && nits > 0) onReading(ColorReading(x, y, nits))
                },
                modifier = Modifier.width(110.dp),
                label = { Text(name) },
            )
        }
    }
}
