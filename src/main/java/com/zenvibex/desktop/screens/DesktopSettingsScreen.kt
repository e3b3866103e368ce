/*
 * Builds the settings tab as a column of cards, each holding its own remembered state and reading
 * or writing stored preferences directly. The theme choice is persisted here and also reported
 * through onThemeModeChange, because the caller owns themeMode. Activation and update checks
 * launch on the composition's coroutine scope and share MutableState objects with the routines
 * they call. Those routines drive the busy labels and messages. The update dialog and the
 * bug-report dialog are composed outside their cards and shown only while their state is non-null
 * or true.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.AutoReportPreferences
import com.zenvibex.desktop.FingerprintPreferences
import com.zenvibex.desktop.ThemeMode
import com.zenvibex.desktop.ThemePreferences
import com.zenvibex.desktop.UsageStatsSettings
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.desktop.download.UpdateFoundDialog
import com.zenvibex.desktop.tabContent
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DesktopLicenseManager.LicenseState
import com.zenvibex.update.UpdateInfo
import kotlinx.coroutines.launch

/**
 * 设置页：激活、外观、隐私开关、文件关联、关于与检查更新、问题反馈、重看引导、更多应用。
 */
@Composable
fun DesktopSettingsScreen(
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onShowOnboarding: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().tabContent().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("设置", style = MaterialTheme.typography.titleLarge)
        ActivationCard()
        SettingsCard("外观") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip shows as selected only when the caller passes the new mode back as
                // themeMode. The mode is written to storage before the callback runs.
                ThemeMode.entries.forEach { mode ->
                    FilterChip(
                        selected = mode == themeMode,
                        onClick = {
                            ThemePreferences.writeTheme(mode)
                            onThemeModeChange(mode)
                        },
                        label = { ThemeLabelContent(mode)() },
                    )
                }
            }
        }
        SettingsCard("隐私与识别") {
            // Each stored value is read during composition, but SettingSwitch keeps only the first
            // value it receives.
            SettingSwitch("使用统计", "退出时上报本次使用时长，帮助我们改进产品", UsageStatsSettings.isUsageStatsEnabled) {
                UsageStatsSettings.setUsageStatsEnabled(it)
            }
            SettingSwitch("自动诊断上报", "出现异常时自动上报诊断信息（不含个人内容）", AutoReportPreferences.isAutoReportEnabled()) {
                AutoReportPreferences.setAutoReportEnabled(it)
            }
            SettingSwitch("歌曲识别", "切歌时联网识别歌名，用于自动命名", FingerprintPreferences.isFingerprintEnabled()) {
                FingerprintPreferences.setFingerprintEnabled(it)
            }
        }
        FileAssociationCard()
        AboutCard()
        FeedbackCard(onShowOnboarding)
        PromotionsCard()
    }
}

@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** 一行开关：初值取自存储，切换时写回。 */
@Composable
private fun SettingSwitch(title: String, hint: String, stored: Boolean, onChange: (Boolean) -> Unit) {
    // remember has no key, so a later change to stored does not move the switch until this
    // composable leaves and re-enters the composition.
    val checked = remember { mutableStateOf(stored) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The local state flips first, so the switch responds at once whatever onChange does.
        Switch(checked = checked.value, onCheckedChange = {
            checked.value = it
            onChange(it)
        })
    }
}

/** 激活卡：显示许可状态，输入激活码交给 [LicenseActivationFlow]。 */
@Composable
private fun ActivationCard() {
    val scope = rememberCoroutineScope()
    // The license state is read once and refreshed only through the onSuccess callback below.
    val state = remember { mutableStateOf(DesktopLicenseManager.getLicenseState()) }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    SettingsCard("激活") {
        Text(
            when (state.value) {
                LicenseState.UNLOCKED -> "已激活"
                // The trial text shows the daily free song count from
                // DesktopLicenseManager.DAILY_FREE_SONGS.
                LicenseState.TRIAL -> "试用中（每天可免费演唱 ${DesktopLicenseManager.DAILY_FREE_SONGS} 首）"
                LicenseState.UNKNOWN -> "未激活"
            },
            color = MaterialTheme.colorScheme.primary,
        )
        // The code entry row disappears once onSuccess reads back UNLOCKED.
        if (state.value != LicenseState.UNLOCKED) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text("激活码") },
                )
                // busy is set before the launch, so the button is disabled at once and a second
                // click cannot start another flow.
                Button(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // The code is trimmed first, so "  ABC " is sent as "ABC". The flow
                            // receives busy and message, and the value it returns is invoked with
                            // the launched coroutine's scope.
                            LicenseActivationFlow(code.value.trim(), busy, message, onSuccess = {
                                state.value = DesktopLicenseManager.getLicenseState()
                            })(this)
                        }
                    },
                    enabled = code.value.isNotBlank() && !busy.value,
                ) { Text(if (busy.value) "激活中…" else "激活") }
            }
        }
        if (message.value.isNotEmpty()) {
            // A message starting with "✓" is shown in the primary colour, and any other message in
            // the error colour.
            Text(
                message.value,
                style = MaterialTheme.typography.bodySmall,
                color = if (message.value.startsWith("✓")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** 关于：当前版本与检查更新；有新版本时弹出 [UpdateFoundDialog]。 */
@Composable
private fun AboutCard() {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val upToDate = remember { mutableStateOf(false) }
    val checkFailed = remember { mutableStateOf(false) }
    // A non-null updateInfo is what opens the update dialog below.
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    SettingsCard("关于") {
        Text("当前版本 v${DesktopUpdateManager.getAppVersion()}", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(
            onClick = { scope.launch { UpdateCheckCoroutine.runSuspend(checking, upToDate, checkFailed, updateInfo) } },
            enabled = !isChecking(checking),
        ) { with(UpdateCheckLabel(checking)) { content() } }
        // The up-to-date and failure lines depend on separate flags and are checked independently.
        if (upToDate.value) Text("已是最新版本", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        if (checkFailed.value) Text("检查更新失败，请稍后重试", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
    // The dialog sits outside the card, and dismissing it clears updateInfo, which removes it.
    updateInfo.value?.let { UpdateFoundDialog(it, onDismiss = { updateInfo.value = null }) }
}

/** 问题反馈与重看引导。 */
@Composable
private fun FeedbackCard(onShowOnboarding: () -> Unit) {
    val reporting = remember { mutableStateOf(false) }
    SettingsCard("帮助") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { reporting.value = true }) { Text("问题反馈") }
            OutlinedButton(onClick = onShowOnboarding) { Text("重看引导") }
        }
    }
    // The bug-report dialog stays composed while reporting is true, and its onDismiss sets
    // reporting back to false.
    if (reporting.value) BugReportDialog(onDismiss = { reporting.value = false })
}
