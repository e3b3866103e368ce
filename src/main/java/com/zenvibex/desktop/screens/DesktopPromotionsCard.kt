/*
 * Fetches a list of promotions once when the card first appears and shows them in a titled card,
 * one clickable row each. The card is hidden until the fetch produces a non-empty list. Each row
 * opens its demo link, or its download link, and has no click action when both are blank.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.update.PromotionFetcher
import com.zenvibex.update.PromotionInfo

@Composable
internal fun PromotionsCard() {
    // Starts empty, so nothing renders until the fetch assigns a result.
    var promotions by remember { mutableStateOf<List<PromotionInfo>>(emptyList()) }
    // The Unit key runs the fetch once per entry into composition, not on each recomposition; the
    // fixed base is used when serverBase() returns null.
    LaunchedEffect(Unit) { promotions = PromotionFetcher.fetch(BuyUrlConfig.serverBase() ?: "https://promotions.example") }
    // The early return covers both the time before the fetch finishes and an empty result.
    if (promotions.isEmpty()) return
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("更多应用", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            promotions.forEach { DesktopPromotionRow(it) }
        }
    }
}

@Composable
private fun DesktopPromotionRow(info: PromotionInfo) {
    // The demo link is preferred; the download link is the fallback.
    val url = info.demoUrl.ifBlank { info.downloadUrl }
    // Clicks are disabled for a blank url, so openUrl is only called with a non-blank one; for
    // example, a blank demo link and a blank download link give a row with no click action.
    Row(modifier = Modifier.fillMaxWidth().clickable(enabled = url.isNotBlank(),
        onClick = { openUrl(url) }).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Apps, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, keeping the trailing label at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(info.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            if (info.tagline.isNotBlank()) Text(info.tagline, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The label appears only when the row is clickable.
        if (url.isNotBlank()) Text("查看", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
    }
}
