/*
 * Persists a scan-task queue as a text file. save writes every task to a temp file and renames it
 * over the target, while load parses lines back into ScanTask values and skips malformed ones.
 * Both log any exception instead of throwing, so a failed load returns an empty list.
 */
package com.zenvibex.desktop

import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("BackgroundScanManager.storage")

/** 扫描任务队列的持久化：每行 `递归标记(1/0) TAB 目录`。 */
object ScanTaskStorage {
    fun defaultTaskFile(): File {
        // Falls back to the working directory when user.home is unset.
        val home = System.getProperty("user.home") ?: "."
        return File(File(home, ".zenvibex"), "scan-tasks.txt")
    }

    fun save(tasks: List<ScanTask>, file: File = defaultTaskFile()) {
        try {
            file.parentFile?.mkdirs()
            val content = tasks.joinToString("\n") { task -> toLine(task) }
            // Write to a temp file first, then move it over the target
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(content)
            // If the rename fails, the target is deleted and the rename tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            log.warn("扫描任务写盘失败: {}", e.message)
        }
    }

    fun load(file: File = defaultTaskFile()): List<ScanTask> {
        return try {
            if (!file.exists()) return emptyList()
            val result = mutableListOf<ScanTask>()
            file.readLines().forEach { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@forEach
                // The limit keeps tabs inside the path: "1\ta\tb" yields flag "1" and path "a\tb".
                val parts = line.split('\t', limit = 2)
                if (parts.size < 2) return@forEach
                // Lines whose flag is not exactly "1" or "0" are dropped.
                val recursive = when (parts[0]) {
                    "1" -> true
                    "0" -> false
                    else -> return@forEach
                }
                result += ScanTask(recursive, parts[1])
            }
            result
        } catch (e: Exception) {
            log.warn("扫描任务加载失败: {}", e.message)
            emptyList()
        }
    }

    private fun toLine(task: ScanTask): CharSequence {
        val flag = if (task.recursive) "1" else "0"
        return "$flag\t${task.dirPath}"
    }
}
