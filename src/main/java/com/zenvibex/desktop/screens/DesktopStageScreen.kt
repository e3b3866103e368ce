/*
 * Builds the singing stage screen and owns everything it drives: the playback engine, vocal
 * separator, speech recognizer, practice session controller and renderers are created once per
 * composition and released together when the screen leaves. Screen state lives in remembered
 * mutable holders that are handed by reference to the handler factories, so handlers built once
 * still read and write the current values. A change of filePath drives the main data path: read
 * the tags, load the lyrics, then fetch the pitch track. Practice mode is a second keyed effect
 * that checks stems and lyrics, loads sentences and starts the sync jobs. Dialogs at the end are
 * composed whether or not focus mode is active.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.lyric.LrcParser
import com.zenvibex.audio.lyric.LyricResult
import com.zenvibex.audio.lyric.QrcParser
import com.zenvibex.audio.lyric.TemplateLrcGenerator
import com.zenvibex.audio.lyric.WordLine
import com.zenvibex.audio.platform.KaraokeScoringService
import com.zenvibex.audio.platform.LyricRecognitionProgress
import com.zenvibex.audio.platform.PitchTrack
import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.audio.platform.SenseVoiceRecognizer
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.SeparationProgress
import com.zenvibex.audio.platform.createVocalSeparator
import com.zenvibex.audio.practice.DesktopRecordingPlayer
import com.zenvibex.audio.practice.MicrophoneInput
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSentenceOverrideStore
import com.zenvibex.audio.practice.PracticeSessionController
import com.zenvibex.audio.practice.PracticeSongRenderer
import com.zenvibex.audio.practice.sanitizePracticeFileName
import com.zenvibex.audio.tag.Id3TagReader
import com.zenvibex.audio.tag.Id3Tags
import com.zenvibex.core.data.repository.LibraryStore
import com.zenvibex.core.data.repository.SongCleanupService
import com.zenvibex.desktop.BackfillState
import com.zenvibex.desktop.LibraryScanner
import com.zenvibex.desktop.SingleTrackPlayer
import com.zenvibex.desktop.SongExporter
import com.zenvibex.desktop.TaskState
import com.zenvibex.kit.license.DesktopLicenseManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext

/**
 * 演唱台（路由 "stage_tab"）：顶栏、歌词与音高提示、播放控制、调音台、逐句跟唱与各对话框。
 * 播放引擎、分离器、识别器与练习会话随本屏创建，离开时由 [PracticeDisposable] 一并停下、释放。
 */
@Composable
internal fun DesktopStageScreen(
    playlistState: PlaylistWindowState,
    backfillState: BackfillState,
    scanner: LibraryScanner,
    isWideLayout: Boolean,
) {
    // Coroutines launched here live as long as the screen, not as long as any single effect, so
    // snackbars started from inside an effect survive that effect restarting.
    val scope = rememberCoroutineScope()
    // One engine is shared by the controller, the handlers, the key bindings and the playback
    // controls; remember keeps the same instance across recompositions.
    val engine = remember { PlayerEngine() }
    val separator = remember { createVocalSeparator() }
    val recognizer = remember { SenseVoiceRecognizer() }
    val qrcParser = remember { QrcParser() }
    // Takes the cleanup service from Koin when a global context exists and binds one, otherwise
    // builds its own over a new LibraryStore.
    val cleanup = remember { GlobalContext.getOrNull()?.getOrNull<SongCleanupService>() ?: SongCleanupService(LibraryStore()) }
    val scoreStore = remember { PracticeScoreStore() }
    val overrideStore = remember { PracticeSentenceOverrideStore() }
    val recordingPlayer = remember { DesktopRecordingPlayer() }
    // The microphone is opened inside remember, so it opens only on first composition; the
    // controller takes over the engine during practice.
    val controller = remember { PracticeSessionController(engine, scoreStore, MicrophoneInput.open(), recordingPlayer) }
    // The renderer passes the song name (no extension); findExisting drops one extension itself, so
    // one is appended to keep names such as "A.B" whole.
    val renderer = remember { PracticeSongRenderer { SeparationFileResult.findExisting("$it.wav")?.second } }
    // The exporter renders through the same renderer used by the full-song mix dialog.
    val exporter = remember { SongExporter(renderer) }
    val scoring = remember { KaraokeScoringService() }
    // Used only by the full-song mix dialog, which stops it through DisposeCleanup when the dialog
    // leaves.
    val renderPlayer = remember { SingleTrackPlayer() }
    val snackbar = remember { SnackbarHostState() }

    val fileName = remember { mutableStateOf("") }
    // An empty filePath means no song is loaded; the song-change effect is keyed on this value.
    val filePath = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val lyricText = remember { mutableStateOf("") }
    val id3Tags = remember { mutableStateOf<Id3Tags?>(null) }
    val isDualTrack = remember { mutableStateOf(false) }
    val hasSeparated = remember { mutableStateOf(false) }
    val isBusy = remember { mutableStateOf(false) }
    // Starts from the number of separated results on disk; the separate handler updates it, and
    // the upgrade dialog shows it as processedCount.
    val separatedCount = remember { mutableStateOf(SeparationFileResult.listSeparated().size) }
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Null hides the paywall dialog; any text opens it with that text.
    val paywall = remember { mutableStateOf<String?>(null) }
    // A plain list, not observable state, so changing it causes no recomposition; the separate
    // handler and both quota helpers share this one instance.
    val exempt = remember { mutableListOf<String>() }
    // True opens the upgrade dialog, along with licenseDialog.
    val songLimitBlocked = remember { mutableStateOf(false) }
    val songsUsed = remember { mutableStateOf(0) }
    // Marks a play request that is still waiting; the end-of-track callback clears it in practice
    // mode or when the daily quota refuses the next song.
    val pendingPlay = remember { mutableStateOf(false) }
    val lyricResult = remember { mutableStateOf<LyricResult?>(null) }
    val wordLines = remember { mutableStateOf<List<WordLine>?>(null) }
    val lyricsLoading = remember { mutableStateOf(false) }
    val lyricsVisible = remember { mutableStateOf(true) }
    // A counter, not a flag: it starts at 0, which the re-recognition effect ignores, and each
    // increment re-runs that effect once.
    val reTranscribe = remember { mutableStateOf(0) }
    val pitchTrack = remember { mutableStateOf<PitchTrack?>(null) }
    // Semitones; the key bindings stop at +12 and -12.
    val pitch = remember { mutableStateOf(0f) }
    val tempo = remember { mutableStateOf(1f) }
    val volume = remember { mutableStateOf(1f) }
    val vocalGain = remember { mutableStateOf(1f) }
    val accompGain = remember { mutableStateOf(1f) }
    val exporting = remember { mutableStateOf(false) }
    val showTagDialog = remember { mutableStateOf(false) }
    // -1 means no row is chosen for removal.
    val removeIndex = remember { mutableStateOf(-1) }
    val removeDialog = remember { mutableStateOf(false) }
    val focusMode = remember { mutableStateOf(false) }
    val scanMessage = remember { mutableStateOf("") }
    val scanFolder = remember { mutableStateOf("") }
    // True only when the playlist is empty at first composition and the prompt was never answered;
    // both dialog buttons store "true", so the prompt appears once.
    val firstScan = remember {
        mutableStateOf(playlistState.playlist.isEmpty() && DesktopPreferences.getPreference("stageScanPrompted") != "true")
    }
    val points = remember { mutableStateOf(0) }
    val pointsDialog = remember { mutableStateOf(false) }
    val licenseDialog = remember { mutableStateOf(false) }
    val chipKey = remember { mutableStateOf<Int?>(null) }
    val practiceMode = remember { mutableStateOf(false) }
    val sentences = remember { mutableStateOf<List<PracticeSentence>>(emptyList()) }
    val bestScores = remember { mutableStateOf<List<Float?>>(emptyList()) }
    val practiceStatus = remember { mutableStateOf("") }
    val practiceMessage = remember { mutableStateOf("") }
    val canPractice = remember { mutableStateOf(false) }
    val exportStep = remember { mutableStateOf("") }
    val pendingFullSongMix = remember { mutableStateOf(false) }
    // -1 means no sentence is being edited; getOrNull then yields null and no edit dialog is
    // shown.
    val editIndex = remember { mutableStateOf(-1) }

    // A lambda rather than a value, so handlers created once inside remember read the current
    // slider values each time they call it.
    val settings = { StageAudioParams(pitch.value, tempo.value, volume.value, vocalGain.value, accompGain.value) }
    // Handlers are built once and keep the state holders, not their values, so later writes are
    // still seen.
    val onFileChosen = remember { createFileSelectHandler(engine, backfillState, settings, fileName, filePath, id3Tags, isDualTrack, hasSeparated) }
    val startSinging = remember {
        createSeparateHandler(
            engine, separator, scope, settings, filePath, isDualTrack, isBusy, separatedCount, hasSeparated,
            status, error, paywall, exempt, songLimitBlocked, songsUsed,
        )
    }
    // Fills lyricResult and wordLines and toggles lyricsLoading; errors go to the shared error
    // text.
    val lyricsHandler = remember { createLyricsHandler(scope, backfillState, recognizer, qrcParser, filePath, lyricsLoading, lyricResult, wordLines, error) }
    val pitchHandler = remember { createPitchHandler(scope, filePath, pitchTrack) }
    val exportHandler = remember { createExportHandler(scope, filePath, error, exporting) }
    // Kept as a State object instead of a delegated value because onQuotaConsumed receives it and
    // reads it later.
    val playbackState = engine.state.collectAsState()
    val position by engine.position.collectAsState()
    val duration by engine.duration.collectAsState()
    val entries by backfillState.entries.collectAsState()
    val separatorProgress by separator.progress.collectAsState()
    val recognizerProgress by recognizer.progress.collectAsState()
    val selectedIndex = remember { derivedStateOf { playlistState.currentIndex } }
    // The toggle key, the play button and prev/next all start playback through here, so each start
    // goes through the quota check.
    val play = {
        onQuotaConsumed(exempt, songLimitBlocked, songsUsed, engine, filePath, pendingPlay, playbackState)
        // 已直接开播就不留待播标记，免得之后换歌时不计额度地自动开播。
        if (engine.state.value == PlaybackState.PLAYING) pendingPlay.value = false
    }
    // Updates the slider state and the engine together so they never disagree; callers keep the
    // value within ±12.
    val setPitch = { st: Float -> pitch.value = st; engine.pitchSemitones = st }

    // Runs once; the returned PracticeDisposable cancels the event collector and stops and
    // releases the engine, separator, recognizer, controller and recording player when the screen
    // leaves.
    DisposableEffect(Unit) {
        val job = scope.launch {
            // The collector object is built and then invoked; the lambda receives the next
            // playlist item when a track ends.
            PlaybackEventCollector(engine, playlistState.playlist, { next ->
                // 跟唱时引擎归练习会话：播到结尾不换歌。
                if (practiceMode.value) {
                    pendingPlay.value = false
                } else {
                    playlistState.onItemPlay?.invoke(next)
                    // 自动下一首同样计入每日试用额度；超额时取消自动播放并弹出升级提示。
                    if (!consumeSongQuota(filePath.value, exempt, songLimitBlocked, songsUsed)) pendingPlay.value = false
                }
            }, error, pendingPlay, playlistState)()
        }
        PracticeDisposable(job, recordingPlayer, controller, engine, separator, recognizer)
    }
    // Binds the playlist callbacks once, then reopens the saved current item; getOrNull makes an
    // index of -1 or past the end do nothing.
    LaunchedEffect(Unit) {
        bindPlaylistCallbacks(playlistState, onFileChosen, engine, scope, backfillState, scanner, fileName, filePath)
        playlistState.onRemoveOrDelete = { onIndexPicked(removeIndex, removeDialog, it) }
        // 恢复上次的当前曲目。
        playlistState.playlist.getOrNull(playlistState.currentIndex)?.let(onFileChosen)
    }
    // 换歌：读标签定标题，歌词按 同名 .lrc → 歌词缓存 .qrc → 模板 的顺序载入，再取音高轨迹。
    LaunchedEffect(filePath.value) {
        // A new path cancels this effect's previous run, so a load still running for the former
        // song stops at its next suspension point instead of writing stale results.
        val path = filePath.value
        // 换了歌，上一首的跟唱会话随之结束。
        practiceMode.value = false
        // Cleared first so the panels show nothing from the previous song while the new one loads.
        lyricResult.value = null
        wordLines.value = null
        pitchTrack.value = null
        // A blank path leaves only the title to reset; nothing is read from disk.
        if (path.isBlank()) {
            title.value = ""
            return@LaunchedEffect
        }
        val file = File(path)
        // Tags are read on the IO dispatcher to keep file access off the UI thread.
        val tags = withContext(Dispatchers.IO) { Id3TagReader.read(file) }
        id3Tags.value = tags
        // Without a tag title the file name is used, e.g. /music/Song.mp3 gives "Song".
        title.value = tags.title ?: file.nameWithoutExtension
        // 模板只由歌词文本生成；本地没有歌词文本时模板为空，不在歌曲旁写 .lrc（否则预处理会把它当成已有歌词）。
        val loader = LyricLoader(
            false, File(file.parentFile, "${file.nameWithoutExtension}.lrc"), LrcParser(),
            File(System.getProperty("user.home") ?: ".", ".zenvibex/lyrics/${file.nameWithoutExtension}.qrc"), qrcParser,
            TemplateLrcGenerator(), lyricText,
        )
        // For /music/A.mp3 the loader tries /music/A.lrc, then <home>/.zenvibex/lyrics/A.qrc; when
        // user.home is missing, "." puts the cache under the working directory.
        lyricResult.value = withContext(Dispatchers.IO) { loader.load() }
        // wordLines is read from the loader only after load returns, since load fills it.
        wordLines.value = loader.wordLines
        // The pitch track is fetched after the lyrics, for the same path.
        pitchHandler()
    }
    // 标签保存并读回后改用新标题。
    LaunchedEffect(id3Tags.value) { id3Tags.value?.title?.let { title.value = it } }
    // 重新识别：删掉旧的 .qrc 再跑一遍识别。
    LaunchedEffect(reTranscribe.value) {
        // Skips the initial 0 so the cache is not deleted on first composition.
        if (reTranscribe.value == 0) return@LaunchedEffect
        val home = System.getProperty("user.home") ?: "."
        // Same cache path that the song-change effect reads; a missing file makes delete return
        // false, which is ignored.
        File(home, ".zenvibex/lyrics/${File(filePath.value).nameWithoutExtension}.qrc").delete()
        lyricsHandler()
    }
    // 逐句跟唱：要伴唱与歌词都就绪；进入时载入分句与参考人声并开练，退出时恢复引擎。
    LaunchedEffect(practiceMode.value) {
        // Leaving practice calls exitPractice only when the controller has a song loaded, so
        // turning the mode off twice does no harm.
        if (!practiceMode.value) {
            if (controller.currentSongName != null) controller.exitPractice()
            return@LaunchedEffect
        }
        // Looks up separated stems for the current path; null means the accompaniment has not been
        // produced yet.
        val stems = SeparationFileResult.findExisting(filePath.value)
        if (stems == null || lyricResult.value?.lines.isNullOrEmpty()) {
            // Setting false restarts this effect, which then takes the exit branch above.
            practiceMode.value = false
            // 提示放在屏幕的 scope 里：关掉跟唱会重启本效应，提示不能随之取消。
            when {
                // Hints go in order: stems present means only lyrics are missing; a pending or
                // running backfill task means separation is on its way; otherwise the
                // accompaniment is not ready.
                stems != null -> scope.launch(block = LyricsRecognitionHintSnackbarContent(snackbar))
                backfillState.entries.value[filePath.value]?.state in setOf(TaskState.PENDING, TaskState.RUNNING) ->
                    scope.launch { ShowPreparingSnackbar(snackbar)() }
                else -> scope.launch(block = AccompanimentNotReadySnackbarContent(snackbar))
            }
            return@LaunchedEffect
        }
        // Runs in this effect's scope; the three jobs launched below are its children and are
        // cancelled when practiceMode changes or the screen leaves.
        PracticeSentenceLoader(
            filePath, isDualTrack, practiceStatus, engine, canPractice, practiceMode, error, lyricResult, lyricResult.value,
            wordLines, overrideStore, { engine.duration.value }, scoring, stems.first, sentences, settings, controller,
        ).run(this)
        launch { PositionSyncJob(engine, controller).startPositionSync() }
        launch { EngineStateSyncJob(engine, controller).startEngineStateSync() }
        launch { StatusMessageCollector(controller, practiceMessage)() }
    }
    val lastAttempt by controller.lastAttempt.collectAsState()
    // A new attempt or an edited sentence list recomputes the best scores; with no song in the
    // controller the list is empty.
    LaunchedEffect(lastAttempt, sentences.value) {
        bestScores.value = controller.currentSongName?.let { BestScoresPerSentence(scoreStore, it)() }.orEmpty()
    }

    // Focus mode replaces the whole Scaffold; the dialogs further down are still composed.
    if (focusMode.value) {
        StageFocusOverlay(filePath.value, position, lyricResult.value, wordLines.value, pitchTrack.value, AutoOffTimeout.Default) {
            focusMode.value = false
        }
    } else {
        // Focus is requested once so the key bindings on the content receive key presses.
        val focus = remember { FocusRequester() }
        LaunchedEffect(Unit) { focus.requestFocus() }
        // The backfill entry for the current song feeds both accompReady and the separation
        // progress below.
        val entry = entries[filePath.value]
        Scaffold(
            topBar = { TopBarSlot(title, points, playlistState, !isWideLayout, scanner, scope, chipKey, licenseDialog, pointsDialog, snackbar).renderTopBar() },
            snackbarHost = { SnackbarSlot(snackbar).renderSnackbar() },
        ) { padding ->
            val keys = playbackKeyHandler(
                Modifier.padding(padding).fillMaxSize().focusRequester(focus).focusable(),
                playbackState.value, pitch.value < 12f, pitch.value > -12f,
                onTogglePlay = play, onPause = engine::pause,
                onRaisePitch = { setPitch(pitch.value + 1f) }, onLowerPitch = { setPitch(pitch.value - 1f) },
            )
            // The Row is built on the key-handling modifier, so keys work anywhere in the content.
            Row(keys.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (playlistState.playlist.isEmpty()) {
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("播放列表还是空的：选一个音乐文件夹，后台会扫描其中的歌曲。")
                                // The folder picker hands the folder to the scanner and reports
                                // through scanMessage.
                                Button(onClick = { onFolderPicked(scanner, scanMessage) }) { Text("选择音乐文件夹") }
                                if (scanMessage.value.isNotBlank()) Text(scanMessage.value, color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                    // Progress is passed only while lyrics are loading; recognizer progress 0.37
                    // becomes 37.
                    StageLyricsPanel(
                        lyricResult.value, wordLines.value, position, pitchTrack.value, lyricsVisible, lyricsLoading.value,
                        if (lyricsLoading.value) LyricRecognitionProgress.Running((recognizerProgress * 100).toInt()) else null,
                    ) { reSearchLyrics(lyricsHandler, filePath, lyricsLoading, reTranscribe) }
                    // Status and message lines are shown only when not blank.
                    if (practiceMode.value) {
                        listOf(practiceStatus.value, practiceMessage.value).filter { it.isNotBlank() }.forEach {
                            Text(it, color = MaterialTheme.colorScheme.primary)
                        }
                        PracticePanel(
                            controller, sentences.value, bestScores.value, exportStep.value,
                            onEditSentence = { editIndex.value = it },
                            onMixFullSong = { onMixFullSong(filePath, controller, practiceMessage, pendingFullSongMix) },
                            onExportBest = {
                                onExportBest(filePath, controller, scope, exportStep, practiceMessage, exporter, sentences, scoreStore, snackbar)
                            },
                        )
                    }
                    // Prev/next open the neighbouring index and then call play; accompaniment
                    // counts as ready after local separation, a READY backfill task, or an
                    // unlocked license; local separation progress takes precedence over backfill
                    // progress, e.g. entry progress 0.5 shows as 50.
                    StagePlaybackControls(
                        playbackState = playbackState.value,
                        positionMs = position,
                        durationMs = duration,
                        onSeek = engine::seekTo,
                        onTogglePlay = { if (playbackState.value == PlaybackState.PLAYING) engine.pause() else play() },
                        onStop = engine::stop,
                        onPrev = { playListItem(playlistState.playlist, onFileChosen, playlistState, playlistState.currentIndex - 1); play() },
                        onNext = { playListItem(playlistState.playlist, onFileChosen, playlistState, playlistState.currentIndex + 1); play() },
                        accompReady = hasSeparated.value || entry?.state == TaskState.READY || DesktopLicenseManager.isUnlocked(),
                        onStartSinging = startSinging,
                        separation = when {
                            isBusy.value -> SeparationProgress.Running((separatorProgress * 100).toInt())
                            entry?.state == TaskState.RUNNING -> SeparationProgress.Running((entry.progress * 100).toInt())
                            else -> SeparationProgress.Idle
                        },
                        practiceMode = practiceMode,
                        onExportStems = exportHandler,
                        exporting = exporting.value,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val hasSong = filePath.value.isNotBlank()
                        OutlinedButton(onClick = { showTagDialog.value = true }, enabled = hasSong) { Text("编辑标签") }
                        // Removal targets the current playlist index and is disabled while
                        // selectedIndex is negative.
                        OutlinedButton(onClick = { onIndexPicked(removeIndex, removeDialog, playlistState.currentIndex) }, enabled = selectedIndex.value >= 0) {
                            Text("删除歌曲")
                        }
                        OutlinedButton(onClick = { focusMode.value = true }, enabled = hasSong) { Text("专注模式") }
                    }
                    // Narrow layouts put the mixer inside the scrolling column; wide layouts put
                    // it in a 360 dp side column, so only one copy is composed.
                    if (!isWideLayout) with(MixerSlidersContent(engine, selectedIndex, isDualTrack, pitch, tempo, volume, vocalGain, accompGain)) { MixerSliders() }
                }
                if (isWideLayout) {
                    Column(Modifier.width(360.dp)) {
                        with(MixerSlidersContent(engine, selectedIndex, isDualTrack, pitch, tempo, volume, vocalGain, accompGain)) { MixerSliders() }
                    }
                }
            }
        }
    }

    PointsCenterHost(pointsDialog, points)
    // Scan enqueues the chosen folder and, like skip, stores the flag so the prompt does not
    // return.
    if (firstScan.value) {
        FirstScanDialog(
            folder = scanFolder.value,
            onBrowse = { MediaFiles.pickMusicFolder()?.let { scanFolder.value = it.absolutePath } },
            onSkip = {
                DesktopPreferences.setPreference("stageScanPrompted", "true")
                firstScan.value = false
            },
            onScan = {
                scanner.enqueue(File(scanFolder.value), true)
                DesktopPreferences.setPreference("stageScanPrompted", "true")
                firstScan.value = false
            },
        )
    }
    // One dialog serves both the quota block and the license request; dismissing clears both
    // flags.
    UpgradeDialog(
        isOpen = songLimitBlocked.value || licenseDialog.value,
        onDismiss = {
            songLimitBlocked.value = false
            licenseDialog.value = false
        },
        processedCount = separatedCount.value,
    )
    // With no tags read, the editor starts from an empty Id3Tags; a successful save updates
    // id3Tags, which refreshes the title.
    if (showTagDialog.value) {
        TagEditDialog(
            tags = id3Tags.value ?: Id3Tags(),
            onSave = { saveTagsFor(scope, filePath, showTagDialog, id3Tags, error, it) },
            onDismiss = { showTagDialog.value = false },
        )
    }
    if (removeDialog.value) {
        // An index out of range yields an empty path; the confirm button deletes the file and its
        // related data, while the dismiss button only removes the list entry.
        val path = playlistState.playlist.getOrNull(removeIndex.value)?.absolutePath.orEmpty()
        AlertDialog(
            onDismissRequest = { removeDialog.value = false },
            title = { Text("删除歌曲") },
            text = { Text("「${File(path).name}」只从播放列表移除，还是连同文件、伴唱、练习成绩与歌词缓存一起删除？") },
            confirmButton = {
                TextButton(onClick = {
                    removeDialog.value = false
                    onSongRemoved(engine, scope, playlistState, fileName, filePath, recordingPlayer, controller, practiceMode, sentences, cleanup, error, path)
                }) { Text("删除文件", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { onRemoveSelected(playlistState, removeDialog, removeIndex) }) { Text("从列表移除") } },
        )
    }
    // Applying replaces sentence i with the edited parts, e.g. [a,b,c] with i=1 and parts [b1,b2]
    // gives [a,b1,b2,c]; editIndex is reset first so the dialog closes.
    sentences.value.getOrNull(editIndex.value)?.let { sentence ->
        SentenceEditDialog(
            sentence, wordLines.value.orEmpty().flatMap { it.words },
            onApply = { parts ->
                val i = editIndex.value
                editIndex.value = -1
                applySentenceEdit(controller, filePath, overrideStore, sentences, wordLines, sentences.value.take(i) + parts + sentences.value.drop(i + 1))
            },
            onDismiss = { editIndex.value = -1 },
        )
    }
    val songName = controller.currentSongName
    val referencePcm = controller.currentReferencePcm44k
    // The mix dialog needs the pending flag plus a song and reference audio loaded in the
    // controller; when either is missing nothing is shown.
    if (pendingFullSongMix.value && songName != null && referencePcm != null) {
        val playingPath by renderPlayer.playingPathFlow.collectAsState()
        DisposableEffect(Unit) { DisposeCleanup(renderPlayer) }
        PracticeComposeDialog(
            songName, sentences.value, engine.duration.value, sanitizePracticeFileName(songName), referencePcm,
            scoreStore, renderer, playingPath, renderPlayer::toggle,
        ) { pendingFullSongMix.value = false }
    }
    paywall.value?.let { text ->
        AlertDialog(
            onDismissRequest = { paywall.value = null },
            title = { Text("AI 纯净伴奏") },
            text = { Text(text) },
            confirmButton = { TextButton(onClick = { paywall.value = null }) { Text("知道了") } },
        )
    }
    // All handlers report through this one text, and a blank value hides the dialog.
    if (error.value.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { error.value = "" },
            title = { Text("提示") },
            text = { Text(error.value) },
            confirmButton = { TextButton(onClick = { error.value = "" }) { Text("知道了") } },
        )
    }
}
