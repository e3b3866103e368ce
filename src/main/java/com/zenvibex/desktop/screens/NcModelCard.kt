/*
 * Renders a status card for the NC base models by choosing its content from the passed engine
 * state: a prompt whose button calls the caller's onDownload, a progress view fed by the
 * downloading state's file and byte counters, or a spinner while the local conversion model is
 * generated. The progress view turns sizes and remaining time into text through the helper
 * functions at the end of the file. Nothing is remembered here, so every recomposition shows only
 * what the current state holds.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.platform.VoiceEngineState

/**
 * Card for the NC base models.
 *
 * Shows the missing-model prompt, download progress, or export-in-progress
 * status. For any other engine state the card is shown with empty content.
 */
@Composable
fun NcModelCard(state: VoiceEngineState, onDownload: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only three states produce content. For any other state the padded column stays
            // empty, so the card still appears as a blank surface.
            when (state) {
                is VoiceEngineState.NcModelsMissing -> NcMissingContent(onDownload = onDownload)
                is VoiceEngineState.NcDownloading -> NcDownloadingContent(downloading = state)
                is VoiceEngineState.NcExporting -> NcExportingContent()
                else -> {}
            }
        }
    }
}

@Composable
private fun NcMissingContent(onDownload: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "AI 底座模型未下载",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
    }
    Text(
        text = "训练与转换所需的 AI 底座模型（HuBERT/RVC 底模，约 390MB）因开源许可限制不随引擎包分发，" +
            "将从 RVC 官方开源仓库（HuggingFace，国内镜像自动切换）直接下载到本机。" +
            "下载完成后自动在本地生成转换模型（约 2-5 分钟），仅需一次，之后完全离线。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The button only forwards to onDownload. It stays on screen and clickable until the caller
    // changes the state away from NcModelsMissing.
    Button(
        onClick = onDownload,
    ) {
        Text("开始下载")
    }
}

@Composable
private fun NcDownloadingContent(downloading: VoiceEngineState.NcDownloading) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
        // maxLines = 1 keeps a long file name from making the header taller. The text reads like
        // "2/3：name", with the index first and then the count.
        Text(
            text = "正在下载底座模型 ${downloading.fileIndex}/${downloading.fileCount}：${downloading.fileName}",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
    // A total of zero or less means the size is unknown. The bar is left out in that case, so
    // downloadFraction never divides by zero.
    if (downloading.totalBytes > 0) {
        LinearProgressIndicator(
            progress = { downloadFraction(downloading) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // Each part is added only when its value is positive. For example, 5 MB of 390 MB at 2 MB/s
    // with 95 s left gives "5MB / 390MB · 速度 2MB/s · 预计剩余 1分35秒".
    val details = buildString {
        append(formatBytes(downloading.downloadedBytes))
        if (downloading.totalBytes > 0) {
            append(" / ${formatBytes(downloading.totalBytes)}")
        }
        if (downloading.speedBytesPerSec > 0) {
            append(" · 速度 ${formatBytes(downloading.speedBytesPerSec)}/s")
        }
        if (downloading.etaSeconds > 0) {
            append(" · 预计剩余 ${formatDuration(downloading.etaSeconds)}")
        }
    }
    Text(
        text = details,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun NcExportingContent() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "正在生成转换模型（本地一次性导出，约 2-5 分钟）...",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * This is reached only behind the totalBytes > 0 check. It returns downloaded over total as is, so
 * 195 MB of 390 MB gives 0.5.
 */
private fun downloadFraction(downloading: VoiceEngineState.NcDownloading): Float {
    return downloading.downloadedBytes.toFloat() / downloading.totalBytes.toFloat()
}

/**
 * Picks the largest binary unit the value reaches. GB keeps one decimal, while MB and KB round to
 * whole numbers, so 1536 bytes gives "2KB" and 409,000,000 bytes gives "390MB".
 */
fun formatBytes(bytes: Long): String {
    return when {
        bytes >= BYTES_PER_GB -> "%.1fGB".format(bytes.toDouble() / BYTES_PER_GB)
        bytes >= BYTES_PER_MB -> "%.0fMB".format(bytes.toDouble() / BYTES_PER_MB)
        bytes >= BYTES_PER_KB -> "%.0fKB".format(bytes.toDouble() / BYTES_PER_KB)
        else -> "${bytes}B"
    }
}

/**
 * Splits the value into whole minutes and leftover seconds, with no hour unit, so 3700 s shows as
 * "61分40秒". Values under 60 show seconds only.
 */
private fun formatDuration(seconds: Long): String {
    val m = seconds / SECONDS_PER_MINUTE
    val s = seconds % SECONDS_PER_MINUTE
    return if (m > 0) "${m}分${s}秒" else "${s}秒"
}

/**
 * The units are powers of 1024, typed Long to match the byte counts they are compared with and
 * divide.
 */
private const val BYTES_PER_KB = 1024L

private const val BYTES_PER_MB = 1024L * 1024

private const val BYTES_PER_GB = 1024L * 1024 * 1024

private const val SECONDS_PER_MINUTE = 60L
