/*
 * Shows the user's free daily quota and offers an upgrade once that quota is spent.
 * TrialStatusChip reads the license state and daily counters from DesktopLicenseManager on each
 * composition and picks one of three looks. UpgradeDialog follows the caller's isOpen flag but
 * also keeps its own showPayment state, so the purchase button can replace the alert with
 * PaymentWindow. Both composables only read DesktopLicenseManager and never change the license or
 * counters.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.MarketingApiClient
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.monetize.PaymentWindow

/**
 * Daily free-song status chip.
 * Color-coded: neutral (state unknown), primary (songs left today), error (quota used up).
 * Clickable only while on trial with today's quota used up.
 */
@Composable
fun TrialStatusChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val lState = DesktopLicenseManager.licenseState
    if (lState == DesktopLicenseManager.LicenseState.UNLOCKED) return // Hidden once unlocked

    val used = DesktopLicenseManager.dailySongsPlayed
    val remaining = DesktopLicenseManager.remainingDailySongs
    // Branches are checked top to bottom, so UNKNOWN wins over any counter values. Example: used 3
    // with remaining 2 gives "今日免费 3/5" in primary, while remaining 0 gives the lock icon in error
    // color. The denominator is the literal 5, not derived from remaining.
    val (label, chipIcon, chipColor) = when {
        lState == DesktopLicenseManager.LicenseState.UNKNOWN ->
            Triple("每天免费唱 5 首", Icons.Default.Star, MaterialTheme.colorScheme.onSurfaceVariant)
        remaining > 0 ->
            Triple("今日免费 ${used}/${5}", Icons.Default.Star, MaterialTheme.colorScheme.primary)
        else ->
            Triple("今日已用完 · 升级", Icons.Default.Lock, MaterialTheme.colorScheme.error)
    }

    // The background is chipColor at 12% alpha, and RoundedCornerShape(50) rounds each corner by
    // 50 percent, which makes a pill shape. Padding is applied after clickable, so the padded area
    // is also part of the click target.
    Row(
        modifier = modifier
            .background(chipColor.copy(alpha = 0.12f), shape = RoundedCornerShape(50))
            .clickable(enabled = lState == DesktopLicenseManager.LicenseState.TRIAL && remaining == 0, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A null contentDescription marks the icon as decorative, and the label beside it carries
        // the meaning.
        Icon(
            imageVector = chipIcon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = chipColor,
        )
        Text(
            text = label,
            color = chipColor,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Upgrade / purchase dialog shown when the daily free limit is used up.
 */
@Composable
fun UpgradeDialog(
    isOpen: Boolean,
    onDismiss: () -> Unit,
    processedCount: Int = 0,
) {
    // This state lives inside UpgradeDialog, so it survives the caller setting isOpen to false for
    // as long as UpgradeDialog stays in the composition.
    var showPayment by remember { mutableStateOf(false) }
    if (showPayment) {
        // The window is composed before the isOpen check, so it stays visible after onDismiss
        // closes the alert. Each callback passes its arguments straight to the MarketingApiClient
        // function of the same name.
        PaymentWindow(
            onDismiss = { showPayment = false },
            onSuccess = {},
            fetchBalance = { t, v -> MarketingApiClient.fetchBalance(t, v) },
            checkIn = { t, v -> MarketingApiClient.checkIn(t, v) },
            redeemBonus = { t, c, v -> MarketingApiClient.redeemBonus(t, c, v) },
            fetchShareLink = { t, f -> MarketingApiClient.fetchShareLink(t, f) },
        )
    }
    // The alert is hidden while payment shows, so the two never stack. Closing the payment window
    // brings the alert back only if isOpen is still true.
    if (!isOpen || showPayment) return

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("免费额度已用完") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "今天 5 首免费歌曲已唱完，明天零点刷新。",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With the default processedCount of 0, this emphasized line is left out.
                if (processedCount > 0) {
                    Text(
                        "你已处理好 ${processedCount} 首歌曲的伴奏与歌词，升级后即可导出全部成果。",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    "升级解锁：",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "✓ 无限演唱\n✓ AI 伴唱\n✓ 导出 WAV/MP3\n✓ 优先技术支持",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(4.dp))
                // The confirm button below calls onDismiss first and then sets showPayment, so the
                // alert closes and the payment window takes its place on the next recomposition.
                Text(
                    "买断 ¥99  |  月卡 ¥9.9",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
        confirmButton = {
            Button(onClick = { onDismiss(); showPayment = true }) {
                Text("买断 ¥99")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // This button only calls onDismiss and never opens payment.
                Text("明天再来")
            }
        },
    )
}
