/*
 * Shows a tab that lists the assets from AssetDownloadCenter, lets the user tick entries that are
 * not downloaded or have failed, and queues them for download. ResourceTab collects the center's
 * item flow and polls refresh every two seconds. For each item it works out whether it can be
 * selected, its place in the queue and its retry count, then passes it to ResourceRow, which hands
 * the status text to TextOrProgress and StatusLine. QueueSummaryCard appears only while an item is
 * queued, downloading or extracting. Selection lives in a remembered map keyed by asset id, and
 * formatSize renders byte counts for both cards.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.platform.AssetDownloadCenter
import com.zenvibex.audio.platform.AssetDownloadCenter.AssetItem
import com.zenvibex.audio.platform.AssetDownloadCenter.AssetStatus
import com.zenvibex.desktop.tabContent
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
fun ResourceTab() {
    // The tab recomposes whenever the items flow emits, and the values read below through
    // queueOrderSnapshot and attemptOf are fetched again on each of those recompositions.
    val items by AssetDownloadCenter.items.collectAsState()
    // Ticks are stored per asset id and kept across recompositions. An id ticked earlier keeps its
    // entry even after the item moves on to Queued or Ready, which is why selectedIds filters
    // against selectableItems instead of reading this map directly.
    val selected = remember { mutableStateMapOf<String, Boolean>() }

    // 轮询刷新资源状态，间隔 2s
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once rather than on every recomposition. When the tab
        // leaves the composition, the coroutine is cancelled at the delay and polling stops.
        while (true) {
            AssetDownloadCenter.refresh()
            delay(2_000)
        }
    }

    val selectableItems = items.filter {
        it.status is AssetStatus.NotDownloaded || it.status is AssetStatus.Failed
    }
    // Only ids that are both ticked and still selectable count. For example, with A ticked and
    // Failed and B ticked but now Ready, this gives [A], so B is neither counted in the label nor
    // enqueued again.
    val selectedIds = selectableItems.filter { selected[it.id] == true }.map { it.id }

    // 队列顺序
    val queueOrder = AssetDownloadCenter.queueOrderSnapshot()
    // Decides whether the summary card is shown. Failed and Ready items on their own do not keep
    // it visible.
    val anyInFlight = items.any {
        it.status is AssetStatus.Queued ||
        it.status is AssetStatus.Downloading ||
        it.status is AssetStatus.Extracting
    }

    Column(
        modifier = Modifier.fillMaxWidth().tabContent().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 说明卡片
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text("资源下载", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
        }

        // 队列总览卡片（有活动任务时显示）
        if (anyInFlight) {
            QueueSummaryCard(items, queueOrder)
        }

        // 资源列表
        items.forEach { item ->
            val checked = selected[item.id] == true
            val pos = queueOrder.indexOf(item.id)
            // indexOf returns -1 for ids that are not in the queue, and the head's 0 is folded
            // into -1 too. For the order [x, y, z], the items get -1, 1 and 2, and any other item
            // gets -1.
            val queuePosition = if (pos > 0) pos else -1 // Queued 队头为0，排队位第1起
            // Passed down so a re-queued item can say which retry it is on.
            val attempt = AssetDownloadCenter.attemptOf(item.id)
            ResourceRow(
                item = item,
                checked = checked,
                onCheckedChange = { selected[item.id] = it },
                queuePosition = queuePosition,
                attempt = attempt,
            )
        }

        // 操作按钮区
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // 全选（仅作用于可下载条目）
            OutlinedButton(
                onClick = {
                    selectableItems.forEach { selected[it.id] = true }
                },
                enabled = selectableItems.isNotEmpty(),
            ) { Text("全选") }

            // 下载选中：将选中条目加入下载队列
            Button(
                onClick = { AssetDownloadCenter.enqueue(selectedIds) },
                enabled = selectedIds.isNotEmpty(),
            ) {
                // With three ids selected, the label reads "下载选中（3）"; with none, the button is
                // disabled and shows the bare text.
                val label = if (selectedIds.isEmpty()) "下载选中" else "下载选中（${selectedIds.size}）"
                Text(label)
            }

            // 清除选择
            if (selected.isNotEmpty()) {
                // Shown whenever the map has any key, even one set to false: unticking stores
                // false rather than removing the entry.
                TextButton(onClick = { selected.clear() }) { Text("清除") }
            }
        }
    }
}

/** 队列总览卡片：汇总所有活动任务的状态与总体进度。 */
@Composable
private fun QueueSummaryCard(
    items: List<AssetItem>,
    queueOrder: List<String>,
) {
    // These four buckets only feed the counts line; a status other than these four is counted in
    // none of them.
    val downloading = items.filter { it.status is AssetStatus.Downloading }
    val extracting = items.filter { it.status is AssetStatus.Extracting }
    val queued = items.filter { it.status is AssetStatus.Queued }
    val failed = items.filter { it.status is AssetStatus.Failed }

    // The current item is the first in list order that is downloading or extracting, not the queue
    // head. If its id is missing from queueOrder, indexOf gives -1, currentIndex becomes 0 and the
    // "item k/n" suffix is left out.
    val current = items.firstOrNull { it.status is AssetStatus.Downloading || it.status is AssetStatus.Extracting }
    val currentIndex = if (current != null) queueOrder.indexOf(current.id) + 1 else 0

    val headline = when (current?.status) {
        is AssetStatus.Downloading -> "下载中"
        is AssetStatus.Extracting -> "解压中"
        else -> "下载中"
    }

    // 总体字节进度：仅累加有已知总大小的条目
    val totalBytes = downloading.mapNotNull { (it.status as AssetStatus.Downloading).total.takeIf { t -> t > 0 } }.sum()
    // Uses the same total > 0 filter as totalBytes, so both sides of the fraction cover the same
    // downloads. For example, A at 50/100, B at 30/unknown and C at 20/200 give 70/300, about 23%.
    val doneBytes = downloading.filter { (it.status as AssetStatus.Downloading).total > 0 }
        .sumOf { (it.status as AssetStatus.Downloading).downloaded }
    // coerceIn caps the fraction if downloaded ever exceeds total. It is null when no download has
    // a known size, which hides the bar and the byte totals.
    val overallFraction: Double? = if (totalBytes > 0) (doneBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0) else null

    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(
                buildString {
                    append("下载队列运行中")
                    if (current != null && currentIndex > 0) {
                        // With the current item third in a five-item order, this appends "（第 3/5
                        // 项）".
                        append("（第 $currentIndex/${queueOrder.size} 项）")
                    }
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(4.dp))

            // 当前任务名
            if (current != null) {
                Text(
                    "$headline：${current.name}",
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(4.dp))
            }

            // 队列计数总览
            val counts = buildString {
                // The download count is always shown, even as 0 while items are only queued or
                // extracting.
                append("下载中 ${downloading.size}")
                if (extracting.isNotEmpty()) append(" · 解压 ${extracting.size}")
                if (queued.isNotEmpty()) append(" · 等待 ${queued.size}")
                if (failed.isNotEmpty()) append(" · 失败 ${failed.size}")
            }
            Text(
                counts,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // 总体字节进度条（仅当有已知总大小时显示）
            if (overallFraction != null) {
                LinearProgressIndicator(
                    progress = { overallFraction.toFloat() },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                )
                Spacer(Modifier.height(4.dp))
                // toInt truncates, so a fraction of 0.999 shows as 99%, not 100%.
                Text(
                    "总进度 ${formatSize(doneBytes)} / ${formatSize(totalBytes)}（${(overallFraction * 100).toInt()}%）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text(
                "队列串行执行；停滞或失败的资源会自动跳过并排到队尾重试，不影响后续资源下载。",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun ResourceRow(
    item: AssetItem,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    queuePosition: Int,
    attempt: Int,
) {
    val status = item.status
    // Uses the same rule as selectableItems in ResourceTab. Change both together, or a tickable
    // row could be left out of the enqueue.
    val canSelect = status is AssetStatus.NotDownloaded || status is AssetStatus.Failed

    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 选中勾选（Ready 始终显示为勾选；仅未下载或失败的条目可勾选）
            Checkbox(
                checked = checked || status is AssetStatus.Ready,
                onCheckedChange = if (canSelect) onCheckedChange else null,
                enabled = canSelect,
            )

            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        item.approxSize,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    item.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // 状态行 / 进度
                TextOrProgress(status, queuePosition, attempt)
            }
        }
    }
}

@Composable
private fun TextOrProgress(status: AssetStatus, queuePosition: Int, attempt: Int) {
    when (status) {
        is AssetStatus.Ready -> {}
        is AssetStatus.NotDownloaded -> {}
        is AssetStatus.Queued -> {
            // The branches are checked in order. Because the head arrives with queuePosition -1, a
            // retrying head item falls to the second branch, and a plain head to the last. attempt
            // counts past tries, so attempt 2 is shown as the third attempt.
            val waitText = if (attempt > 0 && queuePosition >= 0) {
                "上次尝试失败，已排到队尾等待自动重试（第 ${attempt + 1} 次尝试）· 前面还有 $queuePosition 项"
            } else if (attempt > 0) {
                "上次尝试失败，即将自动重试（第 ${attempt + 1} 次尝试）"
            } else if (queuePosition > 0) {
                "排队中…（前面还有 $queuePosition 项）"
            } else {
                "排队中…（即将开始）"
            }
            StatusLine(status, waitText)
        }
        is AssetStatus.Downloading -> {
            // A known total gives a determinate bar with "done / total". Otherwise an
            // indeterminate bar is shown with only the bytes received so far.
            if (status.total > 0) {
                val fraction = (status.downloaded.toDouble() / status.total).coerceIn(0.0, 1.0)
                LinearProgressIndicator(
                    progress = { fraction.toFloat() },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
                // ETA is appended only when the speed is known and etaSeconds is positive. For
                // example, 524288 bytes per second with 40 seconds left reads "（512 KB/s，剩余 40s）".
                val speedText = if (status.speedBytesPerSec > 0) {
                    val eta = if (status.etaSeconds > 0) "，剩余 ${status.etaSeconds}s" else ""
                    "（${formatSize(status.speedBytesPerSec)}/s$eta）"
                } else {
                    ""
                }
                StatusLine(
                    status,
                    "${formatSize(status.downloaded)} / ${formatSize(status.total)}$speedText",
                )
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                StatusLine(status, formatSize(status.downloaded))
            }
        }
        is AssetStatus.Extracting -> {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            StatusLine(status, "解压/导出中…")
        }
        is AssetStatus.Failed -> {
            // The failure message from the status is shown as-is, in the theme's error colour.
            StatusLine(status, "失败：${status.message}", isError = true)
        }
    }
}

/**
 * Gives every status message the same top padding and small type; isError swaps the secondary
 * colour for the error colour.
 */
@Composable
private fun StatusLine(status: AssetStatus, text: String, isError: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp),
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Zero or negative input gives "--", 512000 gives "500 KB", and 1048576 gives "1.0 MB". Locale.US
 * keeps the dot as the decimal separator whatever the system locale.
 */
private fun formatSize(bytes: Long): String =
    when {
        bytes <= 0 -> "--"
        bytes < 1024 * 1024 -> "%.0f KB".format(Locale.US, bytes / 1024.0)
        else -> "%.1f MB".format(Locale.US, bytes / (1024.0 * 1024.0))
    }
