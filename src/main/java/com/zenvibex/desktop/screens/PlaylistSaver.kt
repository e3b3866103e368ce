/*
 * Saves the playlist and current index to a text file under the user's home directory, reads them
 * back, and keeps the file up to date while the state changes. startAutoSave watches the list and
 * index through a snapshot flow and waits for changes to settle. It then calls PlaylistSaver,
 * which passes a copy of the current state to PlaylistStorage.save.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

private class PlaylistSaver(
    private val list: SnapshotStateList<File>,
    private val windowState: PlaylistWindowState,
) {
    /**
     * The list is copied, so the saved state is the one at call time.
     */
    suspend operator fun invoke() = PlaylistStorage.save(list.toList(), windowState.currentIndex)
}

/** 播放列表存盘：~/.zenvibex/playlist.txt，首行为当前索引，其后每行一个文件路径。 */
object PlaylistStorage {
    private fun file() = File(System.getProperty("user.home") ?: ".", ".zenvibex/playlist.txt")

    /** 读回列表与索引：已不存在的文件剔除，索引跟随原当前曲目，找不到时收进 -1..size-1。 */
    fun load(): Pair<List<File>, Int> {
        // A missing or unreadable file gives an empty list with index -1.
        val lines = runCatching { file().readLines() }.getOrNull() ?: return emptyList<File>() to -1
        val saved = lines.drop(1).filter { it.isNotBlank() }.map { File(it) }
        val index = lines.firstOrNull()?.trim()?.toIntOrNull() ?: -1
        val files = saved.filter { it.isFile }
        val current = saved.getOrNull(index)
        // Example: saved [a,b,c] with index 2 and b deleted keeps [a,c], and c is found at 1. If c
        // is the deleted one, index 2 is clamped to 1.
        val newIndex = if (current != null && current in files) files.indexOf(current) else index.coerceIn(-1, files.size - 1)
        return files to newIndex
    }

    fun save(files: List<File>, currentIndex: Int) {
        runCatching {
            val out = file()
            out.parentFile?.mkdirs()
            // The text goes to a temp file first. If the rename onto the target fails, the old
            // file is deleted and the rename is tried once more.
            val tmp = File(out.parentFile, "${out.name}.tmp")
            tmp.writeText((listOf(currentIndex.toString()) + files.map { it.absolutePath }).joinToString("\n"))
            if (!tmp.renameTo(out)) {
                out.delete()
                tmp.renameTo(out)
            }
        }.onFailure { println("播放列表写盘失败: ${it.message}") }
    }
}

/** 列表或当前索引变化后（停稳 500 ms）自动存盘；开始时的状态也存一次，收集开始前已有的改动（如重启恢复的扫描刚加入的歌）不会漏掉。 */
@OptIn(FlowPreview::class)
fun PlaylistWindowState.startAutoSave(scope: CoroutineScope) {
    val saver = PlaylistSaver(playlist, this)
    scope.launch(Dispatchers.IO) {
        // Pairing a list copy with the index means a change to either one produces a new value.
        snapshotFlow { playlist.toList() to currentIndex }
            .debounce(500)
            .collect { saver() }
    }
}
