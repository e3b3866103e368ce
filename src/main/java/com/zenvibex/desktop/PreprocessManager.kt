package com.zenvibex.desktop

import androidx.compose.runtime.mutableStateListOf
import com.zenvibex.audio.lyric.LyricLine
import com.zenvibex.audio.lyric.QrcWriter
import com.zenvibex.audio.platform.LyricRecognitionProgress
import com.zenvibex.audio.platform.LyricRecognizer
import com.zenvibex.audio.platform.SeparationProgress
import com.zenvibex.audio.platform.VocalSeparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File

/**
 * 点歌后的预处理队列：分离人声 + 歌词识别。
 *
 * 后台排队串行执行。切到"仅原唱/仅伴奏"时若人声伴奏尚未就绪会自动入队。
 *
 * [entries] 各条带 0..1 进度 + 等待/处理状态，供 UI 展示，不排队时为空。
 */
internal class PreprocessManager(
    private val separator: VocalSeparator,
    private val lyricRecognizer: LyricRecognizer,
    private val vocalsDir: File,
    private val lyricsDir: File,
    private val scope: CoroutineScope,
    private val onVocalsUpdated: (String) -> Unit,
    private val isKaraokeBacking: () -> Boolean,
    private val pendingTrackId: () -> String?,
    private val clearPendingIfMatches: (String) -> Unit,
) {
    private val mutex = Mutex()
    private val separateJobs = mutableMapOf<String, Deferred<File?>>()
    private val lyricDetectJobs = mutableMapOf<String, Deferred<Boolean>>()
    private val entries = mutableStateListOf<PreprocessEntry>()

    /**
     * UNLIMITED capacity means trySend in enqueue never fails for lack of room, so enqueue does
     * not need to suspend.
     */
    private val pendingChannel = kotlinx.coroutines.channels.Channel<String>(
        kotlinx.coroutines.channels.Channel.UNLIMITED
    )

    fun start() {
        scope.launch {
            // A single consumer loop handles the queue, so songs are preprocessed one at a time,
            // in the order they were enqueued.
            for (songPath in pendingChannel) {
                LssNaming.parse(songPath)?.let { preprocess(songPath, it) }
                // The entry is removed even when the name no longer parses. Otherwise it would
                // stay in entries, and enqueue would refuse that song from then on.
                entries.removeAll { it.songPath == songPath }
            }
        }
    }

    /** 切到仅原唱/仅伴奏时对当前歌入队一次预处理（人声文件已存在则跳过）。 */
    fun enqueueIfNeeded(track: SongRegistry.TrackInfo) {
        if (!isKaraokeBacking() || vocalsFile(track.songPath).exists()) return
        enqueue(track.songPath)
    }

    /** 点歌预处理。只删旧 vocals，歌词文件保留——同一首歌照用老歌词，
     * 不重识别；要重算歌词手动删 QRC/ 下的文件即可。 */
    fun onTrack(track: SongRegistry.TrackInfo) {
        if (!isKaraokeBacking()) return
        // 删旧 vocals（待其重新分离）；与 pendingTrackId 相同的歌跳过。
        if (track.songPath != pendingTrackId()) vocalsFile(track.songPath).delete()
        enqueue(track.songPath)
    }

    /** 当前人声伴奏 vocals.wav 路径（不管是否存在）。 */
    fun vocalsFile(songPath: String): File = File(vocalsDir, songPath.replace('/', '-') + ".wav")

    /** 当前歌词 QRC 文件路径（不管是否存在）。 */
    private fun lyricFile(songPath: String): File = File(lyricsDir, songPath.replace('/', '-') + ".qrc")

    /**
     * 歌词识别的按需入口。
     * GPU 预热完成 + detectLanguage 锁拿到后识别；若歌词文件已被写入则直接返回。
     */
    fun awaitLyricRecognition(track: SongRegistry.TrackInfo, trackId: String): kotlinx.coroutines.Deferred<Boolean> =
        synchronized(lyricDetectJobs) {
            // Inside the lock, concurrent callers with the same trackId share one Deferred. The
            // finally block drops it, so a later call starts a new job and checks the file again.
            lyricDetectJobs.getOrPut(trackId) {
                scope.async {
                    try {
                        // 已被其他路径写好文件就直接返回，免等 GPU 锁。
                        val file = lyricFile(trackId)
                        if (file.exists() && file.length() > 0) return@async true
                        // 等 GPU 预热完成。
                        lyricRecognizer.awaitGpuWarmupDone()
                        // The file is checked again after warmup because another path may have
                        // written it during the wait.
                        if (file.exists() && file.length() > 0) return@async true
                        val passThrough: suspend (String) -> String = { it }
                        // 队列里有待处理的歌则取出一首，否则用当前歌。
                        val pollOrDefault: suspend (String) -> String = { pendingChannel.tryReceive().getOrNull() ?: it }
                        val raw = passThrough(track.songPath)
                        val text = pollOrDefault(track.songPath)
                        lyricDetectJob(lyricRecognizer, raw, trackId, text, track.songPath)()
                    } finally {
                        synchronized(lyricDetectJobs) { lyricDetectJobs.remove(trackId) }
                    }
                }
            }
        }

    private fun enqueue(songPath: String) {
        if (songPath.isBlank()) return
        // 已在队列（等待中）就不重复——entries 是唯一的"在队/处理中"事实源。
        if (entries.any { it.songPath == songPath }) return
        val info = LssNaming.parse(songPath) ?: return
        entries.add(PreprocessEntry(songPath = songPath, title = info.title, artist = info.artist, status = 0, progress = 0f))
        pendingChannel.trySend(songPath)
    }

    /**
     * 预处理一首歌：分离人声 + 歌词识别。最后无条件发一次 [onVocalsUpdated] 让上层重探一遍歌词。
     */
    private suspend fun preprocess(songPath: String, info: SongNamingInfo) {
        val tracks = listOf(SongRegistry.TrackInfo.original(songPath), SongRegistry.TrackInfo.instrumental(songPath))
        val sep = separate(tracks)
        // 关 KTV 时 sep 为 null：不产出人声伴奏，也就不识别歌词。
        if (sep != null) {
            updateEntry(songPath) { it.copy(status = 2, progress = 0.7f) }
            // If a job for this song is already in the map, it is awaited instead of starting a
            // second recognition.
            lyricDetectJobs.getOrPut(songPath) { scope.async { lyric(tracks, sep, info) } }.await()
        }
        entries.removeAll { it.songPath == songPath }
        // This is called even when separation was skipped, so callers always get one notification
        // per processed song.
        onVocalsUpdated(songPath)
    }

    /** 预处理进度表当前快照（每条带 0..1 进度 + 等待/处理状态）。 */
    fun progressEntries(): List<PreprocessEntry> = entries

    /** 分离人声伴奏产物 .wav。产物已存在时跳过。 */
    private suspend fun separate(tracks: List<SongRegistry.TrackInfo>): File? {
        if (!isKaraokeBacking()) return null
        val songPath = tracks[0].songPath
        val ready = File(vocalsDir, "$songPath.wav")
        // A non-empty existing stem returns vocalsDir itself, not the file. lyric then looks for
        // "$trackId.mp3" inside it.
        if (ready.exists() && ready.length() > 0) return vocalsDir
        // Concurrent calls for one song share a single Deferred, which is removed once awaited,
        // whether it succeeds or fails.
        val j = synchronized(separateJobs) { separateJobs[songPath] ?: scope.async { doSeparate(tracks) }.also { separateJobs[songPath] = it } }
        return try { j.await() } finally { synchronized(separateJobs) { separateJobs.remove(songPath) } }
    }

    private suspend fun doSeparate(tracks: List<SongRegistry.TrackInfo>): File? {
        val songPath = tracks[0].songPath
        try {
            // Only queued songs have an entry, so direct calls update no status.
            if (entries.any { it.songPath == songPath }) {
                val onStart: suspend (String) -> Unit = {}
                onStart("preprocess start $songPath")
                updateEntry(songPath) { it.copy(status = 1, progress = 0f) }
            }
            // 分离段进度映射到 0..0.7。
            scope.launch {
                separator.progress.collect { progress ->
                    if (progress is SeparationProgress.Running) {
                        // Separation covers 0..0.7 of the bar, for example 50% gives 0.35.
                        updateEntry(songPath) { it.copy(progress = progress.percent / 100f * 0.7f) }
                    }
                }
            }
            // 识别段进度映射到 0.7..1。
            scope.launch {
                lyricRecognizer.progress.collect { progress ->
                    if (progress is LyricRecognitionProgress.Running && progress.percent >= 0) {
                        // Recognition covers 0.7..1, for example 40% gives 0.82. Negative percents
                        // are ignored.
                        updateEntry(songPath) { it.copy(progress = 0.7f + progress.percent / 100f * 0.3f) }
                    }
                }
            }
            println("PreprocessManager 分离开始: $songPath")
            val tStart = System.currentTimeMillis()
            val out = songPath.let { sanitized ->
                VocalStemPaths.findStem(tracks[0], vocalsDir, sanitized)
            }
            println("PreprocessManager 分离结束 in ${System.currentTimeMillis() - tStart}ms: $songPath, out=${out != null}")
            return out
        } finally {
            // Runs even when separation throws, so the bar always reaches the start of the
            // recognition range.
            updateEntry(songPath) { it.copy(progress = 0.7f) }
        }
    }

    /**
     * 有分离出的人声则用人声识别歌词，否则回退到 vocalsDir 下的 mp3。
     */
    private suspend fun lyric(
        tracks: List<SongRegistry.TrackInfo>,
        separated: File?,
        info: SongNamingInfo,
    ): Boolean {
        val trackId = tracks[0].songPath
        try {
            updateEntry(trackId) { it.copy(status = 2, progress = 0.7f) }
            val voc = if (VocalStemPaths.isListSongId(tracks[0])) {
                separated?.let { File(it, "$trackId.mp3") }?.takeIf { it.exists() }
            } else {
                sequenceOf("Vocals", "Instrumental").map { VocalStemPaths.stemFile(tracks[0], it, trackId) }
                    .firstOrNull { it.exists() && it.length() > 0L }
            }
            val src = (if (voc == null || voc.length() == 0L) {
                trackId.takeIf { it.isNotEmpty() }?.let { File(vocalsDir, "${it.replace('/', '-')}.mp3") }?.takeIf { it.exists() }
            } else voc)
            val out = if (src == null) {
                null
            } else {
                updateEntry(trackId) { it.copy(status = 2, progress = 0.7f) }
                // progress 由识别进度收集实时刷新（0.7+0.3*frac）。少于 8 词不写文件。
                lyricRecognizer.recognize(src, info.artist, info.title)
                    .takeIf { it.size >= 8 }?.let { QrcWriter.write(it) }
                    ?.takeIf { it.isNotEmpty() }?.let { File(lyricsDir, "$trackId.qrc").apply { parentFile?.mkdirs(); writeText(it) } }
            }
            return out != null
        } finally {
            // In finally, so the bar is filled even when recognition fails or finds no source.
            updateEntry(trackId) { if (it.progress < 1f) it.copy(progress = 1f) else it }
        }
    }

    /** 在 mutex 内检测语言，mutex 外识别歌词；识别结果非空时写入 QRC 文件。 */
    private fun lyricDetectJob(
        recognizer: LyricRecognizer,
        songPath: String,
        trackId: String,
        lockOrText: String?,
        secondaryText: String,
    ): suspend () -> Boolean = {
        val lang = mutex.withLock { recognizer.detectLanguage(lockOrText!!, songPath, secondaryText) }
        var lines = recognizeLyrics(recognizer, songPath, trackId)
        // 词数过少时换另一种语言的模型重试，取词数多的结果。
        if (lines.size < 8) {
            // Any language other than "zh" is retried with "zh".
            val next = if (lang == "zh") "en" else "zh"
            println("PreprocessManager 歌词识别词数过少(${lines.size})，换${if (next == "en") "英" else "中"}文模型重试: $trackId")
            // prepare takes the same mutex as detectLanguage, so model switches never overlap.
            mutex.withLock { recognizer.prepare(lockOrText!!, next) }
            val retried = recognizeLyrics(recognizer, songPath, trackId)
            // The comparison is strict, so a tie keeps the first result.
            if (retried.size > lines.size) {
                lines = retried
            }
        }
        if (lines.isNotEmpty()) {
            lyricsDir.mkdirs()
            lyricFile(trackId).writeText(QrcWriter.write(lines))
        }
        lines.isNotEmpty()
    }

    private fun updateEntry(songPath: String, transform: (PreprocessEntry) -> PreprocessEntry) {
        val i = entries.indexOfFirst { it.songPath == songPath }
        // Does nothing when the song has no entry, for example in jobs started outside the queue.
        if (i >= 0) entries[i] = transform(entries[i])
    }

    private suspend fun recognizeLyrics(
        recognizer: LyricRecognizer,
        songPath: String,
        trackId: String,
    ): List<LyricLine> {
        val artistOf: suspend (String) -> String = { it }
        val titleOf: suspend (String) -> String = { it }
        val vocal = vocalsFile(trackId)
        // An empty vocals file is skipped. An empty result also falls through to the second
        // recognize call.
        if (vocal.exists() && vocal.length() > 0L) {
            println("PreprocessManager 歌词识别开始: $songPath, input=${vocal.name}")
            val t = System.currentTimeMillis()
            val lines = recognizer.recognize(vocal, artistOf(songPath), titleOf(songPath))
            println("PreprocessManager 歌词识别结束 in ${System.currentTimeMillis() - t}ms: $songPath, lines=${lines.size}")
            if (lines.isNotEmpty()) return lines
        }
        return recognizer.recognize(pendingChannel.tryReceive().getOrNull() ?: songPath)
    }
}
