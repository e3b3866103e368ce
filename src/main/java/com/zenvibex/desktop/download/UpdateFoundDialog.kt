/*
 * Shows a dialog for an available update, driven entirely by the shared download task list in
 * UpdateDownloadManager rather than by local state. Each recomposition splits the tasks into the
 * one matching info.latestVersion and those for other versions. From these it picks the buttons,
 * title and hint text. Button clicks call startDownload, cancelDownload or launchInstaller. The
 * resulting task changes flow back through the collected state and redraw the dialog.
 */
package com.zenvibex.desktop.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.touchVerticalScroll
import com.zenvibex.update.UpdateInfo

/**
 * 发现新版本的摘要对话框：展示版本号 / 更新日志 / 发布时间，
 * 并按下载状态渲染不同按钮：
 *   - 未下载  → [立即下载安装]
 *   - 下载中  → [下载中…进度] + [取消]（进度来自 [UpdateDownloadManager.tasks]）
 *   - 已下载  → [立即安装] + 暂不安装
 *   - 失败    → [重新下载] + 失败提示
 *
 * 非强制更新可随时关闭；强制更新在没有任何下载任务时不可关闭。
 */
@Composable
fun UpdateFoundDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit
) {
    // collectAsState subscribes to the manager's flow, so every task change recomposes this dialog
    // and recomputes current, others and the dismiss rule below.
    val tasks by UpdateDownloadManager.tasks.collectAsState()
    // Only the first task with the latest version is used. If the list held two tasks for that
    // version, the later one would not affect this dialog.
    val current = tasks.firstOrNull { it.version == info.latestVersion }
    // 其它版本的下载任务
    val others = tasks.filter { it.version != info.latestVersion }

    // 强制更新且没有任何下载任务时不可被关闭
    val dismiss: () -> Unit = { if (current != null || others.isNotEmpty() || !info.forceUpdate) onDismiss() }

    // The dismiss lambda and every branch below read current and others from this composition, so
    // they always reflect the task list as last collected.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            when (current?.phase) {
                // While downloading, the confirm button only displays progress; its click handler
                // is empty.
                DownloadPhase.DOWNLOADING -> {
                    Button(onClick = { }) { Text("下载中…${progressSuffix(current)}") }
                }
                DownloadPhase.DONE -> {
                    Button(onClick = { UpdateDownloadManager.launchInstaller(current.version) }) {
                        Text("立即安装")
                    }
                }
                else -> {
                    Button(onClick = { UpdateDownloadManager.startDownload(info) }) {
                        Text(if (current?.phase == DownloadPhase.FAILED) "重新下载" else "立即下载安装")
                    }
                }
            }
        },
        dismissButton = {
            when {
                // Cancel calls onDismiss directly instead of the dismiss lambda. That is allowed
                // either way, because current is non-null at this point.
                current?.phase == DownloadPhase.DOWNLOADING -> {
                    TextButton(onClick = {
                        UpdateDownloadManager.cancelDownload(info.latestVersion)
                        onDismiss()
                    }) { Text("取消") }
                }
                // 已下载：暂不安装，直接关闭
                current?.phase == DownloadPhase.DONE -> {
                    TextButton(onClick = onDismiss) { Text("暂不安装") }
                }
                // A forced update with no task, or with a FAILED task, gets no dismiss button. For
                // FAILED the dialog can still close through onDismissRequest, since current is
                // non-null.
                !info.forceUpdate -> {
                    TextButton(onClick = onDismiss) { Text("稍后再说") }
                }
                else -> Unit
            }
        },
        title = { Text(if (current?.phase == DownloadPhase.DONE) "更新包已下载" else "发现新版本 v${info.latestVersion}") },
        text = {
            Column(
                // 高度上限 440.dp，内容超出时可滚动
                modifier = Modifier.heightIn(max = 440.dp).touchVerticalScroll(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 强制更新的醒目提示（旧版）
                if (info.forceUpdate && current == null) {
                    // The warning disappears as soon as any task for the latest version exists,
                    // whatever its phase.
                    Text(
                        text = "当前版本过旧，建议尽快更新",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Blank changelog or publish time strings are skipped instead of rendering empty
                // rows.
                if (info.changelog.isNotBlank()) {
                    Text(text = info.changelog, style = MaterialTheme.typography.bodyMedium)
                }
                if (info.publishedAt.isNotBlank()) {
                    Text(
                        text = "发布时间：" + info.publishedAt,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // 最新版本的下载状态提示
                when (current?.phase) {
                    // With no task for the latest version, the download hint appears only when no
                    // other-version rows are listed below.
                    null -> {
                        if (others.isEmpty()) {
                            Text(
                                text = "点击「立即下载安装」下载更新包，完成后会询问是否安装。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    DownloadPhase.DOWNLOADING -> {
                        Text(
                            text = "正在下载更新包…${progressSuffix(current)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    DownloadPhase.DONE -> {
                        Text(
                            text = "是否立即运行安装程序？安装过程中应用窗口可能会自动关闭。",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    DownloadPhase.FAILED -> {
                        Text(
                            text = "下载失败，请检查网络后重试（已下载部分会自动续传）。",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // 其它版本的下载任务
                for (t in others) {
                    // Each other-version task gets its own row with a label and one phase-specific
                    // action.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "v${t.version} ${statusLabel(t)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        when (t.phase) {
                            DownloadPhase.DOWNLOADING -> {
                                TextButton(onClick = { UpdateDownloadManager.cancelDownload(t.version) }) {
                                    Text("取消")
                                }
                            }
                            DownloadPhase.DONE -> {
                                Button(onClick = { UpdateDownloadManager.launchInstaller(t.version) }) {
                                    Text("安装")
                                }
                            }
                            // Removing a failed task reuses cancelDownload, so that call serves
                            // both to stop a running download and to drop a failed one.
                            DownloadPhase.FAILED -> {
                                TextButton(onClick = { UpdateDownloadManager.cancelDownload(t.version) }) {
                                    Text("移除")
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * A negative percent yields no suffix, so only non-negative values are shown. For example, 42
 * gives " 42%" and -1 gives "".
 */
private fun progressSuffix(t: UpdateDownloadTask): String {
    return if (t.percent >= 0) " ${t.percent}%" else ""
}

/**
 * This when is an expression with no else, so it must list every DownloadPhase value. Adding a
 * phase will not compile until a branch is added here.
 */
private fun statusLabel(t: UpdateDownloadTask): String = when (t.phase) {
    DownloadPhase.DOWNLOADING -> "下载中" + progressSuffix(t)
    DownloadPhase.DONE -> "已下载"
    DownloadPhase.FAILED -> "下载失败（重试可续传）"
}
