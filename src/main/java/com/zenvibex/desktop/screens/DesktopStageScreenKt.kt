/*
 * Backs the desktop stage screen with a first-run folder-scan dialog and a set of top-level
 * handlers that act on state cells the caller passes in. Each handler reads current values through
 * small read helpers and picks a case. It then writes a message or flag back, launches work on the
 * supplied CoroutineScope, or calls into the practice controller, player engine, scanner or
 * stores. These functions declare no state of their own: it all lives in the caller's
 * MutableState, SnapshotStateList and PlaylistWindowState objects. The playback effect ties a
 * collector job to a DisposableEffect and tears down the players, separator and recognizer when it
 * leaves composition.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.platform.SenseVoiceRecognizer
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.SeparationProgress
import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.audio.practice.DesktopRecordingPlayer
import com.zenvibex.audio.practice.PracticeAttempt
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSentenceOverrideStore
import com.zenvibex.audio.practice.PracticeSessionController
import com.zenvibex.audio.practice.PracticeSessionResult
import com.zenvibex.audio.practice.PracticeStage
import com.zenvibex.audio.tag.Id3Tags
import com.zenvibex.core.data.repository.SongCleanupService
import com.zenvibex.desktop.LibraryScanner
import com.zenvibex.desktop.SongExporter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // button, once a folder is chosen; with no folder it is ignored.
    AlertDialog(
        onDismissRequest = { if (folder.isNotBlank()) onScan() },
        title = { Text("扫描音乐文件夹") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "授权扫描一个音乐文件夹，自动找出里面的 WAV / MP3 歌曲加入演唱台歌库。" +
                            "每首歌会在后台自动打上情绪标签（轻快、安静、刺激…），一首歌可以有多个标签，之后按心情找歌更方便。",
                )
                // The chosen path is shown only after a folder has been picked, so the first state
                // shows the explanation alone.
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
                // With a folder chosen, the only button is scan, and dismissing the dialog also
                // runs onScan, so the user cannot skip from this state.
                Button(onClick = onScan) { Text("开始扫描") }
            }
        },
        dismissButton = {
            if (folder.isBlank()) {
                // Skip is offered only before a folder is picked.
                TextButton(onClick = onSkip) { Text("跳过") }
            }
        },
    )
}

/**
 * Each read helper returns the state's current value; when called during composition, that read
 * subscribes the caller to later changes of the state.
 */
private fun readPlaybackState(s: State<PlaybackState>): PlaybackState = s.value
private fun readPosition(s: State<Long>): Long = s.value

private fun readDuration(s: State<Long>): Long = s.value

private fun readIntState(s: State<Int>): Int = s.value

private fun readSeparationProgress(s: State<SeparationProgress>): SeparationProgress = s.value

fun readSessionResult(result: State<PracticeSessionResult?>) = result.value

fun readAttempt(attempt: State<PracticeAttempt?>) = attempt.value

fun readText(state: State<String>) = state.value

fun readFlag(state: State<Boolean>) = state.value

fun readSelectedLabel(selected: State<String>) = selected.value

/**
 * Reindexes the edited sentences and publishes them to both the sentences cell and the controller.
 * It then restores the selection and saves the list under the song file's base name, together with
 * the total word count of the current word lines (0 when they are null).
 */
fun applySentenceEdit(
    controller: PracticeSessionController, songPath: MutableState<String>, storeRef: PracticeSentenceOverrideStore,
    sentences: MutableState<List<PracticeSentence>>,
    wordLines: MutableState<List<WordLine>?>, edited: List<PracticeSentence>
) {
    // Captured before updateSentences so it reflects the selection as it was before the edit.
    val oldStart = controller.selectedSentence.value?.startMs
    val fresh = reindexSentences(edited)
    writeSentences(sentences, fresh)
    controller.updateSentences(fresh)
    // Keep the sentence that covered the old selection start selected after its bounds changed.
    val selected = controller.selectedSentence.value
    // Example: the old selection started at 5000 ms. If the selected sentence now spans 4000 to
    // 6000 it stays selected; if it spans 6000 to 8000 the code looks for the fresh sentence with
    // start <= 5000 < end.
    val stillInside = oldStart != null && selected != null && oldStart >= selected.startMs && oldStart < selected.endMs
    if (oldStart != null && !stillInside) {
        val idx = fresh.indexOfFirst { oldStart >= it.startMs && oldStart < it.endMs }
        // When no sentence covers the old start, the current selection is left as is; the second
        // argument is true only while the stage is DEMO.
        if (idx >= 0) controller.selectSentence(idx, controller.stage.value == PracticeStage.DEMO)
    }
    // For "/music/Song.mp3" the store key is "Song"; a blank song path gives a blank id, and
    // nothing is saved.
    val id = File(songPath.value).nameWithoutExtension
    if (id.isNotBlank()) storeRef.save(id, fresh, readWordLines(wordLines)?.sumOf { it.words.size } ?: 0)
}

fun readFloatList(recordingPeaks: MutableState<List<Float>>) = recordingPeaks.value

private fun writeFloatList(recordingPeaks: MutableState<List<Float>>, data: List<Float>) {
    recordingPeaks.value = data
}

/**
 * Handles three cases: with no cached separation result it asks the user to wait, inside a
 * practice session it raises the pending mix flag, and otherwise it reports that a session is
 * needed.
 */
internal fun onMixFullSong(
    songPath: MutableState<String>, practiceController: PracticeSessionController,
    message: MutableState<String>, pendingFullSongMix: MutableState<Boolean>
) {
    val cachedVocal = SeparationFileResult.findExisting(songPath.value)
    if (cachedVocal == null) {
        writeText(message, "合成完整歌曲需要先准备好伴奏轨，稍等片刻即可")
    } else if (practiceController.currentSongName != null && practiceController.currentReferencePcm44k != null) {
        // Only raises the pending flag; no mixing runs in this function.
        writeMixFlag(pendingFullSongMix, true)
    } else {
        writeText(message, "合成完整歌曲需要在练习会话中进行")
    }
}

internal fun onExportBest(
    songPath: MutableState<String>, practiceController: PracticeSessionController,
    scope: CoroutineScope, exportStep: MutableState<String>, message: MutableState<String>,
    exporter: SongExporter, sentences: MutableState<List<PracticeSentence>>,
    scoreStore: PracticeScoreStore, practiceSnackbarHostState: SnackbarHostState
) {
    val fileResult = SeparationFileResult.findExisting(songPath.value)
    // The second element of the cached separation result is used as the full vocal track passed to
    // the export.
    val fullVocal = fileResult?.second
    val songName = practiceController.currentSongName
    val pcm = practiceController.currentReferencePcm44k
    // Nothing happens, not even a message, while the export step is non-blank.
    if (readExportStep(exportStep).isBlank()) {
        // The session is checked before the vocal track, so outside a session the session message
        // is shown even when no separation result exists.
        if (songName == null || pcm == null) {
            writeText(message, "导出最佳演唱需要在练习会话中进行")
        } else if (fullVocal == null) {
            writeText(message, "导出最佳演唱需要先准备好伴奏轨，稍等片刻即可")
        } else {
            // A new ExportPerformance is built per request and run inside the launched coroutine,
            // which passes its own scope to runExport.
            scope.launch { ExportPerformance(exporter, songName, pcm, fullVocal, exportStep, sentences, scoreStore, practiceSnackbarHostState, message).runExport(this) }
        }
    }
}

internal fun onQuotaConsumed(
    playlist: MutableList<String>, searchQuery: MutableState<Boolean>, prePauseMessage: MutableState<Int>,
    engine: PlayerEngine, songPath: MutableState<String>, autoPlaying: MutableState<Boolean>,
    playbackState: State<PlaybackState>
) {
    val tracked = readSongPath(songPath)
    // Autoplay is turned on only when the path is non-blank and consumeSongQuota returns true.
    if (tracked.isNotBlank() && consumeSongQuota(tracked, playlist, searchQuery, prePauseMessage)) {
        writeSearchFlag(autoPlaying, true)
        // play is skipped when the engine already reports PLAYING, so a running song is not
        // restarted.
        if (readPlaybackState(playbackState) != PlaybackState.PLAYING) engine.play()
    }
}

private fun readPanelFlag(panelVisible: MutableState<Boolean>) = panelVisible.value

private fun writePanelFlag(panelVisible: MutableState<Boolean>, flag: Boolean) {
    panelVisible.value = flag
}

private fun readRecordFlag(quotaConfirm: MutableState<Boolean>) = quotaConfirm.value

private fun writeRecordFlag(quotaConfirm: MutableState<Boolean>, flag: Boolean) {
    quotaConfirm.value = flag
}

private fun readIndex(index: MutableState<Int>) = index.value

private fun writeIndex(index: MutableState<Int>, i: Int) {
    index.value = i
}

/**
 * Forwards to removeSong with the song moved to the first argument and all other arguments passed
 * unchanged.
 */
internal fun onSongRemoved(
    engine: PlayerEngine, scope: CoroutineScope, singerState: PlaylistWindowState, fileName: MutableState<String>, filePath: MutableState<String>,
    playerRef: DesktopRecordingPlayer, practiceController: PracticeSessionController, practiceMode: MutableState<Boolean>,
    sentences: MutableState<List<PracticeSentence>>, cleanupService: SongCleanupService,
    error: MutableState<String>, song: String
) = removeSong(
    song, engine, scope, singerState, fileName, filePath, playerRef,
    practiceController, practiceMode, sentences, cleanupService, error
)

internal fun playListItem(
    items: SnapshotStateList<File>, playSong: (File) -> Unit,
    singerState: PlaylistWindowState, index: Int
) {
    // Out-of-range indices, including the -1 that onRemoveSelected leaves behind, are ignored.
    if (index in items.indices) {
        // The current index is written before playSong, so it already points at the item when
        // playback starts.
        writeCurrentIndex(singerState, index)
        playSong(items[index])
    }
}

internal fun onIndexPicked(index: MutableState<Int>, panelVisible: MutableState<Boolean>, picked: Int) {
    // Stores the picked index and then opens the panel that onRemoveSelected later closes.
    writeIndex(index, picked)
    writePanelFlag(panelVisible, true)
}

private fun DisposableEffectScope.setupPlaybackEffect(
    scope: CoroutineScope, engine: PlayerEngine,
    playlist: SnapshotStateList<File>, playSong: (String) -> Unit,
    playbackMessage: MutableState<String>, songFinished: MutableState<Boolean>, singerState: PlaylistWindowState, playerRef: DesktopRecordingPlayer,
    practiceController: PracticeSessionController, separator: VocalSeparator, recognizer: SenseVoiceRecognizer
): DisposableEffectResult {
    // The lambda reads singerState.onItemPlay at each call, so a callback assigned later is picked
    // up, and a null callback does nothing.
    val playbackJob = scope.launch { PlaybackEventCollector(engine, playlist, { singerState.onItemPlay?.invoke(it) }, playbackMessage, songFinished, singerState)() }
    // On dispose the collector is cancelled first, then the recording player, practice controller
    // and engine are stopped, and the separator and recognizer are released last.
    return onDispose {
        playbackJob.cancel()
        playerRef.stop()
        practiceController.stop()
        engine.stop()
        separator.release()
        recognizer.release()
    }
}

private fun readCounter(reTranscribeCounter: MutableState<Int>) = reTranscribeCounter.value

private fun writeCounter(reTranscribeCounter: MutableState<Int>, n: Int) {
    reTranscribeCounter.value = n
}

// With a cached QRC lyric file the counter is bumped to re-run alignment instead of searching again.
fun reSearchLyrics(searchSong: () -> Unit, songPath: MutableState<String>, busy: MutableState<Boolean>, reTranscribeCounter: MutableState<Int>) {
    val sp = readSongPath(songPath)
    // Nothing happens while the path is blank or the busy flag is set.
    if (sp.isBlank() || readBusyFlag(busy)) return
    // Falls back to the working directory "." when the user.home property is absent.
    val home = System.getProperty("user.home") ?: "."
    // For "/x/Song.flac" this checks "<home>/.zenvibex/lyrics/Song.qrc".
    val qrcExists = File(home, ".zenvibex/lyrics/" + File(sp).nameWithoutExtension + ".qrc").isFile
    if (qrcExists) writeCounter(reTranscribeCounter, readCounter(reTranscribeCounter) + 1) else searchSong()
}

private fun togglePlayback(engine: PlayerEngine, playbackState: State<PlaybackState>) {
    // Any state other than PLAYING, including a paused or stopped engine, leads to play.
    if (readPlaybackState(playbackState) == PlaybackState.PLAYING) engine.pause() else engine.play()
}

internal fun onFolderPicked(scanner: LibraryScanner, scanMessage: MutableState<String>) {
    // Returns silently when the picker is cancelled, so neither the message nor the preference is
    // written.
    val dir = MediaFiles.pickMusicFolder() ?: return
    writeMessage(scanMessage, "已加入后台扫描任务：${dir.name}")
    scanner.enqueue(dir, true)
    // The preference is written only after a folder was chosen and enqueued.
    DesktopPreferences.setPreference("stageScanPrompted", "true")
}

private fun onDismissAndBump(reTranscribeCounter: MutableState<Int>, readyToHideReconnectBanner: MutableState<Boolean>) {
    // Clears the flag and bumps the counter by one in a single call, the same increment
    // reSearchLyrics applies when a cached lyric exists.
    writeDialogFlag(readyToHideReconnectBanner, false)
    reTranscribeCounter.value = reTranscribeCounter.value + 1
}

private fun storeTags(currentTags: MutableState<Id3Tags?>, refreshed: Id3Tags) = writeTags(currentTags, refreshed)

private fun storeTitle(editedTitle: MutableState<String>, title: String) = writeText(editedTitle, title)

internal fun saveTagsFor(
    scope: CoroutineScope, songPath: MutableState<String>, showTagDialog: MutableState<Boolean>,
    editedTags: MutableState<Id3Tags?>, error: MutableState<String>, tag: Id3Tags
) {
    // The path is read before the dialog closes, so it names the song the dialog was opened for.
    val path = readSongPath(songPath)
    // The dialog closes before the save runs; the callbacks store the refreshed tags or the error.
    writeSaveFlag(showTagDialog, false)
    // On success the refreshed tags go into editedTags; on failure the error text goes into the
    // error cell.
    saveId3Tags(path, tag, scope, { storeTags(editedTags, it) }, { writeMessage(error, it) })
}

internal fun onRemoveSelected(singerState: PlaylistWindowState, panelVisible: MutableState<Boolean>, index: MutableState<Int>) {
    // The panel closes first, then onRemove (skipped when null) receives the stored index, which
    // is reset to -1 afterwards so a stale index is not reused.
    writePanelFlag(panelVisible, false)
    singerState.onRemove?.invoke(readIndex(index))
    writeIndex(index, -1)
}

// Read and write helpers for the merged stage state cells.
private fun readSongPath(s: MutableState<String>): String = s.value
private fun readBusyFlag(s: MutableState<Boolean>): Boolean = s.value
private fun readExportStep(s: MutableState<String>): String = s.value
private fun readWordLines(s: MutableState<List<WordLine>?>): List<WordLine>? = s.value
private fun writeText(s: MutableState<String>, v: String) { s.value = v }
private fun writeMixFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeSearchFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeCurrentIndex(s: PlaylistWindowState, v: Int) { s.currentIndex = v }
private fun writeMessage(s: MutableState<String>, v: String) { s.value = v }
private fun writeDialogFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeTags(s: MutableState<Id3Tags?>, v: Id3Tags) { s.value = v }
private fun writeSaveFlag(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writeSentences(s: MutableState<List<PracticeSentence>>, v: List<PracticeSentence>) { s.value = v }

/** 句段编辑后按新顺序重排下标（0 起）。 */
private fun reindexSentences(list: List<PracticeSentence>) = list.mapIndexed { i, s -> s.copy(index = i) }
