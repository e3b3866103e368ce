package com.zenvibex.desktop.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zenvibex.audio.platform.CutterAudio
import com.zenvibex.audio.platform.SilentSegment
import com.zenvibex.audio.svc.DesktopSvcConversionQueue
import com.zenvibex.audio.svc.DesktopVoiceProfileStore
import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks
import com.zenvibex.core.ui.WaveformCanvas
import com.zenvibex.core.ui.WaveformInteractionMode
import com.zenvibex.core.ui.rememberWaveformViewportState
import com.zenvibex.desktop.AlbumSeparationManager
import com.zenvibex.desktop.tabContent
import java.awt.Cursor
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.launch

private val toolboxTabs = listOf("歌曲分割", "串烧", "歌曲集", "嗓音转换", "资源下载")

/**
 * 工具箱（导航路由 "toolbox"）：五个标签页，所选标签在切换导航后保留。
 * 每个标签在下方 when 中占一个分支；标签所需的对象作为参数加到这里。
 */
@Composable
internal fun ToolboxScreen(
    navController: NavHostController,
    playlistState: PlaylistWindowState,
    albumSeparationManager: AlbumSeparationManager,
    voiceConversionQueue: DesktopSvcConversionQueue,
    voiceProfileStore: DesktopVoiceProfileStore,
) {
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("工具箱", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        TabRow(selectedTabIndex = selectedTab) {
            toolboxTabs.forEachIndexed { index, title ->
                Tab(selected = selectedTab == index, onClick = { selectedTab = index }, text = { Text(title) })
            }
        }
        when (selectedTab) {
            0 -> CutterTab()
            // 串烧：列表中打开/新建 → 串烧编辑器
            1 -> MedleyTab(onOpenEditor = { id ->
                navController.navigate(if (id != null) "medley/editor?sequenceId=$id" else "medley/editor")
            })
            2 -> AlbumTab(albumSeparationManager, playlistState.playlist)
            3 -> VoiceTab(voiceConversionQueue, voiceProfileStore)
            4 -> ResourceTab()
        }
    }
}

/**
 * 歌曲分割：选择音频或视频，按静音段找切割点，编辑后把各段导出为单独的文件。
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun CutterTab() {
    val scope = rememberCoroutineScope()
    var file by remember { mutableStateOf<File?>(null) }
    var fileDurationMs by remember { mutableLongStateOf(0L) }
    val sensitivity = remember { mutableStateOf(SilenceDetector.Sensitivity.MEDIUM) }
    val analyzing = remember { mutableStateOf(false) }
    // 已分析完的文件路径；与当前文件相同时才能重新分析。
    val analyzedPath = remember { mutableStateOf("") }
    val audioMeta = remember { mutableStateOf<CutterAudio.AudioMeta?>(null) }
    val waveform = remember { mutableStateOf<WaveformPeaks?>(null) }
    val cutPoints = remember { mutableStateOf<List<CutPoint>>(emptyList()) }
    val silentSegments = remember { mutableStateOf<List<SilentSegment>>(emptyList()) }
    val undoStack = remember { ArrayDeque<List<CutPoint>>() }
    val redoStack = remember { ArrayDeque<List<CutPoint>>() }
    val canUndo = remember { mutableStateOf(false) }
    val canRedo = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var cursorMs by remember { mutableLongStateOf(-1L) }
    var scissorsMode by remember { mutableStateOf(false) }
    var hovered by remember { mutableStateOf<CutPoint?>(null) }
    // 拖动切割点时只改列表，松开后才记一次历史。
    var dragMoved by remember { mutableStateOf(false) }
    var format by remember { mutableStateOf(MediaFormat.MP3) }
    var exporting by remember { mutableStateOf(false) }
    var exportProgress by remember { mutableStateOf(0 to 0) }
    var exportStatus by remember { mutableStateOf<String?>(null) }
    val viewport = rememberWaveformViewportState()
    val ffmpegAvailable = remember { CutterAudio.isFfmpegAvailable() }
    val focusRequester = remember { FocusRequester() }
    val scissorsIcon = remember { PointerIcon(createScissorsCursor()) }
    val handIcon = remember { PointerIcon(Cursor(Cursor.HAND_CURSOR)) }

    val path = file?.absolutePath
    val durationMs = audioMeta.value?.durationMs ?: fileDurationMs
    val busy = analyzing.value || exporting

    fun edit(newList: List<CutPoint>) =
        updateCutPoints(cutPoints, undoStack, redoStack, cutPoints, canUndo, canRedo, newList)

    fun addCut(positionMs: Long) {
        val next = CutPointEditor.addCutPointIfAbsent(cutPoints.value, positionMs, durationMs)
        if (next === cutPoints.value) {
            message.value = "附近 0.5 秒内已有切割点，未添加"
        } else {
            message.value = null
            edit(next)
        }
    }

    fun selectFile() {
        val picked = MediaFiles.pickMediaFile() ?: return
        file = picked
        fileDurationMs = MediaProbe.getDurationMillis(picked) ?: 0L
        format = if (CutterAudio.isVideoContainer(picked.path)) MediaFormat.MP4 else MediaFormat.MP3
        audioMeta.value = null
        waveform.value = null
        cutPoints.value = emptyList()
        silentSegments.value = emptyList()
        undoStack.clear()
        redoStack.clear()
        canUndo.value = false
        canRedo.value = false
        analyzedPath.value = ""
        message.value = null
        exportStatus = null
        selectedId = null
        cursorMs = -1L
    }

    fun startSplit() {
        val p = path ?: return
        message.value = null
        selectedId = null
        scope.launch {
            CutAnalysisCoroutine(
                p, fileDurationMs, sensitivity, analyzing, analyzedPath, audioMeta, waveform, cutPoints,
                silentSegments, cutPoints, undoStack, redoStack, canUndo, canRedo, message,
            ).runSuspended(this)
        }
    }

    fun reanalyze() {
        val p = path ?: return
        message.value = null
        scope.launch {
            SilenceReanalysisCoroutine(
                p, sensitivity.value, CutPointEditor.NUDGE_MS, analyzing, cutPoints, undoStack, redoStack,
                cutPoints, canUndo, canRedo, silentSegments, message,
            ).runSuspended(this)
        }
    }

    fun onKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || busy) return false
        val id = selectedId
        when {
            event.isCtrlPressed && event.key == Key.Z -> undoCutPoints(cutPoints, undoStack, redoStack, canUndo, canRedo)
            event.isCtrlPressed && event.key == Key.Y -> redoCutPoints(cutPoints, undoStack, redoStack, canUndo, canRedo)
            id != null && event.key == Key.DirectionLeft -> edit(CutPointEditor.shiftPointEarlier(cutPoints.value, id))
            id != null && event.key == Key.DirectionRight -> edit(CutPointEditor.shiftPointLater(cutPoints.value, id, durationMs))
            else -> return false
        }
        return true
    }

    Column(
        modifier = Modifier.fillMaxWidth().tabContent().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 歌曲卡片
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("歌曲分割", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                val current = file
                if (current == null) {
                    Text(
                        "选择一段包含多首歌曲的录音或视频，按歌曲间的静音自动找出切割点，调整后逐段导出。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(current.name, fontWeight = FontWeight.Medium)
                            val meta = audioMeta.value
                            val details = buildList {
                                add("时长 " + if (durationMs > 0) MediaFiles.formatDuration(durationMs) else "未知")
                                add("格式 " + current.extension.uppercase() + (meta?.codec?.let { "（$it）" } ?: ""))
                                if (meta != null && meta.sampleRate > 0) add("${meta.sampleRate} Hz")
                                if (meta != null && meta.channels > 0) add("${meta.channels} 声道")
                            }
                            Text(
                                details.joinToString(" · "),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        IconButton(
                            onClick = ::selectFile,
                            enabled = !busy,
                            content = CutterSensitivitySingletons.refreshIconContent,
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("灵敏度：", style = MaterialTheme.typography.bodyMedium)
                    SilenceDetector.Sensitivity.entries.forEach { s ->
                        FilterChip(
                            selected = sensitivity.value == s,
                            onClick = { sensitivity.value = s },
                            label = { Text(s.label) },
                            enabled = !busy,
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = ::selectFile, enabled = !busy, content = CutterSongCardLambdas.selectAudioButton)
                    Button(onClick = ::startSplit, enabled = path != null && !busy, content = CutterSongCardLambdas.startSplitButton)
                    if (path != null && analyzedPath.value == path) {
                        OutlinedButton(onClick = ::reanalyze, enabled = !busy, content = CutterSongCardLambdas.reanalyzeButton)
                    }
                }
                if (analyzing.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                message.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }

        val peaks = waveform.value
        if (peaks != null) {
            // 波形卡片：获得焦点后 Ctrl+Z/Y 撤销重做，←/→ 微调选中的切割点。
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp).focusRequester(focusRequester).focusable().onKeyEvent(::onKey),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    WaveformToolbar.waveformToolbarRow(
                        canAddPoint = cursorMs >= 0,
                        canRemovePoint = selectedId != null,
                        loading = analyzing.value,
                        saving = exporting,
                        cutMode = scissorsMode,
                        state = viewport,
                        peakCount = peaks.size,
                        onAddPoint = { addCut(cursorMs) },
                        onRemovePoint = {
                            selectedId?.let { edit(CutPointEditor.removeById(cutPoints.value, it)) }
                            selectedId = null
                        },
                        onToggleMode = { scissorsMode = !scissorsMode },
                    )
                    WaveformCanvas(
                        peaks = peaks,
                        cutPoints = cutPoints.value,
                        currentPositionMs = cursorMs,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(160.dp)
                            .pointerHoverIcon(if (hovered != null) handIcon else if (scissorsMode) scissorsIcon else PointerIcon.Default)
                            .onPointerEvent(PointerEventType.Press) { focusRequester.requestFocus() }
                            .onPointerEvent(PointerEventType.Release) {
                                if (dragMoved) {
                                    dragMoved = false
                                    pushHistory(cutPoints, undoStack, redoStack, canUndo, canRedo)
                                }
                            },
                        viewport = viewport,
                        interactionMode = if (busy) WaveformInteractionMode.PAN_ONLY else WaveformInteractionMode.MIXED,
                        scissorsMode = scissorsMode,
                        onCutPointMove = { id, positionMs ->
                            cutPoints.value = CutPointEditor.movePoint(cutPoints.value, id, positionMs, durationMs)
                            dragMoved = true
                        },
                        onMarkerSelect = { selectedId = it },
                        onSeek = { positionMs ->
                            if (scissorsMode && !busy) {
                                addCut(CutPointEditor.snapToSilentMidpoint(positionMs, silentSegments.value))
                            } else {
                                cursorMs = positionMs
                            }
                        },
                        onMarkerHover = { hovered = it },
                    )
                    WaveformTimeLabels(cutPoints.value, durationMs, peaks, viewport)
                    SegmentOverviewBar(cutPoints.value, durationMs, peaks, viewport) { id ->
                        if (!busy) edit(CutPointEditor.removeById(cutPoints.value, id))
                        if (selectedId == id) selectedId = null
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = { undoCutPoints(cutPoints, undoStack, redoStack, canUndo, canRedo) },
                            enabled = canUndo.value && !busy,
                        ) { Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "撤销") }
                        IconButton(
                            onClick = { redoCutPoints(cutPoints, undoStack, redoStack, canUndo, canRedo) },
                            enabled = canRedo.value && !busy,
                        ) { Icon(Icons.AutoMirrored.Filled.Redo, contentDescription = "重做") }
                        val selected = cutPoints.value.firstOrNull { it.id == selectedId }
                        Text(
                            if (selected != null) {
                                "已选中 ${MediaFiles.formatDuration(selected.positionMs)} 处的切割点：←/→ 微调 0.5 秒，拖动可移动"
                            } else {
                                "剪刀模式下点击波形添加切割点（自动吸附静音段中点）；点选切割点后可删除或微调；Ctrl+Z/Y 撤销/重做"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            ExportCard(
                running = exporting,
                progress = exportProgress,
                statusMessage = exportStatus,
                selectedFormat = format,
                onFormatSelected = { format = it },
                ffmpegAvailable = ffmpegAvailable,
                isVideoSource = path != null && CutterAudio.isVideoContainer(path),
                onExport = {
                    exportSegments(
                        scope, path, cutPoints.value, durationMs, format, ffmpegAvailable,
                        setBusy = { exporting = it },
                        onProgress = { exportProgress = it },
                        onStatus = { exportStatus = it },
                        onError = { message.value = it },
                    )
                },
            )
        }
    }
}
