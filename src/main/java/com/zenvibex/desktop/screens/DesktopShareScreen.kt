/*
 * Builds a three-tab share screen in which a saveable tab index picks the panel to show. The
 * invite tab reads the marketing identity and an API base once. It then shows either an
 * empty-state card or a card that fetches a share link in a coroutine, draws it as a QR code and
 * offers clipboard copies. The works tab loads a list of renders on the IO dispatcher and shows
 * one card per file, each with copy-path and open-folder actions. Each action writes its result
 * message into a nullable status state, which that tab shows at its bottom.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.MarketingApiClient
import com.zenvibex.desktop.touchVerticalScroll
import com.zenvibex.desktop.screens.components.ShareUiTokens
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.quickshare.QuickShareQr
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DesktopShareScreen() {
    // Saveable, so the chosen tab is restored along with the screen's saved state and not only
    // kept across recompositions.
    val selected = rememberSaveable {
        mutableIntStateOf(0)
    }
    // Clamping only affects what is shown: a stored 5 stays 5 in the state but renders tab 2, so
    // TabRow gets a valid index and the when below always matches a branch.
    val tab = selected.intValue.coerceIn(0, 2)
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
    ) {
        Text("分享", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        TabRow(selectedTabIndex = tab) {
            Tab(
                selected = tab == 0,
                onClick = { selected.intValue = 0 },
                text = { Text(ShareUiTokens.tabInvite()) },
            )
            Tab(
                selected = tab == 1,
                onClick = { selected.intValue = 1 },
                text = { Text(ShareUiTokens.tabQuickShare()) },
            )
            Tab(
                selected = tab == 2,
                onClick = { selected.intValue = 2 },
                text = { Text(ShareUiTokens.tabWorks()) },
            )
        }
        // Only the selected panel is in composition, so switching away drops its remembered state
        // and effects; returning to a tab reloads its link or file list.
        when (tab) {
            0 -> InviteLinkTab()
            1 -> QuickSharePanel()
            2 -> WorksShareTab()
        }
    }
}

@Composable
private fun InviteLinkTab() {
    // Read once while this tab stays composed; a null identity becomes "", which selects the
    // activation hint below.
    val inviteCode = remember { DesktopLicenseManager.getMarketingIdentityId().orEmpty() }
    val apiBase = remember {
        // Null when no buy URL resolves, which selects the second empty-state card.
        BuyUrlConfig.resolve()?.let { DeviceActivationClient.apiBaseFromBuyUrl(it) }
    }
    Column(
        modifier = Modifier.fillMaxWidth().touchVerticalScroll().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The identity is checked first, so a missing code shows the activation hint even when
        // apiBase is also null.
        when {
            inviteCode.isEmpty() -> EmptyStateCard(
                title = "分享身份未就绪",
                description = "先在「设置 → 激活」完成激活，即可获得专属邀请码与分享链接。",
            )
            apiBase == null -> EmptyStateCard(
                title = "邀请好友暂不可用",
                description = "当前版本未配置销售渠道，可通过「面对面快传」把安装包直接传给好友。",
            )
            else -> ShareLinkCard(apiBase, inviteCode)
        }
    }
}

@Composable
private fun ShareLinkCard(apiBase: String, identityId: String) {
    // Null both before the fetch ends and after a failed fetch; loading tells the two apart.
    val url = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Last copy message, shown under the card until another copy replaces it.
    val copied = remember { mutableStateOf<String?>(null) }
    // Keyed on both arguments, so a new identity or API base restarts the fetch; loading is
    // cleared whatever the result, and a null result selects the failure branch.
    LaunchedEffect(apiBase, identityId) {
        url.value = MarketingApiClient.fetchShareLink(apiBase, identityId)
        loading.value = false
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Link, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("链接邀请", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Text(
                "把下载链接发给好友；装好后输入你的邀请码，双方各得积分",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Copied into a local so the non-null check below smart-casts; a state property read
            // cannot be smart-cast.
            val link = url.value
            // Three outcomes in order: still loading, link available, or fetch finished without a
            // link.
            when {
                loading.value -> Text(
                    "获取分享链接中…",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                link != null -> {
                    Box(
                        modifier = Modifier.size(180.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(8.dp),
                    ) {
                        // The link is encoded again on each recomposition of this branch; the
                        // white padded box frames the square QR drawing.
                        QrCanvas(QuickShareQr.encode(link), Modifier.fillMaxWidth().aspectRatio(1f))
                    }
                    Text(
                        "好友手机扫码直达下载页",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copies the bare link; the message confirms it through the shared status.
                        Button(onClick = { copyTextAndReport(copied, link, "链接已复制，可直接粘贴发送") }) {
                            Text(ShareUiTokens.copyLink())
                        }
                        // Copies a full invite text that embeds both the link and the invite code.
                        OutlinedButton(
                            onClick = {
                                copyTextAndReport(
                                    copied,
                                    "我在用 ZenviBex 唱歌练歌，推荐给你：$link （安装后在额度中心输入邀请码 $identityId，你我都能得积分）",
                                    "分享文案已复制",
                                )
                            },
                        ) { Text(ShareUiTokens.copyInvite()) }
                    }
                }
                else -> {
                    Text(
                        "链接获取失败（网络不可用），可先复制邀请码",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Without a link only the invite code can be copied.
                    OutlinedButton(onClick = { copyTextAndReport(copied, identityId, "邀请码已复制") }) {
                        Text(ShareUiTokens.copyInviteFallback())
                    }
                }
            }
            // The invite code is shown in every branch, including loading and failure.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "邀请码 ",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    identityId,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
            copied.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

// Puts the text on the system clipboard and shows the message as status.
private fun copyTextAndReport(status: MutableState<String?>, text: String, message: String) {
    // A null owner means no callback when another program takes the clipboard; AWT throws
    // IllegalStateException if the clipboard is busy, and then the status below is not updated.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    status.value = message
}

@Composable
private fun WorksShareTab() {
    // Starts empty, so the empty-state card shows until the load finishes and stays if nothing is
    // found.
    val items = remember { mutableStateOf(emptyList<Pair<String, java.io.File>>()) }
    val copied = remember { mutableStateOf<String?>(null) }
    // Runs once each time this tab enters composition; the file listing runs on the IO dispatcher
    // so disk access stays off the UI thread.
    LaunchedEffect(Unit) {
        items.value = withContext(Dispatchers.IO) { ExportShareOptions.listShareableRenders() }
    }
    Column(
        modifier = Modifier.fillMaxWidth().touchVerticalScroll().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text(ShareUiTokens.worksIntro(), modifier = Modifier.padding(16.dp))
        }
        val list = items.value
        // An empty result and a still-running load look the same here.
        if (list.isEmpty()) {
            EmptyStateCard(
                title = "还没有可分享的作品",
                description = "去「演唱台」练唱并导出，成品会出现在这里。",
            )
        } else {
            Text(
                "共 ${list.size} 个作品",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only the file of each pair is used; its first element is ignored.
            list.forEach { (_, file) ->
                WorkItemRow(file) { copied.value = it }
            }
        }
        copied.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
    }
}

@Composable
private fun WorkItemRow(file: java.io.File, onCopied: (String) -> Unit) {
    // Remembered per path, so size and date are not re-read if the same file changes later.
    // Example: 5,242,880 bytes / 1,048,576 gives "5.0 MB"; format uses the default locale, so the
    // separator may be a comma.
    val sizeMb = remember(file.absolutePath) { "%.1f MB".format(file.length() / (1024.0 * 1024.0)) }
    val dateStr = remember(file.absolutePath) {
        // The pattern gives minute precision in the local time zone.
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(file.lastModified()))
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(file.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                Text(
                    "$sizeMb · $dateStr",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Copies the absolute path without catching errors, unlike the open-folder action
            // beside it.
            TextButton(onClick = {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(file.absolutePath), null)
                onCopied("路径已复制：${file.name}")
            }) { Text(ShareUiTokens.copyPath()) }
            // getDesktop throws on platforms without desktop support and open throws for a missing
            // or null parent folder; every Throwable becomes a status message, which reads "null"
            // when the error has no message.
            TextButton(onClick = {
                try {
                    Desktop.getDesktop().open(file.parentFile)
                } catch (t: Throwable) {
                    onCopied("打开文件夹失败：${t.message}")
                }
            }) { Text(ShareUiTokens.openFolder()) }
        }
    }
}

@Composable
private fun EmptyStateCard(title: String, description: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(
                description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}
