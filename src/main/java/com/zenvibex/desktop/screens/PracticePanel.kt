/*
 * Renders the sentence-by-sentence singing practice UI on top of a PracticeSessionController.
 * PracticePanel collects the controller's stage, selected sentence, listen mode, last attempt,
 * session result and level flows, recomposes on each change, and sends clicks back as controller
 * calls (selectSentence, record, stop, playTake, setListenMode) or as caller callbacks. A busy
 * flag derived from the stage disables selection, editing and most buttons while a demo,
 * recording, scoring or playback is running. SentenceEditDialog works apart from the controller:
 * it turns word timings into two replacement sentences and hands them to onApply.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.audio.practice.PracticeListenMode
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSessionController
import com.zenvibex.audio.practice.PracticeStage
import com.zenvibex.desktop.scrollbar
import kotlin.math.roundToInt

/**
 * 逐句跟唱面板：句子列表（最佳分、✂ 编辑分句）、示范 / 录音 / 停止 / 听我的、录音时听什么、
 * 电平表与上次成绩，以及「合成完整歌曲」「导出最佳演唱」。bestScores 按句子下标给出最佳分。
 */
@Composable
fun PracticePanel(
    controller: PracticeSessionController,
    sentences: List<PracticeSentence>,
    bestScores: List<Float?>,
    exportStep: String,
    onEditSentence: (Int) -> Unit,
    onMixFullSong: () -> Unit,
    onExportBest: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each collectAsState subscribes to one controller flow. Stage feeds both the busy flag and
    // the status area further down.
    val stage by controller.stage.collectAsState()
    val selected by controller.selectedSentence.collectAsState()
    val listenMode by controller.listenMode.collectAsState()
    val attempt by controller.lastAttempt.collectAsState()
    val result by controller.result.collectAsState()
    val levels by controller.levels.collectAsState()
    // 示范、录音、评分、回放进行中时，别的操作先停用。
    val busy = stage in setOf(PracticeStage.DEMO, PracticeStage.RECORDING, PracticeStage.SCORING, PracticeStage.PLAYBACK)
    Column(modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("逐句跟唱", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The summary line appears only once the controller has published a session result.
            // For example, 3 of 10 sentences at an average of 81.6 shows "本次已练 3/10 句 · 平均 82 分".
            result?.let {
                Text(
                    "本次已练 ${it.practised}/${it.total} 句 · 平均 ${it.average.roundToInt()} 分",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        val listState = rememberLazyListState()
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp).scrollbar(listState), state = listState) {
            // Rows are keyed by s.index, but the row position i is what goes to selectSentence and
            // onEditSentence and what looks up bestScores.
            itemsIndexed(sentences, key = { _, s -> s.index }) { i, s ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                        .background(if (selected?.index == s.index) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                        .clickable(enabled = !busy) { controller.selectSentence(i, false) }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${i + 1}", Modifier.width(28.dp), style = MaterialTheme.typography.bodySmall)
                    Text(s.text, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // getOrNull shows "未练习" instead of throwing when bestScores is shorter than
                    // the list, and the same text appears for a null score. A best score of 87.6
                    // shows as "88 分".
                    Text(
                        bestScores.getOrNull(i)?.let { "${it.roundToInt()} 分" } ?: "未练习",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Editing is blocked while busy, so the sentence list is not changed under an
                    // active demo, recording or scoring.
                    IconButton(onClick = { onEditSentence(i) }, enabled = !busy) {
                        Icon(Icons.Default.ContentCut, "编辑分句", Modifier.size(16.dp))
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The selection is copied into a local variable so the enabled checks and click
            // lambdas below all read the same value. take is the last attempt only when it belongs
            // to the selected sentence, so "听我的" turns off after switching sentences.
            val sel = selected
            val take = attempt?.takeIf { it.sentenceIndex == sel?.index }
            // The demo reuses selectSentence and passes true as the second argument, where a list
            // click passes false.
            PanelButton(Icons.Default.PlayArrow, "示范", sel != null && !busy) { sel?.let { controller.selectSentence(it.index, true) } }
            PanelButton(Icons.Default.Mic, "录音", sel != null && !busy, primary = true) { controller.record() }
            // Stop is enabled only in DEMO, RECORDING and PLAYBACK. During SCORING it is disabled,
            // so scoring cannot be interrupted from here.
            PanelButton(Icons.Default.Stop, "停止", busy && stage != PracticeStage.SCORING) { controller.stop() }
            PanelButton(Icons.Default.Hearing, "听我的", take != null && !busy) { take?.let(controller::playTake) }
            Spacer(Modifier.weight(1f))
            // The toggle flips only between ACCOMPANIMENT and WITH_GUIDE. Any mode other than
            // ACCOMPANIMENT switches back to ACCOMPANIMENT.
            TextButton(
                onClick = {
                    controller.setListenMode(
                        if (listenMode == PracticeListenMode.ACCOMPANIMENT) PracticeListenMode.WITH_GUIDE else PracticeListenMode.ACCOMPANIMENT,
                    )
                },
            ) { HeadsetLabelRow(listenMode.label) }
        }
        // The area below the buttons shows one thing per stage. In the idle stages it shows the
        // last attempt's score only if that attempt matches the selected sentence, which is the
        // same rule used for take.
        when (stage) {
            PracticeStage.RECORDING -> LevelMeter(levels)
            PracticeStage.SCORING -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text("正在评分…")
            }
            PracticeStage.DEMO -> Text("示范中：听原唱这一句")
            PracticeStage.PLAYBACK -> Text("正在回放你的录音")
            else -> attempt?.takeIf { it.sentenceIndex == selected?.index }?.let {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text("${it.total.roundToInt()} 分", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(12.dp))
                    // Pitch and rhythm sub-scores are rounded on their own, so they need not
                    // average to the rounded total.
                    Text("音准 ${it.pitch.roundToInt()} · 节奏 ${it.rhythm.roundToInt()}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        HorizontalDivider()
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PanelButton(Icons.Default.AutoAwesome, "合成完整歌曲", !busy, onClick = onMixFullSong)
            // Export also stays disabled while exportStep holds text, which keeps a second export
            // from starting while progress is shown. The mix button checks only busy.
            PanelButton(Icons.Default.Download, "导出最佳演唱", !busy && exportStep.isBlank(), onClick = onExportBest)
            if (exportStep.isNotBlank()) {
                Text(exportStep, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * A single content lambda serves both button styles, and primary only decides between a filled
 * Button and an OutlinedButton.
 */
@Composable
private fun PanelButton(icon: ImageVector, label: String, enabled: Boolean, primary: Boolean = false, onClick: () -> Unit) {
    val content: @Composable () -> Unit = {
        Icon(icon, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(label)
    }
    if (primary) Button(onClick, enabled = enabled) { content() } else OutlinedButton(onClick, enabled = enabled) { content() }
}

/** 录音电平：最近的 20 ms 块各一根竖条。 */
@Composable
private fun LevelMeter(levels: List<Float>) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxWidth().height(24.dp)) {
        // The width is split into 40 equal slots and bar i starts at i * w. Each bar covers 70% of
        // its slot, which leaves a gap between bars.
        val w = size.width / 40
        levels.forEachIndexed { i, l ->
            val h = size.height * l.coerceIn(0.04f, 1f)
            drawRect(color, Offset(i * w, size.height - h), Size(w * 0.7f, h))
        }
    }
}

/**
 * 编辑分句：逐字显示这一句，点两个字之间的 ✂ 选切点，「切开」把它分成前后两句。
 * onApply 收到替换这一句的两句（下标沿用原句与原句 + 1，由调用方重排）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SentenceEditDialog(
    sentence: PracticeSentence,
    words: List<WordTiming>,
    onApply: (List<PracticeSentence>) -> Unit,
    onDismiss: () -> Unit,
) {
    // A word belongs to the sentence when its start falls in [startMs, endMs). A word that starts
    // inside but ends after endMs is still included.
    val inside = remember(sentence, words) { words.filter { it.startMs >= sentence.startMs && it.startMs < sentence.endMs } }
    // selected holds the chosen cut position. It is remembered per sentence, so opening the dialog
    // for another sentence starts with nothing chosen.
    val selected = remember(sentence) { mutableStateOf<Int?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑分句 · 第 ${sentence.index + 1} 句") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("点两个字之间的 ✂ 选一个切点，把这一句分成两句。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // With fewer than two words there is no gap between words, so no cut can be
                // offered and the confirm button stays disabled.
                if (inside.size < 2) {
                    Text("这一句没有可以切开的逐字歌词")
                } else {
                    FlowRow(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Cut k places words 0..k-1 in the first sentence, which ends at word
                        // k-1's endMs. The remaining words form a new sentence that starts at word
                        // k's startMs and keeps the original endMs. For example, with 4 words the
                        // offered cuts are 1, 2 and 3, and cut 2 splits them 2 + 2.
                        with(WordSplitChips(inside, (1 until inside.size).toList(), selected)) { renderWords() }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                enabled = selected.value != null,
                onClick = {
                    val cut = selected.value ?: return@Button
                    fun text(part: List<WordTiming>) = part.joinToString("") { it.word }.trim()
                    onApply(
                        listOf(
                            sentence.copy(text = text(inside.subList(0, cut)), endMs = inside[cut - 1].endMs),
                            PracticeSentence(sentence.index + 1, text(inside.subList(cut, inside.size)), inside[cut].startMs, sentence.endMs),
                        ),
                    )
                },
            ) { Text("切开") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
