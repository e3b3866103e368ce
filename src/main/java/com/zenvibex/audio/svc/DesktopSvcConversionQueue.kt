/*
 * Runs cover conversion jobs one at a time. enqueue adds a QUEUED job, saves the list and sends
 * the job's id into an unbounded channel. A single worker coroutine, launched by start, takes ids
 * from that channel and runs each job through the pipeline. The job list lives in a StateFlow that
 * is replaced whole on every change, and changes meant to persist are written to the tab-separated
 * file before they are published. start reloads that file and resets RUNNING jobs to QUEUED;
 * progress ticks are only published, never saved.
 */
package com.zenvibex.audio.svc

import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

enum class SvcJobState { QUEUED, RUNNING, DONE, FAILED }

/** 一首歌的 AI 翻唱任务。 */
data class SvcJob(
    val id: String,
    val songPath: String,
    val profileId: String,
    val state: SvcJobState,
    val progress: Float = 0f,
    val outputPath: String? = null,
    val error: String? = null,
)

/**
 * AI 翻唱队列：逐个执行 [SvcCoverPipeline]。任务表存于 ~/.zenvibex/covers/queue.txt（制表符分隔，
 * 每行 id、歌曲、档案、状态、成品、错误），[start] 时读回，中断的任务重新排队。
 */
class DesktopSvcConversionQueue(
    private val appScope: CoroutineScope,
    private val pipeline: SvcCoverPipeline,
    private val profileStore: DesktopVoiceProfileStore,
    private val queueFile: File = File(System.getProperty("user.home") ?: ".", ".zenvibex/covers/queue.txt"),
) {
    private val mutableJobs = MutableStateFlow<List<SvcJob>>(emptyList())
    val jobs: StateFlow<List<SvcJob>> = mutableJobs.asStateFlow()
    private val pending = Channel<String>(Channel.UNLIMITED)
    private var worker: Job? = null

    fun start() {
        // A second call does nothing, so saved jobs are loaded and requeued only once.
        if (worker != null) return
        val saved = load().map { if (it.state == SvcJobState.RUNNING) it.copy(state = SvcJobState.QUEUED) else it }
        mutableJobs.value = saved + mutableJobs.value
        saved.filter { it.state == SvcJobState.QUEUED }.forEach { pending.trySend(it.id) }
        worker = appScope.launch(Dispatchers.IO) {
            // Jobs run strictly one after another, until the channel closes or appScope is
            // cancelled.
            for (id in pending) runJob(id)
        }
    }

    fun enqueue(songPath: String, profileId: String): SvcJob {
        val job = SvcJob(UUID.randomUUID().toString(), songPath, profileId, SvcJobState.QUEUED)
        save(mutableJobs.value + job)
        mutableJobs.value = mutableJobs.value + job
        pending.trySend(job.id)
        return job
    }

    private suspend fun runJob(id: String) {
        // An id that is no longer in the list is skipped.
        val job = mutableJobs.value.find { it.id == id } ?: return
        update(id, persist = true) { it.copy(state = SvcJobState.RUNNING, progress = 0f) }
        try {
            val profile = profileStore.list().find { it.id == job.profileId }
                ?: throw IllegalStateException("声音档案已删除")
            val out = pipeline.run(job.songPath, profile) { p -> update(id, persist = false) { it.copy(progress = p) } }
            update(id, persist = true) { it.copy(state = SvcJobState.DONE, outputPath = out) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so the job stays RUNNING on disk and the next start puts
            // it back in the queue.
            throw e
        } catch (e: Exception) {
            // Any other failure marks the job FAILED with the exception message, or the class name
            // when there is no message.
            update(id, persist = true) { it.copy(state = SvcJobState.FAILED, error = e.message ?: e::class.java.simpleName) }
        }
    }

    /** 先存盘再发布新状态。 */
    private fun update(id: String, persist: Boolean, transform: (SvcJob) -> SvcJob) {
        val updated = mutableJobs.value.map { if (it.id == id) transform(it) else it }
        if (persist) save(updated)
        mutableJobs.value = updated
    }

    private fun save(jobs: List<SvcJob>) {
        // Tabs and newlines in the output path and error text become spaces, so each job stays one
        // line of six fields.
        val clean = { s: String? -> s.orEmpty().replace('\t', ' ').replace('\n', ' ') }
        queueFile.parentFile.mkdirs()
        val tmp = File(queueFile.parentFile, "${queueFile.name}.tmp")
        tmp.writeText(jobs.joinToString("\n") { j ->
            listOf(j.id, j.songPath, j.profileId, j.state.name, clean(j.outputPath), clean(j.error)).joinToString("\t")
        })
        // The old file is deleted just before the rename, as File.renameTo does not reliably
        // replace an existing file.
        tmp.renameTo(queueFile.also { it.delete() })
    }

    private fun load(): List<SvcJob> =
        if (!queueFile.isFile) emptyList() else queueFile.readLines().mapNotNull { line ->
            val c = line.split('\t')
            // Lines whose state column is missing or unknown are skipped.
            val state = c.getOrNull(3)?.let { runCatching { SvcJobState.valueOf(it) }.getOrNull() } ?: return@mapNotNull null
            // DONE jobs come back at progress 1 and all others at 0; empty output and error
            // columns become null.
            SvcJob(c[0], c[1], c[2], state, if (state == SvcJobState.DONE) 1f else 0f,
                c.getOrNull(4)?.ifEmpty { null }, c.getOrNull(5)?.ifEmpty { null })
        }
}
