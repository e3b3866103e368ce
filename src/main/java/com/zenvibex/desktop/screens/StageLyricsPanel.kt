package com.zenvibex.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.platform.LyricRecognitionProgress
import com.zenvibex.audio.platform.PitchTrack
import kotlinx.coroutines.delay

/** 歌词区：显示/隐藏、「✨ AI 歌词识别」与识别进度，下方是卡拉 OK 歌词卡（含音高提示线）。 */
@Composable
fun StageLyricsPanel(
    result: LyricResult?,
    wordLines: List<WordLine>?,
    positionMs: Long,
    pitchTrack: PitchTrack?,
    visible: MutableState<Boolean>,
    loading: Boolean,
    progress: LyricRecognitionProgress?,
    onRecognize: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("歌词", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { visible.value = !visible.value }) {
                with(LyricsToggleContent(visible)) { LyricsToggle() }
            }
            OutlinedButton(onClick = onRecognize, enabled = !loading, content = AiBadgeSingletons.aiBadgeContent)
        }
        if (loading) {
            val percent = (progress as? LyricRecognitionProgress.Running)?.percent ?: 0
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            Text("正在识别歌词… $percent%", style = MaterialTheme.typography.bodySmall)
        }
        if (visible.value) {
            if (result != null && result.lines.isNotEmpty()) {
                LyricsCard(result, wordLines, positionMs, pitchTrack)
            } else {
                Text(
                    "暂无歌词：可在歌曲旁放同名 .lrc，或点「✨ AI 歌词识别」",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * 专注模式：歌词叠在视频画面（视频文件时）之上。Esc 退出；
 * 鼠标静止 [autoOff] 设定的时间后隐藏右上角按钮，移动鼠标再显示。
 */
@Composable
fun StageFocusOverlay(
    path: String,
    positionMs: Long,
    result: LyricResult?,
    wordLines: List<WordLine>?,
    pitchTrack: PitchTrack?,
    autoOff: AutoOffTimeout,
    onExit: () -> Unit,
) {
    val provider = rememberVideoProvider(path)
    var moves by remember { mutableStateOf(0) }
    var controlsVisible by remember { mutableStateOf(true) }
    var notice by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    LaunchedEffect(moves, autoOff) {
        controlsVisible = true
        if (autoOff.timeoutMs > 0) {
            delay(autoOff.timeoutMs)
            controlsVisible = false
        }
    }
    Box(
        Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            // 画面重绘也会发出同一位置的合成移动事件：只有位置变了才算鼠标在动。
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    var last = Offset.Unspecified
                    while (true) {
                        val at = awaitPointerEvent().changes.first().position
                        if (at != last) { last = at; moves++ }
                    }
                }
            }
            .onPreviewKeyEvent {
                if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onExit(); true } else false
            }
            .focusRequester(focus)
            .focusable(),
    ) {
        VideoBackdropLayer(provider, positionMs, Modifier.fillMaxSize())
        Box(Modifier.align(Alignment.Center).fillMaxWidth(0.8f)) {
            if (result != null && result.lines.isNotEmpty()) {
                LyricsCard(result, wordLines, positionMs, pitchTrack, dimmed = true)
            } else {
                Text("暂无歌词", color = StageColors.current())
            }
        }
        if (controlsVisible) {
            Row(
                Modifier.align(Alignment.TopEnd).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (notice.isNotEmpty()) Text(notice, color = StageColors.current())
                IconButton(onClick = { notice = "导出 MTV 暂未开放" }, content = StageFocusOverlaySingletons.exportMtvIcon)
                TextButton(onClick = onExit, content = StageFocusOverlaySingletons.exitFocusLabel)
            }
        }
    }
}
