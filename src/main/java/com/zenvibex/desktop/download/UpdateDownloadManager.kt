/*
 * Tracks one download task per update version in a state flow and runs each download in its own
 * coroutine. Progress callbacks and the final result rewrite only that version's entry. Cancelling
 * drops both the job and the entry, and the installer is launched only from a DONE task.
 */
package com.zenvibex.desktop.download

import com.zenvibex.update.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object UpdateDownloadManager {
    /**
     * Changed only through update, which applies each edit atomically even when download
     * coroutines race.
     */
    private val _tasks = MutableStateFlow<List<UpdateDownloadTask>>(emptyList())
    val tasks: StateFlow<List<UpdateDownloadTask>> = _tasks.asStateFlow()

    /**
     * Finished jobs stay here but are inactive, so the same version can be started again.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * SupervisorJob keeps one failed download from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun startDownload(info: UpdateInfo) {
        val version = info.latestVersion

        // The check and the launch share the lock, so concurrent calls for one version cannot both
        // start a download.
        synchronized(this) {
            // 检查是否已经在下载（直接检查 job 是否存在且活跃）
            // 如果任务存在但状态为 FAILED，允许重新开始
            if (jobs[version]?.isActive == true) return

            // 添加初始任务（先移除同版本的旧任务）
            _tasks.update { currentTasks ->
                val newTasks = currentTasks.filter { it.version != version }
                newTasks + UpdateDownloadTask(
                    version = version,
                    phase = DownloadPhase.DOWNLOADING
                )
            }

            jobs[version] = scope.launch {
                // Progress with a non-positive total is skipped, which avoids division by zero and
                // leaves percent at -1.
                val result = UpdateDownloader.downloadUpdate(info) { done, total ->
                    if (total > 0) {
                        _tasks.update { currentTasks ->
                            currentTasks.map { task ->
                                if (task.version == version) {
                                    // Multiplying first keeps integer precision: 512 of 2048 gives
                                    // 25.
                                    task.copy(percent = ((done * 100) / total).toInt().coerceIn(0, 100))
                                } else task
                            }
                        }
                    }
                }

                when (result) {
                    is DownloadResult.DownloadSuccess -> {
                        _tasks.update { currentTasks ->
                            currentTasks.map { task ->
                                if (task.version == version) {
                                    task.copy(
                                        phase = DownloadPhase.DONE,
                                        percent = 100,
                                        file = result.file
                                    )
                                } else task
                            }
                        }
                    }
                    // A pending result is shown as FAILED; its job then ends, so startDownload may
                    // retry.
                    DownloadResult.DownloadPending -> {
                        _tasks.update { currentTasks ->
                            currentTasks.map { task ->
                                if (task.version == version) {
                                    task.copy(phase = DownloadPhase.FAILED)
                                } else task
                            }
                        }
                    }
                }
            }
        }
    }

    fun cancelDownload(version: String) {
        synchronized(this) {
            // Removes the job and the task in one locked step.
            jobs.remove(version)?.cancel()
            _tasks.update { list -> list.filter { it.version != version } }
        }
    }

    fun launchInstaller(version: String): Boolean {
        // Reads the snapshot without locking and returns false unless a DONE task with a file
        // exists.
        val file = _tasks.value
            .firstOrNull { it.version == version && it.phase == DownloadPhase.DONE }
            ?.file

        if (file != null) {
            return UpdateDownloader.launchInstaller(file)
        }
        return false
    }
}
