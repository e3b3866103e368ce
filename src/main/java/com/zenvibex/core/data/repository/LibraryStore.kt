package com.zenvibex.core.data.repository

import com.zenvibex.core.model.Song
import com.zenvibex.desktop.screens.MediaProbe
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 音频时长（毫秒），未知为 null。 */
fun probeAudioDurationMs(path: String): Long? = MediaProbe.getDurationMillis(File(path))

/**
 * 本地音乐库：一个 TSV 文件 ~/.zenvibex/library.tsv，每行
 * `id TAB removed(0/1) TAB 自定义标签 TAB 自动标签 TAB 路径`，同一格内的标签以 U+001F 分隔。
 */
class LibraryStore(private val file: File = File(System.getProperty("user.home") ?: ".", ".zenvibex/library.tsv")) {
    data class Row(val song: Song, val autoTags: List<String> = emptyList())

    val rows = MutableStateFlow(load())
    private val mutex = Mutex()

    fun byPath(path: String): Row? = rows.value.firstOrNull { it.song.filePath == path }

    /** 在锁内改写全部行并写盘；[transform] 的返回值原样交回。 */
    suspend fun <T> edit(transform: (MutableList<Row>) -> T): T = mutex.withLock {
        val list = rows.value.toMutableList()
        val result = transform(list)
        rows.value = list.toList()
        save(list)
        result
    }

    /** 取出 [path] 的行，没有则新建（id 取现有最大值 + 1）。 */
    fun getOrAdd(list: MutableList<Row>, path: String): Row =
        list.firstOrNull { it.song.filePath == path }
            ?: Row(Song(id = (list.maxOfOrNull { it.song.id } ?: 0L) + 1, filePath = path)).also { list += it }

    fun update(list: MutableList<Row>, id: Long, change: (Row) -> Row) {
        val i = list.indexOfFirst { it.song.id == id }
        if (i >= 0) list[i] = change(list[i])
    }

    private fun load(): List<Row> = runCatching {
        if (!file.isFile) return emptyList()
        file.readLines().mapNotNull { line ->
            val p = line.split('\t', limit = 5)
            val id = p.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            if (p.size < 5) return@mapNotNull null
            Row(Song(id, p[4], p[1] == "1", tags(p[2])), tags(p[3]))
        }
    }.getOrElse {
        println("音乐库读取失败: ${it.message}")
        emptyList()
    }

    private fun save(list: List<Row>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(list.joinToString("\n") { r ->
            listOf(r.song.id.toString(), if (r.song.removed) "1" else "0", join(r.song.customTags), join(r.autoTags), r.song.filePath)
                .joinToString("\t")
        })
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun tags(cell: String) = cell.split(SEP).filter { it.isNotBlank() }
    private fun join(tags: List<String>) = tags.joinToString(SEP.toString()) { it.replace(Regex("[\t\r\n\u001f]"), " ") }

    private companion object {
        const val SEP = '\u001f'
    }
}

/** 歌曲与自定义标签、移除标记。 */
class MusicRepository(private val store: LibraryStore) {
    fun getAllSongsIncludingRemoved(): Flow<List<Song>> = store.rows.map { rows -> rows.map { it.song } }

    suspend fun getSongByPath(path: String): Song? = store.byPath(path)?.song

    /** 把存在的文件收入音乐库（已在库中则原样返回）；文件不存在返回 null。 */
    suspend fun importSong(path: String): Song? {
        if (!File(path).isFile) return null
        return store.edit { store.getOrAdd(it, path).song }
    }

    suspend fun addCustomTag(id: Long, tag: String) = store.edit { list ->
        store.update(list, id) { r -> r.copy(song = r.song.copy(customTags = (r.song.customTags + tag).distinct())) }
    }

    suspend fun removeCustomTag(id: Long, tag: String) = store.edit { list ->
        store.update(list, id) { r -> r.copy(song = r.song.copy(customTags = r.song.customTags - tag)) }
    }

    suspend fun setSongRemoved(id: Long, removed: Boolean) = store.edit { list ->
        store.update(list, id) { r -> r.copy(song = r.song.copy(removed = removed)) }
    }
}

/** 自动标签（BPM/能量/曲风/情绪或「非音乐」），按路径存取。 */
class AutoTagRepository(private val store: LibraryStore) {
    /** 用 [tags] 整体替换 [path] 的自动标签；歌曲不在库中时先收入。 */
    suspend fun replaceAutoTagsForPath(path: String, tags: List<String>) = store.edit { list ->
        val id = store.getOrAdd(list, path).song.id
        store.update(list, id) { it.copy(autoTags = tags) }
    }

    suspend fun songIdForPath(path: String): Long? = store.byPath(path)?.song?.id

    suspend fun getAutoTags(songId: Long?): List<String>? =
        store.rows.value.firstOrNull { it.song.id == songId }?.autoTags
}

/** 删除歌曲文件后清掉库中记录（连同标签）。 */
class SongCleanupService(private val store: LibraryStore) {
    suspend fun cleanupByPath(path: String) = store.edit { list -> list.removeAll { it.song.filePath == path } }
}
