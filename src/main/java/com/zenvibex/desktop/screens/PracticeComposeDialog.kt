/*
 * Builds a full-song WAV in a dialog. Sentences with a chosen recording use it, and the rest use
 * the reference vocal. One remembered PracticeRenderState drives everything. An effect keyed on
 * songTitle loads the per-sentence plan into Ready or Failed. A second effect, keyed on a click
 * counter, renders from Ready through Rendering to Done or Failed. In Done, playback is delegated
 * to onOpenPath, and the caller-supplied outputPath decides whether the button reads play or stop.
 * Saving copies the rendered file to a path picked in a Swing chooser.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSongRenderer
import com.zenvibex.desktop.scrollbar
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * 「完整作品」合成对话框：练过的句子用自己的最佳录音，没练过的句子用参考人声垫底。
 *
 * 状态机：加载 → ready 预览（已练/未练一目了然，手动合成）→ rendering 进度 →
 * done（试听 / 保存）；加载或合成失败进 failed。
 */
@Composable
fun PracticeComposeDialog(
    songTitle: String,
    sentences: List<PracticeSentence>,
    /** 预计成品时长 ms。 */
    durationMs: Long,
    outputName: String,
    levels: FloatArray,
    store: PracticeScoreStore,
    renderer: PracticeSongRenderer,
    /** 当前试听路径。 */
    outputPath: String?,
    onOpenPath: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The state is remembered without a key, so a new songTitle does not reset it to Loading. The
    // old screen stays visible until the reloaded plan overwrites it.
    var state by remember { mutableStateOf<PracticeRenderState>(PracticeRenderState.Loading) }

    // 加载只跟歌曲走 —— 重合成不再回到这里。
    LaunchedEffect(songTitle) {
        // Planning runs on the IO dispatcher. Only a null plan becomes Failed, and it gets a fixed
        // message.
        val plan = withContext(Dispatchers.IO) {
            renderer.planSong(
                songTitle = songTitle,
                sentences = sentences,
                store = store,
                levels = levels,
            )
        }
        state = if (plan != null) {
            PracticeRenderState.Ready(plan)
        } else {
            PracticeRenderState.Failed("成绩加载失败，请重试")
        }
    }

    // 合成跟「重新合成」次数走：每点一次重合成一遍。
    var renderToken by remember { mutableStateOf(0) }
    // The counter starts at 0, and the first composition also runs this effect, so 0 is skipped.
    // The first click makes it 1 and starts a render.
    LaunchedEffect(renderToken) {
        if (renderToken == 0) return@LaunchedEffect
        // Rendering only starts from Ready. Once the state is Done or Failed, nothing in this
        // dialog returns it to Ready, so Failed can only be closed.
        if (state !is PracticeRenderState.Ready) return@LaunchedEffect
        // Switching to Rendering before the IO work removes the confirm button, because that
        // branch draws nothing, so a second click cannot queue another render.
        state = PracticeRenderState.Rendering(0f)
        // runCatching turns any exception from render into a Result. onProgress writes the
        // snapshot state from the IO thread, and each call replaces the Rendering value.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                renderer.render(
                    songTitle = songTitle,
                    sentences = sentences,
                    store = store,
                    levels = levels,
                    outputName = outputName,
                    onProgress = { progress ->
                        state = PracticeRenderState.Rendering(progress)
                    },
                )
            }
        }
        // A failure whose message is null falls back to the default text. For example, an
        // exception thrown with no message shows "合成失败，请重试".
        result.fold(
            onSuccess = { state = PracticeRenderState.Done(it) },
            onFailure = { state = PracticeRenderState.Failed(it.message ?: "合成失败，请重试") },
        )
    }

    // onDismissRequest calls onClose in every state, including Loading and Rendering, even though
    // those states show no buttons.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            when (val current = state) {
                is PracticeRenderState.Ready -> Button(
                    onClick = { renderToken++ },
                    enabled = current.plan.any { it.useRecording },
                ) {
                    Text("开始合成")
                }
                is PracticeRenderState.Done -> Button(
                    onClick = onClose,
                ) { Text("完成") }
                is PracticeRenderState.Failed -> Unit
                is PracticeRenderState.Loading -> Unit
                is PracticeRenderState.Rendering -> Unit
            }
        },
        dismissButton = {
            val current = state
            if (current is PracticeRenderState.Ready || current is PracticeRenderState.Failed) {
                // Close is offered only in Ready and Failed. Done has its own confirm button,
                // which also calls onClose.
                TextButton(onClick = onClose) { Text("关闭") }
            }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.AutoAwesome, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("合成我的完整歌曲 · $songTitle")
            }
        },
        text = {
            when (val current = state) {
                is PracticeRenderState.Loading -> Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                }

                is PracticeRenderState.Ready -> ReadyContent(
                    plan = current.plan,
                    durationMs = durationMs,
                )

                // 合成中显示进度条与百分比。
                is PracticeRenderState.Rendering -> Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The bar clamps progress to 0..1, but the text below rounds the raw value. A
                    // progress of 0.456 shows "46%".
                    LinearProgressIndicator(
                        progress = { current.progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "正在合成… ${(current.progress * 100).roundToInt()}%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                is PracticeRenderState.Done -> DoneContent(
                    outcome = current.outcome,
                    outputPath = outputPath,
                    onOpenPath = onOpenPath,
                )

                is PracticeRenderState.Failed -> Text(
                    "合成失败：" + current.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    )
}

/**
 * Lists the plan with totals. The fallback count is whatever is not a recording: 20 items with 14
 * using a recording read "14 … 6". The duration shown is the caller's estimate, not something
 * computed from the plan.
 */
@Composable
private fun ReadyContent(
    plan: List<PracticeSongRenderer.SentenceSourcePlan>,
    durationMs: Long,
) {
    val recordingCount = plan.count { it.useRecording }
    val fallbackCount = plan.size - recordingCount
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$recordingCount 句用你的录音 · $fallbackCount 句参考人声垫底",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "预计成品 ${formatDuration(durationMs)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        val listState = rememberLazyListState()
        LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp).scrollbar(listState),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Items are keyed by sentence.index, so indices must be unique within the plan.
            // LazyColumn rejects duplicate keys.
            items(items = plan, key = { it.sentence.index }) { item ->
                ComposeSentenceRow(item)
            }
        }
        HorizontalDivider()
        Text(
            text = "导出 WAV · 你的录音按句自动对齐并与伴奏混音；未练习的句子用参考人声垫底",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Draws one plan row: a 1-based number, single-line text that ellipsizes, the best score or "未练习",
 * and a source tag. The score and the tag are read independently. A row can show a score and still
 * carry the reference-vocal tag when useRecording is false.
 */
@Composable
internal fun ComposeSentenceRow(item: PracticeSongRenderer.SentenceSourcePlan) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = (item.sentence.index + 1).toString(),
            modifier = Modifier.width(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = item.sentence.text,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        val best = item.bestAttempt
        if (best != null) {
            // The score is rounded to a whole number. Ties round upward, so 87.5 shows as 88.
            Text(
                text = "${best.total.roundToInt()} 分",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            Text(
                text = "未练习",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The background and text colours both follow useRecording, so the tag's colour pair
        // always matches its label.
        val tagColor = if (item.useRecording) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }
        val tagText = if (item.useRecording) {
            MaterialTheme.colorScheme.onPrimaryContainer
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        Text(
            text = if (item.useRecording) "我的录音" else "参考人声垫底",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(tagColor)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = tagText,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Shows the result with a preview toggle and a save button. The counts and duration come from the
 * render outcome, not from the plan shown in Ready.
 */
@Composable
private fun DoneContent(
    outcome: PracticeSongRenderer.RenderOutcome,
    outputPath: String?,
    onOpenPath: (String) -> Unit,
) {
    // The dialog holds no playback state. It is "playing" only when the caller's current preview
    // path equals this file's absolute path.
    val isPlaying = outputPath == outcome.file.absolutePath
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.MusicNote, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(
                "${outcome.recordingSentences} 句你的录音 · ${outcome.fallbackSentences} 句参考人声垫底 · 成品 ${formatDuration(outcome.durationMs)}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // 正在试听时按钮显示停止。
        OutlinedButton(
            onClick = { onOpenPath(outcome.file.absolutePath) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(
                if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(if (isPlaying) "停止试听" else "试听完整作品")
        }
        Button(
            onClick = { saveWork(outcome.file) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("保存")
        }
    }
}

/** 另存成品：系统文件对话框。 */
private fun saveWork(file: File) {
    val dialog = JFileChooser()
    dialog.dialogTitle = "保存完整作品"
    // Only the file name is preselected. The folder is whichever directory the chooser opens in.
    dialog.selectedFile = File(file.name)
    // The chooser is parented to the current app window. Cancelling or closing the chooser copies
    // nothing.
    if (dialog.showSaveDialog(AppWindows.current()) == JFileChooser.APPROVE_OPTION) {
        runCatching {
            // An existing file at the chosen path is overwritten. A copy failure is printed and
            // shown in a message box.
            Files.copy(file.toPath(), dialog.selectedFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }.onFailure {
            // The failure text goes to stdout and to a modal error box with the same message.
            println("成品保存失败: " + it.message)
            JOptionPane.showMessageDialog(AppWindows.current(), "成品保存失败: " + it.message, "保存完整作品", JOptionPane.ERROR_MESSAGE)
        }
    }
}

/**
 * Formats as minutes and zero-padded seconds, truncating the milliseconds, and minutes are not
 * wrapped into hours. 215_900 ms gives 215 s, which is "3:35".
 */
private fun formatDuration(ms: Long): String {
    val totalSeconds = ms / 1_000L
    return (totalSeconds / 60).toString() + ":" + (totalSeconds % 60).toString().padStart(2, '0')
}
