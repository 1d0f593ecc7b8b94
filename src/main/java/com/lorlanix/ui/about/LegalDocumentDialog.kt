/*
 * Shows any title and text in a GlassAlertDialog at most 720 dp wide, with the text in a
 * scrolling, selectable body; the Close button and any dismiss request both call onDismiss.
 */
package com.lorlanix.ui.about

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlanix.ui.GlassAlertDialog

/** Shows a legal document ([text], e.g. LegalContent.termsOfService) in a scrolling dialog. */
@Composable
fun LegalDocumentDialog(title: String, text: String, onDismiss: () -> Unit) {
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(max = 720.dp),
        title = { Text(title) },
        text = {
            Box(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                // The Box caps its height at 520 dp before verticalScroll applies, so long text
                // scrolls inside that limit and does not stretch the dialog. SelectionContainer
                // lets the user select and copy the text.
                SelectionContainer { Text(text, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("Close") } },
    )
}
