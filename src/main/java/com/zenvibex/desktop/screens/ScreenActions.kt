/*
 * Builds the screen's event handlers as lambdas that close over Compose state holders, so the UI
 * can pick a file, prepare accompaniment, load lyrics, detect pitch, export stems, manage the
 * playlist, delete songs and react to keys. Each public factory returns a lambda that forwards to
 * a private worker. The worker checks the current path, updates the shared MutableState values and
 * starts slow work on Dispatchers.IO in the given scope. Every path that prepares the engine calls
 * applyPlaybackSettings right after, so a newly loaded source plays with the current settings.
 * Playlist callbacks keep currentIndex on the same file across moves and removals.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.QrcParser
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.platform.LyricRecognizer
import com.zenvibex.audio.platform.PitchTrack
import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.audio.practice.DesktopRecordingPlayer
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSessionController
import com.zenvibex.audio.tag.Id3TagReader
import com.zenvibex.audio.tag.Id3TagWriter
import com.zenvibex.audio.tag.Id3Tags
import com.zenvibex.core.data.repository.SongCleanupService
import com.zenvibex.desktop.BackfillState
import com.zenvibex.desktop.LibraryScanner
import com.zenvibex.desktop.StatusHolder
import com.zenvibex.desktop.TaskState
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DevUnlockGuard
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Interval between checks of the backfill entry state in waitForSeparation.
 */
private const val POLL_DELAY_MS = 2000L

/**
 * Limit for waitForSeparation: 1,200,000 ms is 20 minutes, which is at most about 600 polls of 2 s
 * before the input path is returned.
 */
private const val WAIT_TIMEOUT_MS = 1_200_000L

/**
 * One lock object shared by every lyrics handler, so the check-and-set of isLoading in loadLyrics
 * cannot interleave between calls.
 */
private val LYRIC_LOCK = Any()

/**
 * Copies all five playback parameters onto the engine; callers run it right after prepare or
 * prepareDualTrack, so the new source uses the current settings.
 */
internal fun applyPlaybackSettings(engine: PlayerEngine, params: StageAudioParams) {
    engine.pitchSemitones = params.pitchSemitones
    engine.tempoRatio = params.tempoRatio
    engine.volume = params.volume
    engine.vocalGain = params.vocalGain
    engine.accompGain = params.accompGain
}

/**
 * 尝试为 [path] 消耗一首配额。
 *
 * 返回 true 表示放行（开发者解锁或本首已放行），false 表示超额并已把 [showBlocked] 置为 true。
 */
internal fun consumeSongQuota(
    path: String,
    exempt: MutableList<String>,
    showBlocked: MutableState<Boolean>,
    usedCount: MutableState<Int>,
): Boolean {
    // Order matters: dev unlock and paths already in exempt return before the license check, so
    // replaying a song never uses a second unit. Example: the first call for a.mp3 records it,
    // adds it to exempt and moves usedCount from 0 to 1; a second call returns true at the exempt
    // check and the count stays 1.
    if (DevUnlockGuard.isEnabled()) return true
    if (path in exempt) return true
    if (!DesktopLicenseManager.canPlaySong()) {
        showBlocked.value = true
        return false
    }
    // Recording the play, the exempt entry and the counter change happen only after canPlaySong
    // passed; a blocked call changes none of them.
    DesktopLicenseManager.recordSongPlayed()
    exempt += path
    usedCount.value += 1
    return true
}

// 文件选择
fun createFileSelectHandler(
    engine: PlayerEngine,
    backfill: BackfillState,
    settingsParams: () -> StageAudioParams,
    fileName: MutableState<String>,
    filePath: MutableState<String>,
    id3Tags: MutableState<Id3Tags?>,
    isDualTrack: MutableState<Boolean>,
    hasSeparated: MutableState<Boolean>,
): (File) -> Unit = { file -> onFileChosen(fileName, filePath, id3Tags, isDualTrack, hasSeparated, backfill, engine, settingsParams, file) }

private fun onFileChosen(
    fileName: MutableState<String>,
    filePath: MutableState<String>,
    id3Tags: MutableState<Id3Tags?>,
    isDualTrack: MutableState<Boolean>,
    hasSeparated: MutableState<Boolean>,
    backfill: BackfillState,
    engine: PlayerEngine,
    settingsParams: () -> StageAudioParams,
    file: File,
) {
    val absolutePath = file.absolutePath
    fileName.value = file.name
    filePath.value = absolutePath
    // Tags and the dual-track flag are cleared for the new file, while hasSeparated reports
    // whether a separation result is already cached on disk for this path.
    id3Tags.value = null
    isDualTrack.value = false
    hasSeparated.value = SeparationFileResult.findExisting(absolutePath) != null
    // Queues the file for background processing only once; paths that backfill already tracks are
    // left alone.
    if (!backfill.isTracked(absolutePath)) {
        backfill.enqueue(absolutePath)
    }
    // The engine is prepared with the single mixed file here; dual-track playback is set up only
    // by runSeparation.
    engine.prepare(absolutePath)
    applyPlaybackSettings(engine, settingsParams())
}

// 伴奏预处理
fun createSeparateHandler(
    engine: PlayerEngine,
    separator: VocalSeparator,
    scope: CoroutineScope,
    settingsParams: () -> StageAudioParams,
    filePath: MutableState<String>,
    isDualTrack: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    progress: MutableState<Int>,
    isPlaying: MutableState<Boolean>,
    status: MutableState<String>,
    error: MutableState<String>,
    dialogMsg: MutableState<String?>,
    vocalExempt: MutableList<String>,
    songLimitBlocked: MutableState<Boolean>,
    songsUsed: MutableState<Int>,
): () -> Unit = {
    runSeparation(filePath, vocalExempt, songLimitBlocked, songsUsed, isDualTrack, engine, settingsParams, scope, dialogMsg, isPlaying, separator, isBusy, progress, status, error)
}

// ID3 标签写入
fun saveId3Tags(
    path: String,
    tags: Id3Tags,
    scope: CoroutineScope,
    onWritten: (Id3Tags) -> Unit,
    onError: (String) -> Unit,
) {
    // Write and read-back both run on the IO dispatcher. On success the callback receives the tags
    // read back from the file rather than the input tags, so it sees what was stored. Both
    // callbacks are invoked from that IO coroutine.
    scope.launch(Dispatchers.IO) {
        val file = File(path)
        runCatching { Id3TagWriter.write(file, tags) }
            .onSuccess { onWritten(Id3TagReader.read(file)) }
            .onFailure { onError("保存 ID3 标签失败: ${it.message}") }
    }
}

// 播放
fun createPlayHandler(
    engine: PlayerEngine,
    settingsParams: () -> StageAudioParams,
    filePath: MutableState<String>,
    isPlaying: MutableState<Boolean>,
): () -> Unit = { playCurrentSong(filePath, isPlaying, engine, settingsParams) }

private fun runSeparation(
    filePath: MutableState<String>,
    vocalExempt: MutableList<String>,
    songLimitBlocked: MutableState<Boolean>,
    songsUsed: MutableState<Int>,
    isDualTrack: MutableState<Boolean>,
    engine: PlayerEngine,
    settingsParams: () -> StageAudioParams,
    scope: CoroutineScope,
    dialogMsg: MutableState<String?>,
    isPlaying: MutableState<Boolean>,
    separator: VocalSeparator,
    isBusy: MutableState<Boolean>,
    progress: MutableState<Int>,
    status: MutableState<String>,
    error: MutableState<String>,
) {
    // A blank path means no song is loaded. The quota check runs before the cache lookup, so even
    // a song with cached accompaniment counts against the quota and can be blocked.
    if (filePath.value.isBlank()) return
    if (!consumeSongQuota(filePath.value, vocalExempt, songLimitBlocked, songsUsed)) return
    // The pair's first and second elements are passed to prepareDualTrack in that order, and
    // waitForSeparation also treats first as the playable path.
    val existing = SeparationFileResult.findExisting(filePath.value)
    if (existing != null) {
        // 伴奏已存在：无论是否开发者解锁，直接切换双轨播放
        isDualTrack.value = true
        engine.prepareDualTrack(existing.first, existing.second)
        applyPlaybackSettings(engine, settingsParams())
    } else if (DesktopLicenseManager.isUnlocked() || DevUnlockGuard.isEnabled()) {
        // 解锁/开发者模式：可实时分离伴奏
        scope.launch(Dispatchers.IO) {
            // Maps this screen's states onto AccompanimentSetup: isPlaying goes in as isSeparated,
            // isDualTrack as isReady, isBusy as isPreparing, error as statusMessage, progress as
            // separatedCount, and filePath as both songPath and selectedPath.
            AccompanimentSetup(
                songPath = filePath, isSeparated = isPlaying, isReady = isDualTrack, isPreparing = isBusy, statusMessage = error,
                separatedCount = progress, selectedPath = filePath, engine = engine, separator = separator, getSettings = settingsParams,
            ).runSuspend()
        }
    } else {
        // 未解锁：AI 伴奏仅限解锁用户；有缓存仍可播放（见上方分支）
        dialogMsg.value = "AI 纯净伴奏仅对付费用户开放。\n\n升级解锁完整演唱体验。\n已有伴奏缓存仍可正常播放。"
    }
}

/**
 * Reloads the current file from the start as a single track, clears isPlaying and reapplies
 * settings. It does not start playback itself.
 */
private fun playCurrentSong(
    filePath: MutableState<String>,
    isPlaying: MutableState<Boolean>,
    engine: PlayerEngine,
    settingsParams: () -> StageAudioParams,
) {
    if (filePath.value.isNotBlank()) {
        isPlaying.value = false
        engine.prepare(filePath.value)
        applyPlaybackSettings(engine, settingsParams())
    }
}

// 歌词加载
fun createLyricsHandler(
    scope: CoroutineScope,
    backfill: BackfillState,
    recognizer: LyricRecognizer,
    qrcParser: QrcParser,
    filePath: MutableState<String>,
    isLoading: MutableState<Boolean>,
    lyricsResult: MutableState<LyricResult?>,
    lyrics: MutableState<List<WordLine>?>,
    error: MutableState<String>,
): () -> Unit = {
    loadLyrics(filePath, scope, lyricsResult, qrcParser, lyrics, error, isLoading, backfill, recognizer)
}

private fun loadLyrics(
    filePath: MutableState<String>,
    scope: CoroutineScope,
    lyricsResult: MutableState<LyricResult?>,
    qrcParser: QrcParser,
    lyrics: MutableState<List<WordLine>?>,
    error: MutableState<String>,
    isLoading: MutableState<Boolean>,
    backfill: BackfillState,
    recognizer: LyricRecognizer,
) {
    if (filePath.value.isBlank()) return
    val path = filePath.value
    val file = File(path)
    // The cache key is only the file's base name under the home directory, with "." used if
    // user.home is unset. Example: /music/song.mp3 maps to ~/.zenvibex/lyrics/song.qrc, so two
    // songs named song in different folders share one file.
    val home = System.getProperty("user.home") ?: "."
    val qrcFile = File(home, ".zenvibex/lyrics/${file.nameWithoutExtension}.qrc")

    // A non-empty cached file is parsed directly. This path skips recognition and never touches
    // isLoading.
    if (qrcFile.isFile && qrcFile.length() > 0) {
        scope.launch(Dispatchers.IO) {
            LyricCacheLoader(qrcFile, lyricsResult, lyrics, error, qrcParser).runSuspend()
        }
        return
    }

    // Check-and-set under the lock: while a recognition is marked as loading, further requests
    // return here without starting another.
    synchronized(LYRIC_LOCK) {
        if (isLoading.value) return
        isLoading.value = true
    }

    scope.launch(Dispatchers.IO) {
        // This resolves to the overload that takes backfill first, not to this function, because
        // the argument types differ; it receives the path captured before the launch.
        loadLyrics(backfill, path, home, file, error, lyricsResult, qrcParser, lyrics, isLoading, recognizer)
    }
}

/**
 * Returns the path to play: the first element of a cached separation result, or path itself when
 * separation failed, was skipped as instrumental, or timed out. It waits with delay, so it
 * suspends instead of blocking a thread, and cancelling the caller stops it at the next delay.
 */
suspend fun waitForSeparation(backfill: BackfillState, path: String): String {
    SeparationFileResult.findExisting(path)?.let { return it.first }
    backfill.enqueue(path)
    val deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS
    while (System.currentTimeMillis() < deadline) {
        // A missing entry or any other state keeps polling until the deadline.
        when (backfill.entries.value[path]?.state) {
            // READY but no result file found still falls back to the input path.
            TaskState.READY -> return SeparationFileResult.findExisting(path)?.first ?: path
            TaskState.FAILED, TaskState.SKIPPED_INSTRUMENTAL -> return path
            else -> delay(POLL_DELAY_MS)
        }
    }
    return path
}

// 音准检测
fun createPitchHandler(
    scope: CoroutineScope,
    filePath: MutableState<String>,
    pitchTrack: MutableState<PitchTrack?>,
): () -> Unit = {
    detectPitch(filePath, pitchTrack, scope)
}

private fun detectPitch(
    filePath: MutableState<String>,
    pitchTrack: MutableState<PitchTrack?>,
    scope: CoroutineScope,
) {
    val path = filePath.value
    // Detection runs only when no track is loaded yet, so an existing pitchTrack stops a repeat
    // request for any path.
    if (path.isBlank() || pitchTrack.value != null) return
    val file = File(path)
    val home = System.getProperty("user.home") ?: "."
    scope.launch(Dispatchers.IO) {
        // The callback captures the path at launch time, and updatePitchState compares it against
        // filePath when the result arrives.
        PitchTrackLoader(home, file, path, { updatePitchState(filePath, path, pitchTrack, it) }).runSuspend()
    }
}

private fun updatePitchState(
    filePath: MutableState<String>,
    path: String,
    pitchTrack: MutableState<PitchTrack?>,
    result: PitchTrack,
) {
    // Drops late results. If the user switched files while detection ran, filePath no longer
    // equals path and the result is discarded.
    if (filePath.value == path) pitchTrack.value = result
}

// 导出
fun createExportHandler(
    scope: CoroutineScope,
    filePath: MutableState<String>,
    error: MutableState<String>,
    isExporting: MutableState<Boolean>,
): () -> Unit = {
    exportVocals(filePath, error, isExporting, scope)
}

private fun exportVocals(
    filePath: MutableState<String>,
    error: MutableState<String>,
    isExporting: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // Export needs a cached separation result; without one, the call only sets the error text.
    val paths = SeparationFileResult.findExisting(filePath.value)
    if (paths == null) {
        error.value = "当前歌曲没有伴唱缓存，请先准备伴唱。"
        return
    }
    // 开发者强制解锁时放行导出，正常用户需通过 LicenseManager 检查
    if (!DevUnlockGuard.isEnabled()) {
        val licenseMgr = DesktopLicenseManager
        if (!licenseMgr.canExport()) {
            // Used as an expression, this when must cover every LicenseState value, so adding a
            // state to that enum fails compilation here until it gets a message.
            error.value = when (licenseMgr.getLicenseState()) {
                DesktopLicenseManager.LicenseState.TRIAL -> "试用版不支持导出功能。\n\n伴唱音频以 KBX 加密格式存储，仅限内部播放使用。升级为正式会员后可导出为通用 WAV 格式。"
                DesktopLicenseManager.LicenseState.UNLOCKED -> "会员已过期，请续费后使用导出功能。"
                DesktopLicenseManager.LicenseState.UNKNOWN -> "请先激活会员许可后使用导出功能。"
            }
            return
        }
    }
    val chooser = JFileChooser().apply {
        // Only a directory is chosen. StemExporter derives file names from baseName inside it.
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "选择导出目录"
    }
    // Cancelling the chooser returns before isExporting is set, so no state changes.
    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return
    val outputDir = chooser.selectedFile.absolutePath
    val baseName = File(filePath.value).nameWithoutExtension
    // isExporting is raised before the launch, and StemExporter receives it together with error to
    // report back.
    isExporting.value = true
    scope.launch(Dispatchers.IO) {
        StemExporter(paths, outputDir, baseName, error, isExporting).runSuspend()
    }
}

// 播放列表
internal fun bindPlaylistCallbacks(
    playlistState: PlaylistWindowState,
    onFileChosen: (File) -> Unit,
    engine: PlayerEngine,
    scope: CoroutineScope,
    backfill: BackfillState,
    scanner: LibraryScanner,
    fileName: MutableState<String>,
    filePath: MutableState<String>,
) {
    // All callbacks close over the same playlist list and state object; their index arguments are
    // positions in that list.
    val playlist = playlistState.playlist
    playlistState.onItemPlay = { index -> playPlaylistItem(playlist, onFileChosen, playlistState, index) }
    playlistState.onMoveUp = { index -> moveItemUp(playlist, playlistState, index) }
    playlistState.onMoveDown = { index -> moveItemDown(playlist, playlistState, index) }
    playlistState.onRemove = { index -> removePlaylistItem(playlist, fileName, filePath, onFileChosen, playlistState, index) }
    playlistState.onAddFile = { addFilesToPlaylist(scope, playlist, onFileChosen, backfill, playlistState) }
    playlistState.onAddFolder = { addFolderToPlaylist(scanner) }
    playlistState.onClear = { clearPlaylist(playlist, fileName, filePath, engine, playlistState) }

    // Collects open requests for as long as scope stays active, adding requested paths through the
    // same playlist, backfill and onFileChosen.
    scope.launch {
        StatusHolder.openRequest.collect(
            pickedPathCollector(playlist, backfill, onFileChosen, playlistState, playlistState),
        )
    }
}

private fun getCurrentIndex(state: PlaylistWindowState): Int = state.currentIndex

private fun setCurrentIndex(
    state: PlaylistWindowState,
    value: Int,
) {
    state.currentIndex = value
}

private fun playPlaylistItem(
    playlist: SnapshotStateList<File>,
    onFileChosen: (File) -> Unit,
    playlistState: PlaylistWindowState,
    index: Int,
) {
    // Out-of-range indexes are ignored, so a stale index from the UI does nothing.
    if (index !in playlist.indices) return
    setCurrentIndex(playlistState, index)
    onFileChosen(playlist[index])
}

private fun moveItemUp(
    playlist: SnapshotStateList<File>,
    playlistState: PlaylistWindowState,
    index: Int,
) {
    // Index 0 cannot move up. The current item is tracked by absolute path, not position, and
    // found again after the swap. Example: [A,B,C] with current 1 (B); moving index 2 up gives
    // [A,C,B], B is found at 2, so currentIndex becomes 2.
    if (index <= 0 || index >= playlist.size) return
    val oldCurrent = getCurrentIndex(playlistState)
    val currentPath = if (oldCurrent >= 0) playlist[oldCurrent].absolutePath else null
    val item = playlist[index]
    playlist[index] = playlist[index - 1]
    playlist[index - 1] = item
    // If two entries share a path, indexOfFirst picks the earlier one; with no current item the
    // index stays -1.
    val newIndex = currentPath?.let { p -> playlist.indexOfFirst { it.absolutePath == p } } ?: -1
    setCurrentIndex(playlistState, newIndex)
}

private fun moveItemDown(
    playlist: SnapshotStateList<File>,
    playlistState: PlaylistWindowState,
    index: Int,
) {
    // The last index cannot move down. For size 3 only indexes 0 and 1 pass; current-item tracking
    // works as in moveItemUp.
    if (index < 0 || index >= playlist.size - 1) return
    val oldCurrent = getCurrentIndex(playlistState)
    val currentPath = if (oldCurrent >= 0) playlist[oldCurrent].absolutePath else null
    val item = playlist[index]
    playlist[index] = playlist[index + 1]
    playlist[index + 1] = item
    val newIndex = currentPath?.let { p -> playlist.indexOfFirst { it.absolutePath == p } } ?: -1
    setCurrentIndex(playlistState, newIndex)
}

private fun removePlaylistItem(
    playlist: SnapshotStateList<File>,
    fileName: MutableState<String>,
    filePath: MutableState<String>,
    onFileChosen: (File) -> Unit,
    playlistState: PlaylistWindowState,
    index: Int,
) {
    if (index !in playlist.indices) return
    // Computed before removeAt, because afterwards the positions have shifted.
    val removingCurrent = index == getCurrentIndex(playlistState)
    playlist.removeAt(index)
    val newIndex =
        when {
            // Emptying the list clears the name and path but leaves the engine as it is; only
            // clearPlaylist pauses it.
            playlist.isEmpty() -> {
                fileName.value = ""
                filePath.value = ""
                -1
            }
            removingCurrent -> {
                // The next item slides into the removed slot; if the last item was removed, the
                // new last one is chosen. Example: [A,B,C] with current 2; removing 2 gives [A,B],
                // safeIndex = min(2, 1) = 1, so B is loaded.
                val safeIndex = index.coerceAtMost(playlist.size - 1)
                onFileChosen(playlist[safeIndex])
                safeIndex
            }
            // Removing an item before the current one shifts the current item left by one;
            // removing one after it leaves the index unchanged.
            index < getCurrentIndex(playlistState) -> getCurrentIndex(playlistState) - 1
            else -> getCurrentIndex(playlistState)
        }
    setCurrentIndex(playlistState, newIndex)
}

private fun clearPlaylist(
    playlist: SnapshotStateList<File>,
    fileName: MutableState<String>,
    filePath: MutableState<String>,
    engine: PlayerEngine,
    playlistState: PlaylistWindowState,
) {
    // Resets to no selection with index -1 and pauses the engine, so nothing keeps playing a file
    // that is no longer listed.
    playlist.clear()
    setCurrentIndex(playlistState, -1)
    fileName.value = ""
    filePath.value = ""
    engine.pause()
}

private fun addFilesToPlaylist(
    scope: CoroutineScope,
    playlist: SnapshotStateList<File>,
    onFileChosen: (File) -> Unit,
    backfill: BackfillState,
    playlistState: PlaylistWindowState,
) {
    // A null from the picker ends the call. Adding runs in a coroutine on the scope's own
    // dispatcher.
    val files = MediaFiles.pickMediaFile() ?: return
    scope.launch { addNewFiles(playlist, files, onFileChosen, backfill, playlistState) }
}

private fun addFolderToPlaylist(scanner: LibraryScanner) {
    val folder = MediaFiles.pickMusicFolder() ?: return
    // The folder is handed to the scanner and scanned there; nothing is added to the playlist
    // here.
    scanner.enqueue(folder, false)
}

internal fun removeSong(
    path: String,
    engine: PlayerEngine,
    scope: CoroutineScope,
    playlistState: PlaylistWindowState,
    fileName: MutableState<String>,
    filePath: MutableState<String>,
    recorder: DesktopRecordingPlayer,
    controller: PracticeSessionController,
    practiceMode: MutableState<Boolean>,
    sentences: MutableState<List<PracticeSentence>>,
    fileCleanup: SongCleanupService?,
    error: MutableState<String>,
) {
    if (path.isBlank()) return
    // Captured before the asynchronous work, so later changes to filePath do not alter how this
    // removal updates the UI.
    val wasCurrent = filePath.value == path

    // 若要删除的是当前播放歌曲，先停播并解除文件占用
    if (wasCurrent) {
        engine.pause()
        engine.seekTo(0)
        recorder.stop()
        controller.exitPractice()
        practiceMode.value = false
        sentences.value = emptyList()
    }

    scope.launch(Dispatchers.IO) {
        val file = File(path)
        // A file that no longer exists counts as deleted, and an exception from exists or delete
        // counts as failure. On failure nothing below runs, so caches, scores and the playlist
        // stay unchanged.
        val deleteOk = runCatching { !file.exists() || file.delete() }.getOrDefault(false)
        if (!deleteOk) {
            // 文件未能删除：中止，不动界面与数据
            error.value = "删除未完成，文件可能正被其他应用使用"
            return@launch
        }

        // Errors from the cleanup service are swallowed so the later steps still run. The
        // separation cleanup, the score deletion and the lyric file deletion are not wrapped.
        runCatching { fileCleanup?.cleanupByPath(path) }
        SeparationFileResult.cleanUp(path)
        PracticeScoreStore().deleteFor(file.nameWithoutExtension)
        val home = System.getProperty("user.home") ?: "."
        // Same lyric cache path as loadLyrics, keyed by the file's base name.
        File(home, ".zenvibex/lyrics/${file.nameWithoutExtension}.qrc").delete()

        val playlist = playlistState.playlist
        // The index adjustment mirrors removePlaylistItem, but removing the current song clears
        // the selection instead of loading the next item.
        val index = playlist.indexOfFirst { it.absolutePath == path }
        if (index >= 0) playlist.removeAt(index)
        if (wasCurrent) {
            setCurrentIndex(playlistState, -1)
            fileName.value = ""
            filePath.value = ""
        } else if (index >= 0 && index < getCurrentIndex(playlistState)) {
            setCurrentIndex(playlistState, getCurrentIndex(playlistState) - 1)
        }
    }
}

// 键盘事件
fun playbackKeyHandler(
    modifier: Modifier,
    playbackState: PlaybackState,
    canRaise: Boolean,
    canLower: Boolean,
    onTogglePlay: () -> Unit,
    onPause: () -> Unit,
    onRaisePitch: () -> Unit,
    onLowerPitch: () -> Unit,
): Modifier =
    modifier.onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        // Returning true consumes the key event; false lets it pass on to other handlers. Only
        // KeyDown events reach here.
        when (event.key) {
            Key.Spacebar -> {
                // Space pauses while playing and calls onTogglePlay from READY, PAUSED or
                // COMPLETED. Any other state leaves the key unhandled.
                when (playbackState) {
                    PlaybackState.PLAYING -> {
                        onPause()
                        true
                    }
                    PlaybackState.READY,
                    PlaybackState.PAUSED,
                    PlaybackState.COMPLETED,
                    -> {
                        onTogglePlay()
                        true
                    }
                    else -> false
                }
            }
            // Up and Down change pitch only when the caller allows it. Otherwise the key is not
            // consumed and goes on to other handlers.
            Key.DirectionUp -> {
                if (canRaise) {
                    onRaisePitch()
                    true
                } else {
                    false
                }
            }
            Key.DirectionDown -> {
                if (canLower) {
                    onLowerPitch()
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
