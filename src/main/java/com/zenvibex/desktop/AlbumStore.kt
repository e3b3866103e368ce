/*
 * Persists albums to per-album directories and reads them back. saveIndex writes a tab-separated
 * index: a metadata row (id, name, creation time, job state, MP3 path), then one "T"-tagged row
 * per track. loadIndex parses that same layout into a PersistedAlbum. trackWavFile and
 * albumMp3File derive output paths under the directory albumDir returns.
 */
package com.zenvibex.desktop

import java.io.File

/**
 * 专辑在磁盘上的落地。每个专辑一个目录（albums/<albumId>/），内含：
 *   - index.txt     轻量索引：专辑元数据 + 每首曲目与状态；
 *   - tracks/       已混音的 WAV；
 *   - <专辑名>.mp3  最终 MP3。
 *
 * 索引用制表符分隔的纯文本：首行为专辑元数据，其后每行一首曲目。
 */
class AlbumStore(private val albumsDir: File) {

    fun albumDir(albumId: String): File = File(albumsDir, albumId)

    /**
     * The index is zero-based and must be within album.tracks. The file number is index+1,
     * zero-padded: index 0 with song "/x/Song.flac" gives "tracks/01-Song.wav".
     */
    fun trackWavFile(album: AlbumDefinition, index: Int): File {
        val base = File(album.tracks[index].songPath).nameWithoutExtension
        return File(
            albumDir(album.albumId),
            "tracks/%02d-%s.wav".format(index + 1, base),
        )
    }

    /**
     * Path-illegal characters become underscores, so "A/B:C" gives "A_B_C.mp3", and a blank name
     * gives "album.mp3".
     */
    fun albumMp3File(album: AlbumDefinition): File =
        File(albumDir(album.albumId), sanitizeFileName(album.name) + ".mp3")

    /** 同步枚举专辑目录；根目录不存在时返回空列表。 */
    fun listAlbumDirs(): List<File> =
        albumsDir.takeIf { it.exists() }?.listFiles { f -> f.isDirectory }?.toList() ?: emptyList()

    /** 写索引：先写 .tmp 再重命名替换；写盘失败只打印日志。 */
    fun saveIndex(job: AlbumJob) {
        try {
            val dir = albumDir(job.album.albumId).also { it.mkdirs() }
            val target = File(dir, indexFileName)
            val lines = ArrayList<String>(1 + job.album.tracks.size)
            lines += listOf(
                job.album.albumId,
                job.album.name.clean(),
                job.album.createdAt.toString(),
                job.state.name,
                (job.outputMp3Path ?: "").clean(),
            ).joinToString("\t")
            job.album.tracks.forEach { track ->
                val status = job.trackStates[track.songPath]?.name ?: "PENDING"
                lines += listOf(
                    trackRowTag,
                    track.songPath,
                    track.pitchShift.toString(),
                    track.vocalGainDb.toString(),
                    status,
                ).joinToString("\t")
            }
            val tmp = File(dir, "$indexFileName.tmp")
            tmp.writeText(lines.joinToString("\n"))
            // File.renameTo can fail when the target already exists on some platforms, so the old
            // index is deleted and the rename retried.
            if (!tmp.renameTo(target)) {
                target.delete(); tmp.renameTo(target)
            }
        } catch (e: Exception) {
            println("AlbumStore 索引写盘失败: " + e.message)
        }
    }

    /** 读取一个专辑目录的索引；元数据字段不齐、曲目为空或读取出错时返回 null。 */
    fun loadIndex(albumId: String): PersistedAlbum? {
        return try {
            val file = File(albumDir(albumId), indexFileName)
            val rows = if (file.exists()) file.readLines() else emptyList()
            val fields = rows.firstOrNull()?.split('\t').orEmpty()
            val tracks = rows.drop(1).mapNotNull { row ->
                val c = row.split('\t')
                // Only rows with the "T" tag and at least five columns count. An unparsable pitch
                // or gain becomes 0.
                if (c.size >= 5 && c[0] == trackRowTag) {
                    AlbumTrack(c[1], c[2].toIntOrNull() ?: 0, c[3].toFloatOrNull() ?: 0f)
                } else null
            }
            // The metadata row needs all four of id, name, time and state. A row with only three
            // fields yields null even when tracks exist.
            if (fields.size >= 4 && tracks.isNotEmpty()) {
                val album = fields[0].let { id -> AlbumDefinition(
                    albumId = id,
                    name = fields.getOrNull(1) ?: id,
                    tracks = tracks,
                    createdAt = fields.getOrNull(2)?.toLongOrNull() ?: 0L,
                ) }
                // An unrecognised state name gives a null state instead of failing the whole load.
                val state = fields.getOrNull(3)?.let { name ->
                    runCatching { JobState.valueOf(name) }.getOrNull()
                }
                PersistedAlbum(album, state)
            } else null
        } catch (e: Exception) {
            println("AlbumStore 索引加载失败: " + e.message)
            null
        }
    }

    companion object {
        private const val indexFileName = "index.txt"
        private const val trackRowTag = "T"
    }

    /**
     * Tabs and line breaks become spaces so each record stays on one line with stable column
     * positions.
     */
    private fun String.clean(): String = replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')
    private fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "album" }
}
