package com.zenvibex.desktop

/**
 * 专辑定义。
 *
 * 不可变：调整内容需生成一份新的定义。
 */
data class AlbumDefinition(
    val albumId: String,
    val name: String,
    val tracks: List<AlbumTrack>,
    val createdAt: Long = System.currentTimeMillis(),
)
