package com.zenvibex.desktop.screens

/**
 * 文件元信息。
 * [durationMs] 为 null 表示时长未知。
 */
data class FileMeta(
    val sizeBytes: Long,
    val durationMs: Long?,
)
