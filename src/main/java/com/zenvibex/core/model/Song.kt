package com.zenvibex.core.model

/** 音乐库中的一首歌；removed 表示用户已从歌单移除（扫描时不再加回）。 */
data class Song(
    val id: Long,
    val filePath: String,
    val removed: Boolean = false,
    val customTags: List<String> = emptyList(),
)
