/*
 * Renders the medley editor: a header with counts and actions, status and progress, an arrangement
 * proposal, the segment list, and two dialogs for adding songs and editing cut points. All state
 * comes from MedleyEditorViewModel. The screen collects its uiState and previewState flows, and
 * user actions call view-model methods whose results return through those flows and trigger
 * recomposition. The add-songs dialog is local UI state, while the cut dialog appears whenever
 * uiState.cutEdit points at an existing segment. The small Action classes bind a view model and a
 * segment index into function objects that forward to the matching view-model call.
 */
package com.zenvibex.desktop.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.desktop.screens.components.CutPointEditor
import com.zenvibex.desktop.scrollbar
import com.zenvibex.feature.medley.CutEditState
import com.zenvibex.feature.medley.MedleyEditorUiState
import com.zenvibex.feature.medley.MedleyEditorViewModel
import java.io.File
import org.koin.core.context.GlobalContext

/** 切点微调的步长（毫秒）。 */
private const val CUT_STEP_MS = 1_000L

/**
 * 串烧编辑器（路由 "medley/editor?sequenceId={sequenceId}"）：段列表（排序、启停、切点、试听）、
 * 添加歌曲、编排、保存与导出。[sequenceId] 为 null 时新建。
 */
@Composable
fun MedleyEditorScreen(sequenceId: String?, onBack: () -> Unit) {
    // remember keeps the first instance resolved from Koin's global context for as long as this
    // screen stays composed.
    val viewModel = remember { GlobalContext.get().get<MedleyEditorViewModel>() }
    // Runs load on first composition and again whenever sequenceId changes.
    LaunchedEffect(sequenceId) { viewModel.load(sequenceId) }
    val uiState = viewModel.uiState.collectAsState()
    val previewState = viewModel.previewState.collectAsState()
    val state = uiState.value
    val showAddSongs = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // This count gates the actions below: the arrangement button needs at least two enabled
    // segments, and export needs at least one.
    val enabledCount = state.segments.count { it.enabled }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = onBack, content = MedleyEditorSingletons.closeIconLambda)
            Column(Modifier.weight(1f)) {
                Text(state.name, style = MaterialTheme.typography.titleLarge)
                // The total counts only enabled segments: enabled segments of 30,000 and 45,500 ms
                // sum to 75,500 ms, which is shown as 1:15.
                Text(
                    "${state.segments.size} 段 · 启用 $enabledCount 段，共 " +
                        MediaFiles.formatDuration(state.segments.filter { it.enabled }.sumOf { it.durationMs }),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Adding songs is blocked while analysis is running.
            Button(onClick = { showAddSongs.value = true }, enabled = !state.analyzing, content = MedleyEditorSingletons.addSongButtonContent)
            OutlinedButton(onClick = { viewModel.proposeArrangement() }, enabled = enabledCount > 1) { Text("编排") }
            OutlinedButton(onClick = { viewModel.save() }) { Text("保存") }
            // The button stays disabled while an export runs, so a second export can't be started
            // from here.
            Button(onClick = { viewModel.export() }, enabled = enabledCount > 0 && !state.exporting) {
                Text(if (state.exporting) "导出中…" else "导出")
            }
        }
        // One indeterminate bar covers both analysis and export.
        if (state.analyzing || state.exporting) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Messages that begin with 已 are shown in the primary color, and every other message in
        // the error color.
        state.message?.let {
            Text(
                it,
                color = if (it.startsWith("已")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The proposal card appears only while an arrangement is pending; a null arc shows the
        // automatic label instead of a named one.
        state.arrangement?.let { proposal ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "编排建议 · " + (state.arrangementArc?.let { narrativeArcLabel(it) } ?: "自动（编排器决定）"),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Entries are numbered from 1, with energy given to two decimals, for example
                    // 1. title（能量 0.73）, joined by arrows.
                    Text(proposal.mapIndexed { i, s -> "${i + 1}. ${s.title}（能量 ${"%.2f".format(s.energy)}）" }.joinToString("  →  "))
                    Button(onClick = viewModel::applyArrangement, content = MedleyEditorSingletons.applyArrangementButtonContent)
                }
            }
        }
        // The hint is held back during analysis, so it does not show while the first segments are
        // still being produced.
        if (state.segments.isEmpty() && !state.analyzing) {
            Text("点“添加歌曲”，每首歌会截取最响的约 30 秒作为一段。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).scrollbar(listState),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying rows by segment id lets each row's remembered state, such as its expanded
            // flag, move with the segment when the list is reordered.
            items(state.segments.size, key = { state.segments[it].id }) { i ->
                MedleySegmentItem(state.segments, viewModel, previewState, uiState).renderItem(this, i)
            }
        }
    }

    // Dismissing the dialog clears the flag, which removes the dialog from composition.
    if (showAddSongs.value) AddSongsDialog(viewModel, onDismiss = { showAddSongs.value = false })
    // getOrNull suppresses the dialog when edit.index no longer points at a segment, for example
    // after that segment was removed.
    state.cutEdit?.let { edit ->
        state.segments.getOrNull(edit.index)?.let { CutEditDialog(viewModel, edit, it, readPreviewState(previewState)) }
    }
}

/** 从音乐库挑歌：勾选后添加，每首由编排器选段。 */
@Composable
private fun AddSongsDialog(viewModel: MedleyEditorViewModel, onDismiss: () -> Unit) {
    // The initial empty list means the "no songs" text can show until the flow emits for the first
    // time.
    val songs = viewModel.librarySongs.collectAsState(emptyList())
    // The selection lives only while the dialog is composed, so every reopen starts with nothing
    // picked.
    val picked = remember { mutableStateListOf<Song>() }
    // remove returns false when the song is absent, and only then is it added; a tap therefore
    // flips membership and never creates a duplicate.
    fun toggle(song: Song) {
        if (!picked.remove(song)) picked += song
    }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(12.dp)) {
            Column(Modifier.width(520.dp).heightIn(max = 560.dp).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("添加歌曲", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = MedleyEditorSingletons.closeDialogIconLambda)
                }
                if (songs.value.isEmpty()) Text("音乐库中还没有歌曲。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // fill = false lets the list shrink to its content while still yielding height, so
                // the add button stays inside the 560 dp cap.
                LazyColumn(Modifier.weight(1f, fill = false)) {
                    items(songs.value, key = { it.id }) { song ->
                        Row(Modifier.fillMaxWidth().clickable { toggle(song) }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = song in picked, onCheckedChange = { toggle(song) })
                            Text(File(song.filePath).nameWithoutExtension)
                        }
                    }
                }
                // toList hands the view model a copy of the selection before onDismiss drops this
                // dialog's state.
                Button(
                    onClick = { viewModel.addSongs(picked.toList()); onDismiss() },
                    enabled = picked.isNotEmpty(),
                    modifier = Modifier.align(Alignment.End),
                ) { Text("添加 ${picked.size} 首") }
            }
        }
    }
}

/** 编辑切点：整首歌的波形上拖动切入/切出，吸附歌词行首与安静处；可试听或移除此段。 */
@Composable
private fun CutEditDialog(
    viewModel: MedleyEditorViewModel,
    edit: CutEditState,
    segment: MedleySegment,
    playing: MedleyPlayer.PreviewState?,
) {
    // Disabling the platform default width lets the surface below take its full 900 dp.
    Dialog(onDismissRequest = viewModel::closeCutEdit, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = RoundedCornerShape(12.dp), modifier = Modifier.width(900.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("编辑切点 · ${segment.title}", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // Removal goes by edit.index, the position recorded when the cut edit was
                    // opened.
                    TextButton(onClick = { viewModel.removeSegment(edit.index) }) {
                        MedleyEditorSingletons.removeIconLambda()
                        Text("移除", color = MaterialTheme.colorScheme.error)
                    }
                    IconButton(onClick = viewModel::closeCutEdit, content = MedleyEditorSingletons.closeDialogIconLambda)
                }
                val peaks = edit.peaks
                // The waveform peaks are null until they are loaded, and a progress bar stands in
                // for the editor meanwhile.
                if (peaks == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    // Both playing flags require the preview's segment id to match this segment,
                    // so a null preview or another segment's preview marks neither region as
                    // playing.
                    CutPointEditor(
                        segment = segment,
                        waveformPeaks = peaks,
                        allCutPoints = edit.allCutPoints,
                        onCutInMsChange = { viewModel.updateCutIn(edit.index, it) },
                        onCutOutMsChange = { viewModel.updateCutOut(edit.index, it) },
                        onPlayCutInRegion = { viewModel.preview(segment, true) },
                        onPlayCutOutRegion = { viewModel.preview(segment, false) },
                        isCutInRegionPlaying = playing?.segmentId == segment.id && playing.isCutIn,
                        isCutOutRegionPlaying = playing?.segmentId == segment.id && !playing.isCutIn,
                    )
                }
            }
        }
    }
}

/** 段列表的一行：序号、标题与切点、上移/下移、启用开关、展开切点编辑。 */
@Composable
fun renderSegmentRow(
    index: Int,
    segment: MedleySegment,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onToggle: () -> Unit,
    onCutStartChange: (Long) -> Unit,
    onCutEndChange: (Long) -> Unit,
    onPreview: () -> Unit,
    onEditCut: () -> Unit,
    isCutInPlaying: Boolean,
    isCutOutPlaying: Boolean,
) {
    // The expanded flag is local to this row's composition and is not stored in the view model.
    val expanded = remember { mutableStateOf(false) }
    // Disabled segments draw their text at 40 percent alpha.
    val faded = if (segment.enabled) 1f else 0.4f
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("${index + 1}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, modifier = Modifier.width(24.dp))
            Column(Modifier.weight(1f)) {
                Text(segment.title, fontWeight = FontWeight.Medium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = faded))
                // For example, cut points of 65,000 and 95,000 ms read 1:05 – 1:35 · 段长 0:30; BPM
                // is appended only when positive and is truncated, so 127.8 shows as 127.
                Text(
                    "${MediaFiles.formatDuration(segment.cutInPointMs)} – ${MediaFiles.formatDuration(segment.cutOutPointMs)}" +
                        " · 段长 ${MediaFiles.formatDuration(segment.durationMs)}" + (if (segment.bpm > 0f) " · ${segment.bpm.toInt()} BPM" else ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = faded),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The label shows at most one state and favors cut-in when both flags are set.
            if (isCutInPlaying || isCutOutPlaying) {
                Text(if (isCutInPlaying) "▶ 切入" else "▶ 切出", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            IconButton(onClick = onMoveUp, enabled = canMoveUp) { MoveUpIcon(canMoveUp).compose() }
            IconButton(onClick = onMoveDown, enabled = canMoveDown) { MoveDownIcon(canMoveDown).compose() }
            Switch(checked = segment.enabled, onCheckedChange = { onToggle() })
            IconButton(onClick = { expanded.value = !expanded.value }) { ExpandToggleIcon(expanded).compose() }
        }
        AnimatedVisibility(expanded.value) {
            // Everything the expanded area needs is passed in, so it does not read view-model
            // state itself.
            AnimatedSegmentRow(segment, onCutStartChange, onCutEndChange, onPreview, onEditCut, canMoveUp, canMoveDown).compose(this)
        }
    }
}

/** 展开后的切点区：切入/切出各 ±1 秒、试听、打开波形编辑；注明与相邻段的交叉淡化。 */
@Composable
fun renderSegment(
    segment: MedleySegment,
    onCutStartChange: (Long) -> Unit,
    onCutEndChange: (Long) -> Unit,
    onPreview: () -> Unit,
    onEditCut: () -> Unit,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Building the pair of triples lets cut-in and cut-out share one set of controls.
            listOf(
                Triple("切入", segment.cutInPointMs, onCutStartChange),
                Triple("切出", segment.cutOutPointMs, onCutEndChange),
            ).forEach { (label, ms, onChange) ->
                Text(label, style = MaterialTheme.typography.labelMedium)
                // Each press sends the displayed value shifted by CUT_STEP_MS, for example 65,000
                // to 64,000 ms; the new value comes back through segment.
                TextButton(onClick = { onChange(ms - CUT_STEP_MS) }) { Text("−1 秒") }
                Text(MediaFiles.formatDuration(ms), fontWeight = FontWeight.Medium)
                TextButton(onClick = { onChange(ms + CUT_STEP_MS) }) { Text("+1 秒") }
                Spacer(Modifier.width(16.dp))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onPreview) {
                Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("试听切入/切出")
            }
            OutlinedButton(onClick = onEditCut) { Text("编辑切点") }
            // canMoveUp and canMoveDown decide which crossfade notes appear: the first row shows
            // only the ending note, and a single segment shows an empty text.
            Text(
                listOfNotNull("开头与上一段交叉淡化 2 秒".takeIf { canMoveUp }, "结尾与下一段交叉淡化 2 秒".takeIf { canMoveDown })
                    .joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Returns the current snapshot value of the collected preview state.
 */
fun readPreviewState(state: State<MedleyPlayer.PreviewState?>): MedleyPlayer.PreviewState? = state.value

/**
 * Reads the held value as MedleyEditorUiState.
 */
fun readUiState(state: State<*>): MedleyEditorUiState = state.value as MedleyEditorUiState

/**
 * Moves the segment at index one place earlier, for example from index 3 to index 2.
 */
class MoveUpAction(private val viewModel: MedleyEditorViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = viewModel.moveSegment(index, index - 1)
}

/**
 * Moves the segment at index one place later, for example from index 3 to index 4.
 */
class MoveDownAction(private val viewModel: MedleyEditorViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = viewModel.moveSegment(index, index + 1)
}

/**
 * Flips the enabled flag of the segment at index.
 */
class ToggleAction(private val viewModel: MedleyEditorViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = viewModel.toggleSegment(index)
}

/**
 * Forwards the new cut-in time, in milliseconds, for the segment at index.
 */
class CutStartChangeAction(private val viewModel: MedleyEditorViewModel, private val index: Int) : (Long) -> Unit {
    override fun invoke(ms: Long) = viewModel.updateCutIn(index, ms)
}

/**
 * Forwards the new cut-out time, in milliseconds, for the segment at index.
 */
class CutEndChangeAction(private val viewModel: MedleyEditorViewModel, private val index: Int) : (Long) -> Unit {
    override fun invoke(ms: Long) = viewModel.updateCutOut(index, ms)
}

/** 试听此段的切入；切入正在试听时再按一次改听切出。 */
class PreviewAction(
    private val viewModel: MedleyEditorViewModel,
    private val index: Int,
    private val segment: MedleySegment,
) : () -> Unit {
    /**
     * The preview state is read when the click happens, not when the row is composed. Only a
     * running cut-in preview of this same segment switches to cut-out; no preview, another
     * segment's preview, or this segment's cut-out preview all play the cut-in.
     */
    override fun invoke() {
        val playing = viewModel.previewState.value
        viewModel.preview(segment, isCutIn = !(playing?.segmentId == segment.id && playing.isCutIn))
    }
}

class EditCutAction(
    private val viewModel: MedleyEditorViewModel,
    private val index: Int,
    private val segment: MedleySegment,
) : () -> Unit {
    /**
     * editCut receives the index only; the screen shows CutEditDialog whenever uiState.cutEdit is
     * non-null.
     */
    override fun invoke() {
        viewModel.editCut(index)
    }
}
