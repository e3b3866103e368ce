/*
 * Renders a card for exporting cut segments. The caller owns all state: it passes in running,
 * progress, status, the chosen format and whether ffmpeg is available, and gets user choices back
 * only through onFormatSelected and onExport. The offered formats, the hint text and the ffmpeg
 * warning all depend on whether the source is video. While a run is active, every format button
 * and the export button are disabled and a progress bar appears.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ExportCard(
    running: Boolean,
    progress: Pair<Int, Int>,
    statusMessage: String?,
    selectedFormat: MediaFormat,
    onFormatSelected: (MediaFormat) -> Unit,
    ffmpegAvailable: Boolean,
    isVideoSource: Boolean,
    onExport: () -> Unit,
) {
    // Video sources offer MP4 and MP3, and audio sources offer MP3 and WAV. If selectedFormat is
    // not in this list, every button stays enabled while idle.
    val formats = if (isVideoSource) listOf(MediaFormat.MP4, MediaFormat.MP3) else listOf(MediaFormat.MP3, MediaFormat.WAV)
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("导出分割段", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            val formatHint = if (isVideoSource) {
                "MP4：ffmpeg 流复制视频片段（含音视轨，毫秒级无质量损失）；MP3：从视频提取音频并以 libmp3lame 重编码（约 190kbps，需重编码较慢）。"
            } else {
                "MP3：ffmpeg 流复制，毫秒级完成无质量损失（需 ffmpeg）；WAV：44.1kHz 立体声 16-bit PCM。"
            }
            Text(formatHint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("格式：", style = MaterialTheme.typography.bodyMedium)
                // A button is disabled when its format is already selected, which marks the
                // current choice. All buttons are disabled while running.
                formats.forEach { fmt ->
                    OutlinedButton(
                        onClick = { onFormatSelected(fmt) },
                        enabled = !running && fmt != selectedFormat,
                        content = { FormatButtonContent(fmt) }
                    )
                }
            }
            if (!ffmpegAvailable) {
                // For video sources the warning covers every format. For audio sources only MP3
                // gets a warning, which says export will fall back to WAV.
                val ffmpegWarning = when {
                    isVideoSource -> "⚠️ 视频源导出（MP4/MP3）需要 ffmpeg，请先安装。"
                    selectedFormat == MediaFormat.MP3 -> "⚠️ 未检测到 ffmpeg，导出时将自动降级为 WAV。建议安装 ffmpeg 后再使用 MP3 格式。"
                    else -> ""
                }
                Text(
                    ffmpegWarning,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Disabled while running, so onExport cannot fire again until the caller sets running
            // back to false.
            Button(
                onClick = onExport,
                modifier = Modifier.fillMaxWidth(),
                enabled = !running,
                content = { ExportButtonContent(running, selectedFormat) }
            )
            Text(
                "导出内容仅供个人学习欣赏，请尊重原作版权，勿用于商业用途或公开传播。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // progress is read as (done, total). The total > 0 check keeps the fraction from
            // dividing by zero. For example, (3, 10) gives a bar at 0.3 and the text "3 / 10".
            if (running && progress.second > 0) {
                LinearProgressIndicator(
                    progress = { progress.first.toFloat() / progress.second.toFloat() },
                    modifier = Modifier.fillMaxWidth()
                )
                Text("${progress.first} / ${progress.second}", style = MaterialTheme.typography.bodySmall)
            }
            // The status line appears only when the caller supplies a non-null message.
            statusMessage?.let { msg ->
                Text(msg, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
