/*
 * Keeps a queue of directories to scan, saved to a file so unfinished directories come back after
 * a restart, and works through them one at a time on a single IO coroutine. enqueue adds a task
 * under the lock, saves the list and calls processQueue. processQueue launches a loop only when no
 * job is active. The loop takes the first task not marked failed, scans it with MediaFiles, adds
 * new files to the playlist and the preprocess queue, then removes the task and saves again. The
 * lock guards tasks, pendingPathList, failedPaths and scanJob, while the Compose state fields show
 * progress.
 */
package com.zenvibex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.desktop.screens.MediaFiles
import com.zenvibex.desktop.screens.PlaylistWindowState
import com.zenvibex.desktop.screens.ScanMode
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 目录扫描队列：所有路径一律入队、由单一扫描协程逐目录物化进 [playlistState] 与 [PreprocessManager]，
 * 且任务（目录 + 是否递归）持久化到本地文件 —— 进程异常被杀 / 崩溃时下次启动自动恢复继续扫描，
 * 不丢失任何未扫完的目录；单个目录扫描失败（任务留队、不物化）不阻塞后续任务。
 *
 * - [enqueue]：入队 → 立即持久化 → 调度
 * - 前置：MediaFiles.scanDirectory / scanDirectoryRecursive（IO）
 * - 后置：每完成一个目录 → 该目录的新文件进 playlist + 入 PreprocessManager → 任务出队出列表
 * - 不变量：[isBusy] = "有当前扫描目录" 或 "持久化任务非空"（含重启恢复的 pending）
 */
class LibraryScanner(
    private val scope: CoroutineScope,
    private val playlistState: PlaylistWindowState,
    private val preprocessManager: PreprocessManager,
    private val storageFile: File = ScanTaskStorage.defaultTaskFile(),
    /** 注入的话：物化时跳过本地库已标"已移除"的路径（重扫不再合回用户移除的歌）；null => 不过滤 */
    private val repository: MusicRepository? = null,
) {
    private val logger = LoggerFactory.getLogger(LibraryScanner::class.java)

    /** 保护任务列表与待扫描路径镜像的锁 */
    private val lock = Any()
    /** 持久化任务列表；目录扫描完成后出队删除 */
    private val tasks = mutableListOf<ScanTask>()
    /** 扫描失败而跳过的目录（本次会话内）：避免无限重试（不持久化，重启后再试） */
    private val failedPaths = mutableSetOf<String>()
    /**
     * The one running scan loop. pollNextTask sets it to null when no runnable task is left, so
     * the next processQueue call starts a new loop.
     */
    private var scanJob: Job? = null

    /** 用于 UI 显示的待扫描目录路径镜像（与 tasks 同步） */
    private val pendingPathList = mutableStateListOf<String>()
    /**
     * Read-only view of the snapshot-state list, so the UI can watch it but cannot change it.
     */
    val pendingPaths: List<String>
        get() = pendingPathList
    var currentPath by mutableStateOf<String?>(null)
        private set
    /**
     * These four counters are reset for each directory and hold the done and total values that
     * onProgress reports for the walking and probing phases.
     */
    var walkedDirs by mutableStateOf(0); private set
    var walkedFiles by mutableStateOf(0); private set
    var probedDirs by mutableStateOf(0); private set
    var probedFiles by mutableStateOf(0); private set
    /** 当前扫描进度的状态文字（由扫描回调提供） */
    var status by mutableStateOf<String?>(null); private set
    /** 本次会话累计新入库的文件数 */
    var addedCount by mutableStateOf(0); private set

    init {
        // Restored tasks whose directory is gone are dropped from memory. The file still lists
        // them until the next save writes the current snapshot.
        val restored = ScanTaskStorage.load(storageFile).filter { File(it.dirPath).isDirectory }
        synchronized(lock) {
            tasks.addAll(restored)
            pendingPathList.addAll(restored.map { it.dirPath })
        }
        // Restoring does not start scanning; pending tasks wait until scheduleScan or enqueue is
        // called.
        if (restored.isNotEmpty()) {
            logger.info("恢复持久化扫描任务 {} 个: {}", restored.size, restored.map { it.dirPath })
        }
    }

    /** 有当前扫描目录 或 持久化任务残留 → 正在处理 */
    val isBusy: Boolean
        get() = currentPath != null || pendingPathList.isNotEmpty()

    /** 目录入队 → 立即持久化 → 调度 */
    fun enqueue(file: File, recursive: Boolean) {
        val task = ScanTask(recursive = recursive, dirPath = file.absolutePath)
        val added = synchronized(lock) {
            // Duplicates are matched by absolute path only. If /music is queued with
            // recursive=false, a later enqueue of /music with recursive=true is dropped and the
            // first flag is kept.
            if (tasks.any { it.dirPath == task.dirPath }) {
                false // 同一目录的任务已在队列中，直接丢弃
            } else {
                tasks.add(task)
                pendingPathList.add(task.dirPath)
                true
            }
        }
        if (!added) return
        logger.info("扫描任务入队: {} (recursive={})", file.absolutePath, recursive)
        // The save runs outside the lock on a copy, so file IO never holds up other callers.
        ScanTaskStorage.save(snapshotTasks(), storageFile)
        scheduleScan()
    }

    /** 调度扫描（推进已有的待扫描任务） */
    fun scheduleScan() = processQueue()

    /** 启动/推进扫描：已有任务在跑则不重复启动 */
    private fun processQueue() {
        // The running loop re-reads the task list on every pass, so a task enqueued while the job
        // is active is picked up without starting a second job. A loop that found no task has
        // already cleared scanJob under the same lock as enqueue, so a later task starts a new job.
        if (synchronized(lock) { scanJob?.isActive == true }) return
        scanJob = scope.launch(Dispatchers.IO) {
            while (true) {
                // A null result means pollNextTask has already cleared scanJob, so the loop ends.
                val task = pollNextTask() ?: return@launch
                try {
                    scanDirectory(task)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 单个目录扫描失败不阻塞后续；任务留队（不物化）→
                    //   受 failedPaths 护栏本会话跳过、下次启动自动重试该目录（不丢歌）
                    failedPaths += task.dirPath
                    logger.warn("目录扫描失败（任务保留，下次启动重试）: {} - {}", task.dirPath, e.message)
                }
                // Cleared after every task, whether it succeeded or failed, so isBusy then depends
                // only on the pending list.
                currentPath = null
            }
        }
    }

    /** 挑选下一个待处理任务（跳过本会话已失败跳过的坏目录） */
    private fun pollNextTask(): ScanTask? {
        synchronized(lock) {
            // With tasks [A, B] and A failed, this returns B. With only A, it returns null and
            // clears scanJob, yet isBusy stays true because A is still pending.
            val next = tasks.firstOrNull { it.dirPath !in failedPaths } ?: run { scanJob = null; return null }
            currentPath = next.dirPath
            return next
        }
    }

    /**
     * 物化单个目录的扫描结果到 playlist + PreprocessManager。
     * 扫描在 IO 线程，入列表时不阻塞。逐扫描 + 逐物化，完成一个即出队出列表。
     */
    private suspend fun scanDirectory(task: ScanTask) {
        logger.info("开始扫描: {} (recursive={})", task.dirPath, task.recursive)
        val rootDir = File(task.dirPath)
        // Progress readings from the previous directory are cleared before this scan reports.
        walkedDirs = 0; walkedFiles = 0; probedDirs = 0; probedFiles = 0; status = null

        // MediaFiles calls this during the scan, and it writes Compose state from the IO thread.
        val onProgress = { mode: ScanMode, done: Int, total: Int, statusTxt: String ->
            // 按阶段分别更新 walking/probing 两组读数，并更新状态文字。
            when (mode) {
                ScanMode.WALKING -> { walkedDirs = done; walkedFiles = total }
                ScanMode.PROBING -> { probedDirs = done; probedFiles = total }
            }
            status = statusTxt
        }

        val files = if (task.recursive) {
            MediaFiles.scanDirectoryRecursive(rootDir, onProgress)
        } else {
            MediaFiles.scanDirectory(rootDir, onProgress)
        }

        // playlist 新增 = 扫描结果 - 已在列表 - 用户已在本地库移除的路径（扫描本身不读已移除状态）
        val existing = playlistState.playlist.map { it.absolutePath }.toHashSet()
        // With no repository the chain gives an empty set; a failed read also gives an empty set,
        // so the scan goes on without this filter.
        val removedPaths: Set<String> = try {
            repository?.getAllSongsIncludingRemoved()?.first()
                ?.filter { it.removed }?.map { it.filePath }?.toSet().orEmpty()
        } catch (e: Exception) {
            logger.warn("读取已移除歌曲失败（跳过该过滤）: {}", e.message)
            emptySet()
        }
        // For scan results [a, b, c], with a already in the playlist and b marked removed, only c
        // is added.
        val newFiles = files.filter { it.absolutePath !in existing && it.absolutePath !in removedPaths }
        if (newFiles.isNotEmpty()) {
            playlistState.playlist.addAll(newFiles)
            // 新文件同时交给预处理管线
            for (file in newFiles) preprocessManager.enqueue(file.absolutePath, PreprocessManager.Priority.LOW)
            addedCount += newFiles.size
        }

        // 该目录物化完成 → 出队出列表 + 持久化（此后重启不再重扫此目录）
        removeTask(task)
        status = null
        logger.info("扫描完成: {} 找到 {} 首，新入库 {} 首（累计 {}）",
            task.dirPath, files.size, newFiles.size, addedCount)
    }

    /** 剔除已完成的任务并持久化任务队列 */
    private fun removeTask(task: ScanTask) {
        synchronized(lock) {
            // Removal is by path, matching the dedupe rule in enqueue.
            tasks.removeAll { it.dirPath == task.dirPath }
            pendingPathList.remove(task.dirPath)
        }
        ScanTaskStorage.save(snapshotTasks(), storageFile)
    }

    /** 任务队列快照（供持久化） */
    private fun snapshotTasks(): List<ScanTask> = synchronized(lock) { tasks.toList() }

}
