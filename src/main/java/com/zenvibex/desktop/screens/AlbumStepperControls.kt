/*
 * Draws a compact labelled stepper and formats numeric offsets as signed labels. The stepper keeps
 * no state: it shows whatever value string the caller passes and reports clicks through the three
 * callbacks, so the caller changes the value and recomposes. The `enabled` flag affects only the
 * reset button; decrease and increase stay clickable.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ValueStepper(
    label: String,
    value: String,
    onDecrease: () -> Unit,
    onReset: () -> Unit,
    onIncrease: () -> Unit,
    enabled: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(4.dp))
        OutlinedButton(onClick = onDecrease, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) { Text("-") }
        // The fixed 44dp width keeps the reset and increase buttons in place as the value text
        // gets longer or shorter.
        Text(
            text = value,
            modifier = Modifier.width(44.dp),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
        OutlinedButton(onClick = onReset, enabled = enabled, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
            Text("\u3007")
        }
        Spacer(Modifier.width(4.dp))
        TextButton(onClick = onIncrease, contentPadding = PaddingValues(horizontal = 8.dp)) { Text("+") }
    }
}

/**
 * Zero maps to a fixed label. Positive values get an explicit plus sign, and negatives already
 * carry a minus from toString, so 3 gives "+3" and -2 gives "-2".
 */
fun formatSemitones(value: Int): String = when {
    value == 0 -> "原调"
    value > 0 -> "+$value"
    else -> value.toString()
}

fun formatDecibels(value: Float): String {
    // toInt truncates toward zero, so 2.7 becomes "+2dB" and -0.5 becomes "0dB".
    val intVal = value.toInt()
    return when {
        intVal == 0 -> "0dB"
        intVal > 0 -> "+${intVal}dB"
        else -> "${intVal}dB"
    }
}

const val FONT_SIZE_SP = 12
const val SPACING_DP = 12f
const val BORDER_WIDTH_DP = 1f
const val NO_COLOR_INDEX = -1
const val STEP_SIZE = 1
