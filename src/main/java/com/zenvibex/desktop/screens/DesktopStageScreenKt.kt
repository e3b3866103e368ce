package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.SeparationProgress

// Small state reader and writer helpers the stage screen uses.
private fun readFlag15(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag16(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readText18(state: MutableState<String>): String = state.value
private fun writeText19(state: MutableState<String>, v: String) { state.value = v }
private fun readFlag21(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag22(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readIndex24(state: MutableState<Int>): Int = state.value
private fun writeIndex25(state: MutableState<Int>, v: Int) { state.value = v }
private fun readText27(state: MutableState<String>): String = state.value
private fun writeText28(state: MutableState<String>, v: String) { state.value = v }

/**
 * 首次启动：授权扫描一个音乐文件夹 → 自动找出 WAV/MP3 歌曲加入演唱台歌库。
 * 未选文件夹时可以选择文件夹或跳过；选定文件夹后才显示扫描按钮。
 */
@Composable
fun FirstScanDialog(
    folder: String,
    onBrowse: () -> Unit,
    onSkip: () -> Unit,
    onScan: () -> Unit,
) {
    // Dismissing the dialog by back or an outside click runs onScan, the same action as the scan
    // button, even while no folder is chosen.
    AlertDialog(
        onDismissRequest = onScan,
        title = { Text("扫描音乐文件夹") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "授权扫描一个音乐文件夹，自动找出里面的 WAV / MP3 歌曲加入演唱台歌库。" +
                            "每首歌会在后台自动打上情绪标签（轻快、安静、刺激…），一首歌可以有多个标签，之后按心情找歌更方便。",
                )
                // A blank or whitespace-only path counts as no folder, so nothing is shown and the
                // choose button stays in place.
                if (folder.isNotBlank()) {
                    Text(folder, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            if (folder.isBlank()) {
                // 未选文件夹时先让用户选择文件夹
                Button(onClick = onBrowse) { Text("选择文件夹") }
            } else {
                // The scan button appears only once a folder is set, so this button never calls
                // onScan with a blank folder.
                Button(onClick = onScan) { Text("开始扫描") }
            }
        },
        dismissButton = {
            if (folder.isBlank()) {
                // Skip is offered only before a folder is chosen; after that the dialog has no
                // dismiss button.
                TextButton(onClick = onSkip) { Text("跳过") }
            }
        },
    )
}

/**
 * Reading value during composition subscribes the caller, so it recomposes when this state
 * changes.
 */
private fun readPlaybackState(s: State<PlaybackState>): PlaybackState = s.value
private fun readPosition(s: State<Long>): Long = s.value

private fun readDuration(s: State<Long>): Long = s.value

private fun readIntState(s: State<Int>): Int = s.value

private fun readSeparationProgress(s: State<SeparationProgress>): SeparationProgress = s.value

private fun readFlag8(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag9(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun readFlag11(s: MutableState<Boolean>): Boolean = s.value

private fun writeFlag12(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}
