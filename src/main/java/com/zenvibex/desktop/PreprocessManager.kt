/*
 * Runs background preprocessing for songs: vocal separation, then pitch-track extraction and lyric
 * recognition, plus a separate auto-tag analysis. Paths come in through enqueue, enqueueTag and
 * syncWith. Each path first gets an entry in a copy-on-write map exposed as a StateFlow. After its
 * duration is probed, the path is sent to one of several unbounded channels, which the worker
 * coroutines launched by start drain after waiting for heap headroom. Every state change goes
 * through updateEntry or updateEntryAndPersist under one lock, and the persisting variant rewrites
 * a tab-separated index that loadIndex and reconcileWithDisk read back when start runs.
 */
package com.zenvibex.desktop

import androidx.compose.runtime.snapshotFlow
import com.zenvibex.audio.lyric.QrcWriter
import com.zenvibex.audio.lyric.WordTiming
import com.zenvibex.audio.platform.LyricRecognizer
import com.zenvibex.audio.platform.OnnxVocalSeparator
import com.zenvibex.audio.platform.PitchTrackExtractor
import com.zenvibex.audio.platform.SenseVoiceRecognizer
import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.VocalSeparator
import com.zenvibex.core.data.repository.probeAudioDurationMs
import com.zenvibex.desktop.screens.PlaylistWindowState
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 预处理管线总调度。
 *
 * 伴奏预生成是增量、后台的：导入后即自动排队，入队的歌在播放列表显示「处理中」，
 * 待产物齐备标「可播放」。单曲预处理失败不阻塞队列。
 *
 * 分离/识词/自动标注全部跑在独立工作协程上。
 */
class PreprocessManager(
    private val scope: CoroutineScope,
    private val separatorFactory: () -> VocalSeparator = ::createSeparator,
    private val recognizerFactory: () -> LyricRecognizer = ::createRecognizer,
    private val zenviBexDir: File = File(System.getProperty("user.home") ?: ".", ".zenvibex"),
    private val preprocessRunnerFor: suspend (String) -> Unit = { _ -> },
    /** Worker pool size for parallel separation. 0 = auto-detect from memory. */
    private val sepWorkerCount: Int = 0,
) {
    // Thresholds and sizing constants shared by routing, progress scaling and the memory estimates
    // below.
    companion object {
        const val DEFAULT_WORKERS = 8

        /**
         * Default factories; each separation worker calls both once and keeps its own instances
         * for its whole lifetime.
         */
        private fun createSeparator(): VocalSeparator = VocalSeparator.create()
        private fun createRecognizer(): LyricRecognizer = SenseVoiceRecognizer()

        /** Below this vocal ratio a song is treated as instrumental. */
        const val VOCAL_RATIO_THRESHOLD = 0.10f
        /** Progress shown once separation is done and lyric recognition begins. */
        const val LYRIC_PROGRESS_START = 0.7f

        /** Songs longer than 8 min go to the long-song queues. */
        const val LONG_SONG_MS = 8L * 60L * 1000L

        /** Upper bound on the number of tag workers. */
        const val MAX_WORKERS = 4

        /** Conversion factor from bytes to megabytes. */
        const val BYTES_PER_MB = 1024L * 1024L

        /** Memory headroom reserved for the song above its own requirement (MB). */
        const val MEMORY_RESERVE_MB = 300L
    }

    // Chooses only between the high and low channels; songs longer than LONG_SONG_MS go to the
    // long queue whatever the priority.
    enum class Priority { HIGH, LOW }

    // Never mutated in place: every update builds a new map and assigns it, so collectors of
    // entries always see a complete snapshot.
    private val mutableEntries = MutableStateFlow<Map<String, PreprocessEntry>>(emptyMap())
    /** 预处理状态，按歌曲路径索引。 */
    val entries: StateFlow<Map<String, PreprocessEntry>> = mutableEntries.asStateFlow()

    /** High-priority queue for songs up to [LONG_SONG_MS]. */
    private val highPriorityQueue = Channel<String>(Channel.UNLIMITED)
    /** Low-priority queue for songs up to [LONG_SONG_MS]; also refilled from the index on [start]. */
    private val lowPriorityQueue = Channel<String>(Channel.UNLIMITED)
    /** Long songs (>8 min); workers only take these when the other queues are empty. */
    private val longSongQueue = Channel<String>(Channel.UNLIMITED)
    /** Separation workers; started by [start]. */
    private var separationJobs: List<Job> = emptyList()
    /** Serialises model loading and [withModelLock] callers. */
    private val mutex = Mutex()

    /** Auto-tag queue for songs up to [LONG_SONG_MS]. */
    private val tagQueue = Channel<String>(Channel.UNLIMITED)
    /** Auto-tag queue for long songs. */
    private val longTagQueue = Channel<String>(Channel.UNLIMITED)
    /** Auto-tag workers; started by [start]. */
    private var tagJobs: List<Job> = emptyList()

    /** Guards read-modify-write of [mutableEntries]. */
    private val lock = Any()

    /** Runs [block] while holding the same lock that serialises model loading. */
    suspend fun <T> withModelLock(block: suspend () -> T): T = mutex.withLock { block() }

    /**
     * Loads the index, reconciles it with disk and starts the tag and separation workers.
     * Does nothing once separation workers are running.
     */
    fun start() {
        // A second call returns here, so the index is loaded and workers are launched at most once
        // while separation workers exist.
        if (separationJobs.isNotEmpty()) return
        loadIndex()
        reconcileWithDisk()
        // Tag and separation worker counts are tiered on this maximum heap size in MB.
        val maxHeapMb = Runtime.getRuntime().maxMemory() / BYTES_PER_MB
        if (tagJobs.isEmpty()) {
            // 85% of cores, floored, clamped to 1..MAX_WORKERS; e.g. 8 cores gives 6.8, then 6,
            // then 4, and 2 cores gives 1.7, then 1.
            val cpuWorkers = (Runtime.getRuntime().availableProcessors() * 0.85).toInt().coerceIn(1, MAX_WORKERS)
            // A heap under 1536 MB allows one tag worker and one under 3072 MB at most two; e.g. a
            // 2048 MB heap on 8 cores gives min(4, 2) = 2.
            val tagWorkerCount = when {
                maxHeapMb < 1536L -> 1
                maxHeapMb < 3072L -> cpuWorkers.coerceAtMost(2)
                else -> cpuWorkers
            }
            tagJobs = List(tagWorkerCount) {
                scope.launch(Dispatchers.Default) {
                    while (true) {
                        // tryReceive gives tagQueue precedence; the select over both queues is
                        // reached only when tagQueue is empty, and then takes whichever delivers
                        // first.
                        val path = tagQueue.tryReceive().getOrNull() ?: select<String> {
                            tagQueue.onReceive { it }
                            longTagQueue.onReceive { it }
                        }
                        // Suspends until the estimated heap for this song plus the reserve is
                        // free; this probes the duration again.
                        waitForMemory(tagMemoryFor(path))
                        try {
                            analyzeAndTag(path)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            println(
                                "PreprocessManager tag worker caught fatal error (suspected OOM): " +
                                    "${e.javaClass.simpleName}: ${e.message}"
                            )
                            updateEntryAndPersist(path) { markTagsFailed(it) }
                        }
                    }
                }
            }
        }
        if (separationJobs.isEmpty()) {
            // An explicit sepWorkerCount above zero wins; otherwise a heap under 2048 MB allows
            // one worker, and 6 or more cores allow two.
            val workerCount = when {
                sepWorkerCount > 0 -> sepWorkerCount
                maxHeapMb < 2048L -> 1
                Runtime.getRuntime().availableProcessors() >= 6 -> 2
                else -> 1
            }
            // The hint is set before any worker calls separatorFactory.
            OnnxVocalSeparator.setParallelInstancesHint(workerCount)
            // Restored PENDING entries are re-sent without a new duration probe: those flagged
            // isMedley go to the long queue and the rest to the low queue, so new HIGH imports
            // come first.
            mutableEntries.value.values.filter { it.state == TaskState.PENDING }.forEach { entry ->
                if (entry.isMedley) {
                    longSongQueue.trySend(entry.songPath)
                } else {
                    lowPriorityQueue.trySend(entry.songPath)
                }
            }
            separationJobs = List(workerCount) {
                scope.launch(Dispatchers.IO) {
                    // Separator and recognizer are per worker; only their prepare calls are
                    // serialised through mutex.
                    val separator = separatorFactory()
                    val recognizer = recognizerFactory()
                    while (true) {
                        // High is tried first, then low. Only when both are empty does the select
                        // wait on all three, which is the only way a long song is taken.
                        val path = highPriorityQueue.tryReceive().getOrNull()
                            ?: lowPriorityQueue.tryReceive().getOrNull()
                            ?: select<String> {
                                highPriorityQueue.onReceive { it }
                                lowPriorityQueue.onReceive { it }
                                longSongQueue.onReceive { it }
                            }
                        // Memory estimate scales with duration: 1.5 MB per second, clamped to
                        // 400–4096 MB.
                        waitForMemory(separationMemoryFor(path))
                        try {
                            processSeparation(path, separator, recognizer)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            println(
                                "PreprocessManager separation worker caught fatal error (suspected OOM): " +
                                    "${e.javaClass.simpleName}: ${e.message}"
                            )
                            // Any non-cancellation Throwable marks the entry FAILED with the
                            // memory error text and the worker continues.
                            updateEntryAndPersist(path) { markOutOfMemory(e, it) }
                        }
                    }
                }
            }
        }
        // Entries whose tags are DONE or FAILED are left alone; NONE, PENDING and RUNNING are all
        // requeued from the map snapshot taken here.
        scope.launch(Dispatchers.IO) {
            mutableEntries.value.values
                .filter {
                    it.tagsState == TaskStatus.NONE ||
                        it.tagsState == TaskStatus.PENDING ||
                        it.tagsState == TaskStatus.RUNNING
                }
                .forEach { entry ->
                    // Restored PENDING/RUNNING tags are not in any queue yet; reset so ensureTagged requeues them.
                    updateEntry(entry.songPath) { it.copy(tagsState = TaskStatus.NONE) }
                    // Since the state was just reset to NONE, ensureTagged passes its guard, marks
                    // the entry PENDING and routes it by duration.
                    ensureTagged(entry.songPath)
                }
        }
    }

    /** 是否已可播放：有索引条目时看其状态，否则看磁盘上是否已有分离结果。 */
    fun isReady(path: String): Boolean =
        mutableEntries.value[path]?.let { it.state == TaskState.READY }
            ?: (SeparationFileResult.findExisting(path) != null)

    /**
     * 导入时即丢进增量队列。优先级阶梯：
     *  - **LONG**（> 8 min）：丢到 [longSongQueue] 低优队列，worker 在其它队列为空时才处理；
     *  - **HIGH**（默认）：丢到 [highPriorityQueue]；
     *  - **LOW**：丢到 [lowPriorityQueue]。
     */
    fun enqueue(path: String, priority: Priority = Priority.HIGH) {
        // Blank paths create no entry and queue nothing.
        if (path.isBlank()) return
        // Auto-tagging is queued independently of separation.
        ensureTagged(path)
        // Tagging has already been queued above, so an unprocessable title still gets tagged but
        // is never separated.
        if (AutoTagRules.isUnprocessable(path)) {
            updateEntryAndPersist(path) { markSkipped(it) }
            return
        }
        // A separation result already on disk wins over any stored state; markReady then derives
        // the lyric and pitch flags from the files present.
        val separation = SeparationFileResult.findExisting(path)
        if (separation != null) {
            // 已有分离结果：直接标记 READY
            updateEntryAndPersist(path) { markReady(path, it) }
            return
        }
        // 幂等：已 PENDING/RUNNING 的 entry 不重复入队，避免一首歌被分离两次。
        val existing = mutableEntries.value[path]?.state
        // Only PENDING and RUNNING block requeueing; UNPROCESSED, FAILED, SKIPPED_INSTRUMENTAL and
        // READY without files on disk go through again.
        if (existing == TaskState.PENDING || existing == TaskState.RUNNING) return
        // PENDING is persisted before routing, so if the app stops before the channel send, start
        // re-sends the path from the index.
        updateEntryAndPersist(path) { markPending(it) }
        // Probing the duration is I/O, so keep it off the caller's thread.
        // Routing depends on duration, so the channel choice must happen after probing.
        scope.launch(Dispatchers.IO) {
            // A failed probe yields null and the song is treated as short, routed by the caller's
            // priority.
            val durationMs = runCatching { probeAudioDurationMs(path) }.getOrNull()
            if (durationMs != null && durationMs > LONG_SONG_MS) {
                // The medley flag is only set in memory here; it reaches the index with the next
                // persisting write.
                updateEntry(path) { markMedley(it) }
                longSongQueue.trySend(path)
            } else {
                val channel = when (priority) {
                    Priority.HIGH -> highPriorityQueue
                    Priority.LOW -> lowPriorityQueue
                }
                channel.trySend(path)
            }
        }
    }

    /** 是否已有预处理条目（任何状态）。 */
    fun isTracked(path: String): Boolean = path in mutableEntries.value

    /**
     * 把 [entries] 镜像到播放列表窗口（[PlaylistWindowState.preprocessEntries]、[PlaylistWindowState.readyPaths]），
     * 并让列表里尚无条目的歌以低优先级入队。
     */
    fun syncWith(playlistState: PlaylistWindowState, scope: CoroutineScope) {
        // Mirrors the map: retainAll drops songs no longer tracked, then putAll adds or overwrites
        // the rest.
        scope.launch {
            entries.collect { map ->
                playlistState.preprocessEntries.keys.retainAll(map.keys)
                playlistState.preprocessEntries.putAll(map)
                val ready = map.values.filter { it.state == TaskState.READY }.map { it.songPath }
                // readyPaths is rebuilt only when the ordered list differs, so unchanged emissions
                // cause no list churn.
                if (playlistState.readyPaths.toList() != ready) {
                    playlistState.readyPaths.clear()
                    playlistState.readyPaths.addAll(ready)
                }
            }
        }
        scope.launch {
            // snapshotFlow re-emits whenever the playlist contents change; only paths without an
            // entry are enqueued, at LOW priority.
            snapshotFlow { playlistState.playlist.map { it.absolutePath } }.collect { paths ->
                paths.filterNot { isTracked(it) }.forEach { enqueue(it, Priority.LOW) }
            }
        }
    }

    /** Queues [path] for auto-tagging only. */
    fun enqueueTag(path: String) {
        // Blank paths are ignored, as in enqueue.
        if (path.isBlank()) return
        ensureTagged(path)
    }

    /** 自动标签分析。状态流转至 DONE/FAILED，UI 可见终态。 */
    private suspend fun analyzeAndTag(path: String) {
        // RUNNING is kept in memory only; persistIndex would write it as PENDING anyway.
        updateEntry(path) { markTagsRunning(it) }
        try {
            // With the default runner, which does nothing, tags go straight to DONE.
            preprocessRunnerFor(path)
            updateEntryAndPersist(path) { markTagsDone(it) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            println("PreprocessManager 自动标签分析失败: ${e.message}")
            updateEntryAndPersist(path) { markTagsFailed(it) }
        }
    }

    // Removes the generated .qrc, the pitch cache and the separation results, and returns the
    // count reported by cleanUp. The UNPROCESSED state it sets is what processSeparation checks
    // before and after its work.
    fun cancel(path: String): Int {
        // 产物三件套（分离结果 + 歌词 + 音高）一并清。
        lyricFile(path).delete()
        pitchFile(path).delete()
        val deleted = SeparationFileResult.cleanUp(path)
        updateEntryAndPersist(path) { old -> markUnprocessed(old) }
        return deleted
    }

    // cancel leaves the entry UNPROCESSED, so enqueue passes its PENDING/RUNNING guard and
    // requeues at HIGH.
    fun retry(path: String) {
        cancel(path)
        enqueue(path, Priority.HIGH)
    }

    /**
     * Separates [path], then extracts the pitch track and recognises lyrics.
     * Pitch and lyric failures only leave the matching flag unset; a failed separation marks the entry FAILED.
     */
    private suspend fun processSeparation(path: String, separator: VocalSeparator, recognizer: LyricRecognizer) {
        // 排队期间已在任务中心取消（条目不再是 PENDING）的歌不再处理。
        if (mutableEntries.value[path]?.state != TaskState.PENDING) return
        // markRunning builds a fresh entry, so earlier error and readiness flags are dropped; only
        // tagsState and isMedley survive.
        updateEntry(path) { markRunning(path, it) }
        try {
            // Separator progress 0..1 is scaled into 0..0.7; e.g. p = 0.5 shows 0.35.
            val progressJob = scope.launch {
                separator.progress.collect { p ->
                    updateEntry(path) { it.copy(progress = p * LYRIC_PROGRESS_START) }
                }
            }
            try {
                val modelsDir = File(zenviBexDir, "models").absolutePath
                // Model loading is serialised across all workers by mutex; separate runs outside
                // the lock, so separations can overlap.
                mutex.withLock { separator.prepare(modelsDir) }
                val result = separator.separate(path)
                // Stopping the collector before markRecognizing keeps a late separator value from
                // overwriting the 0.7 set there.
                progressJob.cancel()
                // E.g. a vocal ratio of 0.05 is under 0.10: the title is recorded as instrumental,
                // so later enqueue calls skip it, and no pitch or lyrics are produced.
                if (result.vocalRatio < VOCAL_RATIO_THRESHOLD) {
                    println("PreprocessManager 判定纯音乐/无人声，跳过歌词/音高处理: $path")
                    AutoTagRules.markInstrumental(path)
                    updateEntryAndPersist(path) { markSkipped(it) }
                    return
                }
                updateEntry(path) { markRecognizing(it) }
            } catch (e: Exception) {
                progressJob.cancel()
                throw e
            }
            var pitchReady = false
            try {
                // Uses the first element of the existing separation result, or the original file
                // if none is found.
                val vocalPath = SeparationFileResult.findExisting(path)?.first ?: path
                PitchTrackExtractor.ensure(vocalPath, File(path).nameWithoutExtension, pitchDir())
                // A pitch failure only leaves pitchReady false; the song still becomes READY.
                pitchReady = true
            } catch (e: Exception) {
                println("PreprocessManager 音高轨迹提取失败（不阻塞就绪）: ${e.message}")
            }
            var lyricsReady = false
            try {
                // A non-empty .qrc or a sibling .lrc skips recognition entirely.
                if (hasLyrics(path)) {
                    lyricsReady = true
                } else {
                    val modelsDir = File(zenviBexDir, "models").absolutePath
                    val vocalPath = SeparationFileResult.findExisting(path)?.first ?: path
                    val title = SongTitle.of(path)
                    // The block runs unless shouldSkip finds lyrics already present; its Boolean
                    // result says whether a .qrc was written.
                    val outcome = Deduplicator.runDeduplicated(path, shouldSkip = { hasLyrics(path) }) {
                        mutex.withLock { recognizer.prepare(modelsDir) }
                        var words = recognizeWithProgress(recognizer, vocalPath, path)
                        // 词数过少时换另一种语言的模型重试，取词数多的结果（持平保留第一次）。
                        if (words.size < 8) {
                            // The fallback language is the opposite of the detected one: "zh"
                            // retries with "en", anything else with "zh". E.g. 5 words then 12
                            // keeps 12, while 5 and 5 keeps the first.
                            val next = if (LanguageDetector.detectLanguage(path) == "zh") "en" else "zh"
                            mutex.withLock { recognizer.prepare(modelsDir, next) }
                            val retried = recognizeWithProgress(recognizer, vocalPath, path)
                            if (retried.size > words.size) words = retried
                        }
                        // No words means no file is written and lyricsReady stays false.
                        if (words.isEmpty()) {
                            false
                        } else {
                            lyricsDir().mkdirs()
                            // The .qrc is named by the file stem, with the same stem as its title.
                            lyricFile(path).writeText(QrcWriter.write(title, words))
                            true
                        }
                    }
                    lyricsReady = when (outcome) {
                        is Deduplicator.Outcome.Executed -> outcome.value
                        Deduplicator.Outcome.Cancelled -> true
                    }
                }
            } catch (e: Exception) {
                // Recognition failures leave lyricsReady false without failing the song.
                println("PreprocessManager 歌词识别失败（不阻塞就绪）: ${e.message}")
            }
            // 处理中被取消：丢掉这次的产物，保持未处理。
            if (mutableEntries.value[path]?.state == TaskState.UNPROCESSED) {
                // A cancel issued during processing set UNPROCESSED, so this run's outputs are
                // deleted and the entry stays unprocessed.
                cancel(path)
                return
            }
            // markDone keeps the entry's other fields and sets READY with the two flags computed
            // above.
            updateEntryAndPersist(path) { markDone(lyricsReady, pitchReady, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A separation failure marks FAILED with the exception message or its class name.
            updateEntryAndPersist(path) { markFailed(e, it) }
        }
    }

    // Keyed only by file stem, so songs with the same name in different folders share one .qrc and
    // one pitch cache.
    private fun lyricFile(path: String): File =
        File(lyricsDir(), "${File(path).nameWithoutExtension}.qrc")

    private fun pitchFile(path: String): File =
        PitchTrackExtractor.cacheFileFor(File(path).nameWithoutExtension, pitchDir())

    private fun lyricsDir(): File = File(zenviBexDir, "lyrics")
    private fun pitchDir(): File = File(zenviBexDir, "pitch")
    // The index lives at <zenviBexDir>/preprocess/index.txt.
    private fun indexFile(): File = File(File(zenviBexDir, "preprocess"), "index.txt")

    /**
     * 已能播放即可——逐字（.qrc）优先，但同目录下同名的 .lrc 同样算作可用歌词。
     */
    private fun hasLyrics(path: String): Boolean {
        val qrc = lyricFile(path)
        // The .qrc must be a non-empty file, while the .lrc beside the song only has to exist.
        if (qrc.isFile && qrc.length() > 0) return true
        val src = File(path)
        return File(src.parentFile, "${src.nameWithoutExtension}.lrc").isFile
    }

    /** Recognises [audioPath] while reporting progress on the entry for [songPath]. */
    private suspend fun recognizeWithProgress(
        recognizer: LyricRecognizer,
        audioPath: String,
        songPath: String,
    ): List<WordTiming> {
        // Recognizer progress maps into 0.7..1.0; e.g. p = 0.5 shows 0.85. A language retry starts
        // again from 0.7.
        val progressJob = scope.launch {
            recognizer.progress.collect { p ->
                updateEntry(songPath) { it.copy(progress = LYRIC_PROGRESS_START + p * (1f - LYRIC_PROGRESS_START)) }
            }
        }
        try {
            return recognizer.recognize(audioPath)
        } finally {
            // The collector is cancelled even when recognize throws.
            progressJob.cancel()
        }
    }

    // Falls back to 240000 ms when probing fails, so memory estimates still get a value.
    private fun durationMs(path: String): Long =
        runCatching { probeAudioDurationMs(path) }.getOrNull() ?: (4 * 60 * 1000L) // fallback 4min

    /** Heap (MB) a separation of [path] is expected to need: 1.5 MB per second, 400–4096 MB. */
    private fun separationMemoryFor(path: String): Long {
        val durationMs = durationMs(path)
        // Integer seconds × 3 / 2; e.g. 4 min gives 360, raised to 400, and 10 min gives 900 MB.
        return (durationMs / 1000L * 3 / 2).coerceIn(400L, 4096L)
    }

    /** Heap (MB) tag analysis of [path] is expected to need — min 120 MB, max 800 MB. */
    private fun tagMemoryFor(path: String): Long {
        val durationMs = durationMs(path)
        // Seconds / 5; e.g. 4 min gives 48, raised to 120, and 10 min gives 120 MB.
        return (durationMs / 1000L / 5).coerceIn(120L, 800L)
    }

    /**
     * Suspends until the free heap (maxMemory - usedMemory) reaches requiredMb + MEMORY_RESERVE_MB.
     * Returns at once if the heap can never hold that much.
     */
    private suspend fun waitForMemory(requiredMb: Long) {
        val runtime = Runtime.getRuntime()
        val totalMb = runtime.maxMemory() / BYTES_PER_MB
        // E.g. a 1024 MB heap with 900 MB required needs 1200 MB, which can never fit, so the
        // method returns at once instead of waiting forever.
        if (totalMb <= requiredMb + MEMORY_RESERVE_MB) return
        while (true) {
            // Used is the committed heap minus its free part; headroom counts uncommitted heap as
            // available.
            val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MB
            val headroomMb = totalMb - usedMb
            if (headroomMb >= requiredMb + MEMORY_RESERVE_MB) return
            // Polls every five seconds; the loop requests no garbage collection.
            delay(5_000)
        }
    }

    /**
     * Queues [path] for auto-tagging unless it is already pending, running or done.
     * Long songs go to [longTagQueue].
     */
    private fun ensureTagged(path: String) {
        val current = mutableEntries.value[path]?.tagsState
        // NONE, FAILED and missing entries are queued again; the other three states return.
        if (current == TaskStatus.PENDING || current == TaskStatus.RUNNING || current == TaskStatus.DONE) return
        // PENDING is set in memory before routing so that repeated calls return at the guard
        // above.
        updateEntry(path) { markTagsPending(it) }
        // Duration probing is I/O, so route off the caller's thread.
        scope.launch(Dispatchers.IO) {
            // An unknown duration routes to the regular tag queue.
            val durationMs = runCatching { probeAudioDurationMs(path) }.getOrNull()
            if (durationMs != null && durationMs > LONG_SONG_MS) {
                longTagQueue.trySend(path)
            } else {
                tagQueue.trySend(path)
            }
        }
    }

    /**
     * Replace the current entry with an updated one, without writing the index.
     */
    private fun updateEntry(path: String, transform: (PreprocessEntry) -> PreprocessEntry) {
        // The transform runs inside the lock on a copy of the map; a missing entry starts as
        // UNPROCESSED.
        synchronized(lock) {
            val map = mutableEntries.value.toMutableMap()
            val old = map[path] ?: PreprocessEntry(songPath = path, state = TaskState.UNPROCESSED)
            map[path] = transform(old)
            mutableEntries.value = map
        }
    }

    /**
     * Like [updateEntry], then writes the resulting map to the index.
     */
    private fun updateEntryAndPersist(path: String, transform: (PreprocessEntry) -> PreprocessEntry) {
        // Same update as updateEntry; the file is then written outside the lock from the map built
        // here.
        val snapshot = synchronized(lock) {
            val map = mutableEntries.value.toMutableMap()
            val old = map[path] ?: PreprocessEntry(songPath = path, state = TaskState.UNPROCESSED)
            map[path] = transform(old)
            mutableEntries.value = map
            map
        }
        persistIndex(snapshot)
    }

    /**
     * Write index as tab-separated text via a temp file and a move.
     * Format: songPath TAB state TAB lyricsReady TAB pitchReady TAB tagsStateName TAB isMedley TAB error
     */
    private fun persistIndex(map: Map<String, PreprocessEntry> = mutableEntries.value) {
        // Write errors are printed and swallowed; the in-memory state stays updated.
        try {
            val out = indexFile()
            out.parentFile?.mkdirs()
            val lines = map.values.map { e ->
                val state = if (e.state == TaskState.RUNNING) TaskState.PENDING else e.state
                val tags = if (e.tagsState == TaskStatus.RUNNING) TaskStatus.PENDING else e.tagsState
                e.copy(state = state, tagsState = tags)
            }.joinToString("\n") { indexLine(it) }
            // The temporary file sits in the same directory, so the move stays on one filesystem;
            // nanoTime keeps names distinct.
            val tmp = File(out.parentFile, "${out.name}.${System.nanoTime()}.tmp")
            tmp.writeText(lines)
            try {
                // Falls back to a plain replacing move where atomic moves are unsupported.
                Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            println("PreprocessManager 索引写盘失败: ${e.message}")
        }
    }

    // Tabs and line breaks in the error become spaces so each entry stays one seven-column row; a
    // null error becomes an empty column, which loading reads back as null.
    private fun indexLine(e: PreprocessEntry) = listOf(
        e.songPath, e.state.name, e.lyricsReady.toString(), e.pitchReady.toString(),
        e.tagsState.name, e.isMedley.toString(),
        (e.error ?: "").replace('\t', ' ').replace('\n', ' ').replace('\r', ' '),
    ).joinToString("\t")

    /**
     * Reads the index into [mutableEntries]; rows with fewer than 3 columns or an unknown state are skipped.
     */
    private fun loadIndex() {
        try {
            val index = indexFile()
            if (!index.exists()) return
            // IOException clears the map below; malformed values inside a row fall back to
            // defaults or drop the row.
            val rows = index.readLines().mapNotNull { line ->
                val parts = line.split('\t')
                // Rows need path, state and lyricsReady at least.
                if (parts.size < 3) return@mapNotNull null
                val state = runCatching { TaskState.valueOf(parts[1]) }.getOrNull()
                    ?: return@mapNotNull null
                // Older formats: 5 cols (…, pitchReady, error) and 6 cols (…, tagsState, error).
                // Current format has 7 (col[4] = tagsState, col[5] = isMedley, col[6] = error).
                val hasTags = parts.size >= 6
                // Seven columns carry isMedley at index 5 and the error at 6; six columns carry
                // tagsState at 4 and the error at 5.
                val hasMedley = parts.size >= 7
                val tagsState = if (hasTags) {
                    // An unknown tag state name becomes NONE.
                    runCatching { TaskStatus.valueOf(parts[4]) }.getOrDefault(TaskStatus.NONE)
                } else {
                    TaskStatus.NONE
                }
                // Progress is not stored; it is 1 for finished states and 0 otherwise.
                val progress = if (state == TaskState.READY || state == TaskState.SKIPPED_INSTRUMENTAL) 1f else 0f
                val isMedley = if (hasMedley) parts[5].toBooleanStrictOrNull() ?: false else false
                // E.g. a five-column row reads its error from the last column, and a seven-column
                // row from index 6.
                val error = when {
                    hasMedley -> parts.getOrNull(6)
                    hasTags -> parts.getOrNull(5)
                    parts.size >= 4 -> parts.lastOrNull()
                    else -> null
                }?.takeIf { it.isNotEmpty() }
                parts[0] to PreprocessEntry(
                    songPath = parts[0],
                    state = state,
                    progress = progress,
                    error = error,
                    lyricsReady = parts[2].toBooleanStrictOrNull() ?: false,
                    pitchReady = if (parts.size >= 5) parts[3].toBooleanStrictOrNull() ?: false else false,
                    tagsState = tagsState,
                    isMedley = isMedley,
                )
            }
            // Replaces the whole map, discarding any entries created before start.
            mutableEntries.value = rows.toMap()
        } catch (e: IOException) {
            // On a read failure everything starts untracked, and reconcileWithDisk has nothing to
            // align.
            println("PreprocessManager 索引加载失败（将按磁盘重建）: ${e.message}")
            mutableEntries.value = emptyMap()
        }
    }

    /**
     * Aligns loaded entries with the separation results on disk, then writes the index.
     * RUNNING → PENDING（重启后需重新处理）。
     */
    private fun reconcileWithDisk() {
        // Branch order matters. Instrumental entries are kept as they are. Any entry with
        // separation files becomes READY, e.g. a FAILED one. READY without files drops to
        // UNPROCESSED, which start does not requeue. RUNNING becomes PENDING.
        mutableEntries.value = mutableEntries.value.mapValues { (_, e) ->
            when {
                e.state == TaskState.SKIPPED_INSTRUMENTAL -> e
                e.state == TaskState.READY && SeparationFileResult.findExisting(e.songPath) != null -> e
                SeparationFileResult.findExisting(e.songPath) != null -> markReady(e.songPath, e)
                e.state == TaskState.READY -> e.copy(state = TaskState.UNPROCESSED, progress = 0f)
                e.state == TaskState.RUNNING -> e.copy(state = TaskState.PENDING, stage = null, progress = 0f)
                else -> e
            }
        }
        // Writes the reconciled map so the index matches disk.
        persistIndex()
    }

    // The finished-without-lyrics state; tagsState and isMedley are kept.
    private fun markSkipped(e: PreprocessEntry) = e.copy(
        state = TaskState.SKIPPED_INSTRUMENTAL,
        stage = null,
        progress = 1f,
        error = null,
        lyricsReady = false,
        pitchReady = false,
    )

    // Readiness flags come from whether the lyric and pitch files exist right now.
    private fun markReady(path: String, e: PreprocessEntry) = e.copy(
        state = TaskState.READY,
        stage = null,
        progress = 1f,
        error = null,
        lyricsReady = lyricFile(path).exists(),
        pitchReady = pitchFile(path).exists(),
    )

    // Clears progress, error and flags but keeps tagsState and isMedley.
    private fun markPending(e: PreprocessEntry) = e.copy(
        state = TaskState.PENDING,
        stage = null,
        progress = 0f,
        error = null,
        lyricsReady = false,
        pitchReady = false,
    )
    /** 长歌（> [LONG_SONG_MS]）标记，重启后据此回到长歌队列。 */
    private fun markMedley(e: PreprocessEntry) =
        e.copy(isMedley = true)

    // Builds a new entry instead of copying, so error and readiness flags reset.
    private fun markRunning(path: String, e: PreprocessEntry) = PreprocessEntry(
        songPath = path,
        state = TaskState.RUNNING,
        stage = "准备伴唱",
        progress = 0f,
        tagsState = e.tagsState,
        isMedley = e.isMedley,
    )

    // Starts the lyric phase at 0.7, where the separation progress scale ends.
    private fun markRecognizing(e: PreprocessEntry) =
        e.copy(stage = "识别歌词", progress = LYRIC_PROGRESS_START, lyricsReady = false)

    // The error is left as copied; markRunning has already cleared it.
    private fun markDone(lyricsReady: Boolean, pitchReady: Boolean, e: PreprocessEntry) = e.copy(
        state = TaskState.READY,
        stage = null,
        progress = 1f,
        lyricsReady = lyricsReady,
        pitchReady = pitchReady,
    )

    // Falls back to the class name when the exception has no message.
    private fun markFailed(error: Exception, e: PreprocessEntry) = e.copy(
        state = TaskState.FAILED,
        stage = null,
        progress = 0f,
        error = error.message ?: error.javaClass.simpleName,
    )

    // Uses only the class name of the Throwable in the stored error.
    private fun markOutOfMemory(error: Throwable, e: PreprocessEntry) = e.copy(
        state = TaskState.FAILED,
        stage = null,
        progress = 0f,
        error = "系统内存不足：" + error.javaClass.simpleName,
    )

    // Auto-tag state machine helpers
    private fun markTagsPending(e: PreprocessEntry) = e.copy(tagsState = TaskStatus.PENDING)
    // These change only tagsState and leave separation fields untouched.
    private fun markTagsRunning(e: PreprocessEntry) = e.copy(tagsState = TaskStatus.RUNNING)
    private fun markTagsDone(e: PreprocessEntry) = e.copy(tagsState = TaskStatus.DONE)
    private fun markTagsFailed(e: PreprocessEntry) = e.copy(tagsState = TaskStatus.FAILED)

    // Like markPending but UNPROCESSED, keeping tagsState and isMedley.
    private fun markUnprocessed(e: PreprocessEntry) = e.copy(
        state = TaskState.UNPROCESSED,
        stage = null,
        progress = 0f,
        error = null,
        lyricsReady = false,
        pitchReady = false,
    )

}

/** 同一类的旧名：播放列表、演唱台与专辑代码按此名使用预处理管线。 */
typealias BackfillState = PreprocessManager

/** 歌名：文件名去扩展名。 */
object SongTitle {
    /**
     * The same file stem names the .qrc and the pitch cache, so titles and outputs line up.
     */
    fun of(path: String): String = File(path).nameWithoutExtension
}

/** 纯音乐规则：曾判为纯音乐的歌（按歌名）不再分离。 */
object AutoTagRules {
    /**
     * Membership is by title only, so any song sharing a stem with one judged instrumental is
     * skipped.
     */
    fun isUnprocessable(path: String): Boolean = SongTitle.of(path) in InstrumentalSongs

    /**
     * Called when separation finds the vocal ratio below the threshold.
     */
    fun markInstrumental(path: String) = InstrumentalSongs.add(SongTitle.of(path))
}
