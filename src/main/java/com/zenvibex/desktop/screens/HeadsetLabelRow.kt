/*
 * Fills the caller's row with a 16dp headset icon, a 6dp gap and whatever label text the caller
 * passes in.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.HeadsetLabelRow(label: String) {
    // The null content description marks the icon as decorative for accessibility, so the label
    // text alone names the control.
    Icon(Icons.Default.Headset, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(label)
}
