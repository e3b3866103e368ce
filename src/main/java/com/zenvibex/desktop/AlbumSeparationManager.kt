/*
 * Runs album jobs one at a time. Each track's preprocessed vocal and accompaniment pair is mixed
 * into a WAV, and then all the WAVs are joined into one tagged MP3. enqueueAlbum publishes a
 * GENERATING job, saves its index and puts the album id on a channel. The worker coroutine from
 * startWorker drains that channel on Dispatchers.IO and runs processAlbum for each id. Job states
 * live in a lock-guarded map exposed as states. Per-album changes are also saved to the album
 * store, so restoreAlbums can rebuild jobs at startup and queue unfinished ones again.
 */
package com.zenvibex.desktop

import com.zenvibex.audio.platform.SeparationFileResult
import com.zenvibex.audio.platform.VoiceConverter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * processorFactory builds one AlbumConverter per album directory, and converterFactory builds the
 * VoiceConverter that loadConverter prepares. rootDir falls back to ".zenvibex" under the current
 * directory when user.home is null.
 */
class AlbumSeparationManager(
    private val scope: CoroutineScope,
    private val preprocessor: PreprocessManager,
    private val processorFactory: (File) -> AlbumConverter = { albumDir ->
        DefaultAlbumConverter(albumDir)
    },
    private val converterFactory: () -> VoiceConverter = { VoiceConverter.create() },
    private val rootDir: File = File(System.getProperty("user.home") ?: ".", ".zenvibex"),
    private val modelDir: File = File(rootDir, "voice-models"),
) {

    private val albumStore: AlbumStore = AlbumStore(File(rootDir, "albums"))

    // Keyed by albumId. Every change replaces the whole map with a new one instead of mutating it.
    private val mutableStates = MutableStateFlow<Map<String, AlbumJob>>(emptyMap())
    /** Guards read-modify-write of [mutableStates]: enqueues come from the caller, updates from the worker. */
    private val lock = Any()
    val states: StateFlow<Map<String, AlbumJob>> = mutableStates.asStateFlow()

    // With unlimited capacity, trySend never fails for being full. An id queued twice is processed
    // twice.
    private val pendingAlbums = Channel<String>(capacity = Channel.UNLIMITED)
    private var workerJob: Job? = null

    fun startWorker() {
        // A second call returns here while the worker is running, so there is only one consumer
        // and restoreAlbums is skipped.
        if (workerJob?.isActive == true) return
        workerJob = scope.launch(Dispatchers.IO) {
            for (albumId in pendingAlbums) {
                processAlbum(albumId)
            }
        }
        // The worker is launched first, so ids that restoreAlbums queues are picked up by the loop
        // above.
        restoreAlbums()
    }

    // Prepared once with modelDir and then reused for every later track and album; only the worker
    // coroutine touches it.
    private var cachedConverter: VoiceConverter? = null

    fun enqueueAlbum(album: AlbumDefinition) {
        // Keys are song paths, so a song listed twice in one album shares a single status entry.
        val initialTrackStates = album.tracks.associate { it.songPath to TrackStatus.PENDING }
        val job = AlbumJob(
            album = album,
            state = JobState.GENERATING,
            trackStates = initialTrackStates,
        )
        synchronized(lock) {
            val newMap = mutableStates.value.toMutableMap()
            newMap[album.albumId] = job
            mutableStates.value = newMap
        }
        // processAlbum reads the album from the saved index, not from the map, so the save has to
        // come before trySend.
        albumStore.saveIndex(job)
        pendingAlbums.trySend(album.albumId)
    }

    private suspend fun processAlbum(albumId: String) {
        // An album with no readable index is skipped and its state is left unchanged.
        val album = albumStore.loadIndex(albumId)?.album ?: return
        val albumDir = albumStore.albumDir(albumId)
        albumDir.mkdirs()

        val albumConverter = processorFactory(albumDir)
        for (i in album.tracks.indices) {
            val track = album.tracks[i]
            val wavFile = albumStore.trackWavFile(album, i)
            // Tracks whose mixed WAV already exists are not converted again.
            if (wavFile.exists()) {
                setAlbumSongStatus(albumId, track.songPath, TrackStatus.MIXED)
                continue
            }

            try {
                awaitPreprocessing(track.songPath)
                setAlbumSongStatus(albumId, track.songPath, TrackStatus.CONVERTING)

                // A null pair raises IllegalStateException, which the catch below turns into a
                // failed album.
                val pair = SeparationFileResult.findExisting(track.songPath)
                checkNotNull(pair) { "预处理产物缺失: ${track.songPath}" }

                val converter = loadConverter()
                val request = AlbumTrackMixRequest(
                    vocalsKbxPath = pair.first,
                    accompKbxPath = pair.second,
                    pitchShift = track.pitchShift,
                    vocalGainDb = track.vocalGainDb,
                    outputWavPath = wavFile.absolutePath,
                )
                albumConverter.convertTrack(converter, request)
                setAlbumSongStatus(albumId, track.songPath, TrackStatus.MIXED)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setAlbumSongStatus(albumId, track.songPath, TrackStatus.FAILED)
                // The first failing track fails the whole album, and later tracks keep their
                // current status.
                failAlbum(albumId, e)
                return
            }
        }

        markConcatenating(albumId)
        // Paths follow track order, so the MP3 joins the tracks in album order.
        val wavPaths = album.tracks.indices.map { albumStore.trackWavFile(album, it).absolutePath }
        val mp3Path = albumStore.albumMp3File(album).absolutePath

        try {
            albumConverter.writeAlbum(
                wavPaths,
                mp3Path,
                buildTags(album),
            )
            markDone(albumId, mp3Path)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failAlbum(albumId, e)
        }
    }

    private suspend fun awaitPreprocessing(songPath: String) {
        // An already-prepared song returns here without any status change.
        if (preprocessor.isReady(songPath)) return
        // Marks the song in every album that lists it, because setSongStatus matches by song path
        // across all jobs.
        setSongStatus(songPath, TrackStatus.WAITING_PREPROCESS)
        preprocessor.enqueue(songPath)
        // Suspends until this song's preprocessing task reports READY, FAILED or
        // SKIPPED_INSTRUMENTAL; the last two throw at the checks below.
        val states = preprocessor.entries.first { map ->
            val taskState = map[songPath]?.state
            taskState == TaskState.READY || taskState == TaskState.FAILED || taskState == TaskState.SKIPPED_INSTRUMENTAL
        }
        // getValue cannot miss, because the predicate only matched a map containing songPath.
        val task = states.getValue(songPath)
        check(task.state != TaskState.SKIPPED_INSTRUMENTAL) { "纯音乐，无人声可转换" }
        check(task.state == TaskState.READY) {
            "预处理失败: $songPath (${task.error ?: "未知原因"})"
        }
    }

    private suspend fun loadConverter(): VoiceConverter {
        cachedConverter?.let { return it }
        val converter = converterFactory()
        converter.prepare(modelDir.absolutePath)
        cachedConverter = converter
        return converter
    }

    // This change is published but not saved to the store, unlike updateAlbum.
    private fun setSongStatus(songPath: String, status: TrackStatus) = synchronized(lock) {
        val currentMap = mutableStates.value
        val newMap = currentMap.mapValues { (_, job) ->
            if (songPath in job.trackStates) {
                job.copy(trackStates = job.trackStates.toMutableMap().also { it[songPath] = status })
            } else {
                job
            }
        }
        mutableStates.value = newMap
    }

    private fun setAlbumSongStatus(albumId: String, songPath: String, status: TrackStatus) {
        updateAlbum(albumId, true) { job ->
            job.copy(trackStates = job.trackStates.toMutableMap().also { it[songPath] = status })
        }
    }

    private fun markConcatenating(albumId: String) {
        updateAlbum(albumId, true) { it.copy(state = JobState.CONCATENATING) }
    }

    private fun markDone(albumId: String, mp3Path: String) {
        updateAlbum(albumId, true) { it.copy(state = JobState.DONE, outputMp3Path = mp3Path) }
    }

    private fun failAlbum(albumId: String, e: Exception) {
        updateAlbum(albumId, true) {
            val message = e.message ?: e::class.java.simpleName
            it.copy(state = JobState.FAILED, error = message)
        }
    }

    // Returns without effect if the album is not in the map. The index is saved inside the lock
    // before the new map is published, so saved and published states change in the same order.
    private fun updateAlbum(albumId: String, persist: Boolean, transform: (AlbumJob) -> AlbumJob) {
        synchronized(lock) {
            val current = mutableStates.value[albumId] ?: return
            val updated = transform(current)
            val newMap = mutableStates.value.toMutableMap().also { it[albumId] = updated }
            if (persist) {
                albumStore.saveIndex(updated)
            }
            mutableStates.value = newMap
        }
    }

    // Track states are rebuilt from the WAV files on disk. For a three-track album with WAVs for
    // tracks 0 and 1, the result is MIXED, MIXED, PENDING.
    private fun restoreAlbums() {
        for (dir in albumStore.listAlbumDirs()) {
            val saved = albumStore.loadIndex(dir.name) ?: continue
            val album = saved.album
            val trackStates = album.tracks.mapIndexed { i, track ->
                val wav = albumStore.trackWavFile(album, i)
                track.songPath to if (wav.exists()) TrackStatus.MIXED else TrackStatus.PENDING
            }.toMap()

            // A DONE job keeps its MP3 path only if the file still exists. FAILED stays failed and
            // is not queued again. Any other saved state, including null, is shown as GENERATING.
            val restored = when (saved.state) {
                JobState.DONE -> {
                    val mp3 = albumStore.albumMp3File(album)
                    AlbumJob(album, JobState.DONE, trackStates, mp3.takeIf { it.exists() }?.absolutePath)
                }
                JobState.FAILED -> {
                    AlbumJob(album, JobState.FAILED, trackStates)
                }
                else -> {
                    AlbumJob(album, JobState.GENERATING, trackStates)
                }
            }

            // Replaces any entry already in the map under the same album id.
            synchronized(lock) {
                val newMap = mutableStates.value.toMutableMap().also { it[album.albumId] = restored }
                mutableStates.value = newMap
            }

            // Albums that were still in progress are queued again.
            val needResume = saved.state == null ||
                saved.state == JobState.GENERATING ||
                saved.state == JobState.CONCATENATING
            if (needResume) {
                pendingAlbums.trySend(album.albumId)
            }
        }
    }
}
