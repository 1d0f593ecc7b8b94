package com.lorlanix

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Centered white text labels "Maybe Later", "Take the Tour" and "OK", used as composable content in Main.kt.
val maybeLater: @Composable () -> Unit
    /**
     * A composable getter can only be read from composable code.
     */
    @Composable
    get() = `-maybeLater`

/**
 * Built once when the file initializes, so every read of maybeLater returns the same lambda
 * instance and callers see an unchanged parameter on recomposition.
 */
private val `-maybeLater`: @Composable () -> Unit =
    @Composable {
        Box(modifier = Modifier.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Maybe Later",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

val takeTheTour: @Composable () -> Unit
    @Composable
    get() = `-takeTheTour`

private val `-takeTheTour`: @Composable () -> Unit =
    @Composable {
        Box(modifier = Modifier.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            // Explicit color and fontWeight override the matching values in the typography style.
            Text(
                text = "Take the Tour",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

val okButton: @Composable () -> Unit
    @Composable
    get() = `-okButton`

private val `-okButton`: @Composable () -> Unit =
    @Composable {
        // 11dp rather than 12dp, so this label is 2dp shorter than the other two.
        Box(modifier = Modifier.padding(vertical = 11.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "OK",
                color = Color.White,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
