/*
 * Keeps one MedleyEditorUiState in a StateFlow and changes it only by replacing it or through
 * update. Segment edits go through editSegments on a copied list. Song analysis, waveform loading
 * for the cut dialog, arrangement and export run on an IO scope, and each writes its result back
 * into that state. save and export both call sequence() first, which fixes the id and creation
 * time the first time either runs.
 */
package com.zenvibex.feature.medley

import com.zenvibex.core.audio.medley.LyricRepository
import com.zenvibex.core.audio.medley.LyricTimestampParser
import com.zenvibex.core.audio.medley.MedleyExporter
import com.zenvibex.core.audio.medley.MedleyIO
import com.zenvibex.core.audio.medley.MedleyOrchestrator
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.Song
import com.zenvibex.core.model.WaveformPeaks
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 切点编辑对话框：第 [index] 段所在歌曲的波形（加载中为 null）与吸附候选。 */
data class CutEditState(val index: Int, val peaks: WaveformPeaks? = null, val allCutPoints: List<CutPoint> = emptyList())

/**
 * sequenceId stays null for a new medley until save or export first runs.
 */
data class MedleyEditorUiState(
    val sequenceId: String? = null,
    val name: String = "",
    val createdAt: Long = 0L,
    val segments: List<MedleySegment> = emptyList(),
    /** 添加歌曲后正在分析选段。 */
    val analyzing: Boolean = false,
    /** 编排器提出、尚未应用的顺序，及所按的偏好弧线（null 为自动）。 */
    val arrangement: List<MedleySegment>? = null,
    val arrangementArc: NarrativeArc? = null,
    val cutEdit: CutEditState? = null,
    val exporting: Boolean = false,
    /** 保存、导出的结果或错误。 */
    val message: String? = null,
)

/** 串烧编辑器：段的增删、排序、切点、试听、编排、保存与导出。 */
class MedleyEditorViewModel(
    musicRepository: MusicRepository,
    private val orchestrator: MedleyOrchestrator,
    private val player: MedleyPlayer,
    private val exporter: MedleyExporter,
    private val lyricRepository: LyricRepository,
    private val lyricTimestampParser: LyricTimestampParser,
    private val providePreferenceData: suspend () -> MedleyUserPreferences,
    private val outputDir: () -> String,
    private val medleyIO: MedleyIO,
) {
    /**
     * With SupervisorJob, a child that fails does not cancel the other running jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _uiState = MutableStateFlow(MedleyEditorUiState())
    val uiState: StateFlow<MedleyEditorUiState> = _uiState.asStateFlow()
    val previewState: StateFlow<MedleyPlayer.PreviewState?> = player.previewState

    /** 添加歌曲对话框的候选：库中未移除的歌。 */
    val librarySongs: Flow<List<Song>> = musicRepository.getAllSongsIncludingRemoved().map { songs -> songs.filterNot { it.removed } }

    /** 打开已保存的串烧；id 为 null 或找不到时新建。 */
    fun load(sequenceId: String?) {
        // Stops any preview before the state is replaced.
        player.stop()
        val sequence = sequenceId?.let { medleyIO.load(outputDir(), it) }
        _uiState.value = if (sequence != null) {
            MedleyEditorUiState(sequence.id, sequence.name, sequence.createdAt, sequence.segments)
        } else {
            // A new medley is named with the current local time, and its createdAt stays 0 until
            // sequence() fills it.
            MedleyEditorUiState(name = "串烧 " + SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()))
        }
    }

    /** 每首歌由编排器选出一段追加到末尾。 */
    fun addSongs(songs: List<Song>): Job {
        // Set before launching, so the analyzing flag shows at once.
        _uiState.update { it.copy(analyzing = true, message = null) }
        return scope.launch {
            // Songs are analysed one at a time, in order. Each segment found is appended right
            // away, so the list grows during analysis, and the filter keeps the songs that got no
            // segment.
            val failed = songs.filter { song ->
                val segment = orchestrator.proposeSegment(song)
                if (segment != null) _uiState.update { it.copy(segments = it.segments + segment) }
                segment == null
            }
            _uiState.update {
                // Failed songs are listed by file name, for example two failures give a.mp3、b.flac
                // after the prefix.
                it.copy(analyzing = false, message = if (failed.isEmpty()) null else "无法分析：" + failed.joinToString("、") { s -> File(s.filePath).name })
            }
        }
    }

    /**
     * Removes the segment, then inserts it at to: [A,B,C] with from 0 and to 2 gives [B,C] and
     * then [B,C,A]. Out-of-range indexes leave the list unchanged.
     */
    fun moveSegment(from: Int, to: Int) = editSegments { list ->
        if (from in list.indices && to in list.indices) list.add(to, list.removeAt(from))
    }

    fun toggleSegment(index: Int) = editSegments { list ->
        if (index in list.indices) list[index] = list[index].copy(enabled = !list[index].enabled)
    }

    /** 切入点不早于 0、至少在切出点前 1 秒。 */
    fun updateCutIn(index: Int, ms: Long) = editSegments { list ->
        if (index in list.indices) list[index] = list[index].let { it.copy(cutInPointMs = ms.coerceIn(0L, it.cutOutPointMs - MIN_SEGMENT_MS)) }
    }

    /** 切出点至少在切入点后 1 秒。 */
    fun updateCutOut(index: Int, ms: Long) = editSegments { list ->
        if (index in list.indices) list[index] = list[index].let { it.copy(cutOutPointMs = ms.coerceAtLeast(it.cutInPointMs + MIN_SEGMENT_MS)) }
    }

    /**
     * Closes the cut dialog, because after removal its index may point at a different segment.
     */
    fun removeSegment(index: Int) {
        editSegments { list -> if (index in list.indices) list.removeAt(index) }
        closeCutEdit()
    }

    fun preview(segment: MedleySegment, isCutIn: Boolean) = player.preview(segment, isCutIn)

    /** 打开切点编辑：加载整首歌的波形，吸附候选为歌词行首与安静处。 */
    fun editCut(index: Int): Job? {
        // Returns null without launching when there is no segment at the index.
        val segment = _uiState.value.segments.getOrNull(index) ?: return null
        // Opens the dialog with null peaks first, so it shows loading until the job fills it in.
        _uiState.update { it.copy(cutEdit = CutEditState(index)) }
        return scope.launch {
            val cuts = orchestrator.songCuts(segment.filePath)
            val lyricStarts = lyricRepository.lyricsFor(segment.filePath)?.let(lyricTimestampParser::lineStarts).orEmpty()
            // Merges lyric line starts with quiet points and sorts them ascending. Lyric starts
            // [12000, 30000] and quiet [20000] give candidate-0 at 12000, candidate-1 at 20000 and
            // candidate-2 at 30000. Duplicates are kept.
            val points = (lyricStarts + cuts?.quietPointsMs.orEmpty()).sorted().mapIndexed { i, ms -> CutPoint("candidate-$i", ms) }
            _uiState.update {
                // Applies the result only if the dialog still shows this index, so closing or
                // reopening it elsewhere discards a late load. A missing waveform becomes empty
                // peaks plus an error message.
                if (it.cutEdit?.index != index) it else it.copy(
                    cutEdit = CutEditState(index, cuts?.peaks ?: WaveformPeaks(FloatArray(0), 0L, 16000), points),
                    message = if (cuts == null) "无法读取波形：${segment.title}" else it.message,
                )
            }
        }
    }

    /**
     * A cleared cutEdit has a null index, so any pending editCut result is dropped.
     */
    fun closeCutEdit() = _uiState.update { it.copy(cutEdit = null) }

    /** 按偏好弧线为启用的段提出顺序。 */
    fun proposeArrangement(): Job = scope.launch {
        // Reads the preferences on every call and passes only enabled segments.
        val arc = providePreferenceData().preferredNarrativeArc
        val proposal = orchestrator.arrange(_uiState.value.segments.filter { it.enabled }, arc)
        // Stores the proposal without reordering. Segments change only in applyArrangement.
        _uiState.update { it.copy(arrangement = proposal, arrangementArc = arc) }
    }

    /** 按提出的顺序重排；未参与编排的段（停用的）排在后面。 */
    fun applyArrangement() = _uiState.update { state ->
        val order = state.arrangement?.map { it.id } ?: return@update state
        // Ids that no longer match a segment are dropped. Segments [A,B off,C] with proposal [C,A]
        // become [C,A,B].
        val arranged = order.mapNotNull { id -> state.segments.find { it.id == id } }
        state.copy(segments = arranged + state.segments.filter { it.id !in order }, arrangement = null)
    }

    /**
     * Exceptions from medleyIO.save are not caught here, so they reach the caller and the message
     * stays as it was.
     */
    fun save(): MedleySequence {
        val sequence = sequence()
        medleyIO.save(outputDir(), sequence)
        _uiState.update { it.copy(message = "已保存") }
        return sequence
    }

    /** 导出到 medleys/<名称>.mp3；结果或错误写入 message。 */
    fun export(): Job {
        // Builds the sequence before launching, so edits made during the export do not change what
        // is exported.
        val sequence = sequence()
        _uiState.update { it.copy(exporting = true, message = null) }
        return scope.launch {
            // Captures a failure so exporting is reset and a message is set in both cases.
            val result = runCatching { exporter.export(sequence, outputDir()) }
            _uiState.update {
                it.copy(exporting = false, message = result.fold({ f -> "已导出：${f.path}" }, { e -> "导出失败：${e.message}" }))
            }
        }
    }

    /** 当前编辑的串烧；首次调用时定下 id 与创建时间。 */
    private fun sequence(): MedleySequence {
        _uiState.update {
            // Fills the id and the creation time only when they are missing, so a loaded or
            // already saved medley keeps both.
            it.copy(sequenceId = it.sequenceId ?: UUID.randomUUID().toString(), createdAt = it.createdAt.takeIf { t -> t > 0 } ?: System.currentTimeMillis())
        }
        val s = _uiState.value
        // sequenceId is non-null here because the update above fills it.
        return MedleySequence(s.sequenceId!!, s.name, s.segments, s.createdAt)
    }

    /**
     * update may rerun the lambda if the state changed at the same time. Each run copies the
     * latest segments, so the old list is never mutated.
     */
    private fun editSegments(change: (MutableList<MedleySegment>) -> Unit) =
        _uiState.update { it.copy(segments = it.segments.toMutableList().also(change)) }

    private companion object {
        /**
         * Used for clamping: with cut-out at 5000, a requested cut-in of 4500 becomes 4000, and
         * with cut-in at 2000, a cut-out of 2500 becomes 3000.
         */
        const val MIN_SEGMENT_MS = 1_000L
    }
}
