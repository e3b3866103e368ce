package com.zenvibex.desktop

/**
 * 专辑生成任务的不可变状态快照。
 *
 * [trackStates] 记录各曲目的生成状态。
 */
data class AlbumJob(
    val album: AlbumDefinition,
    val state: JobState,
    val trackStates: Map<String, TrackStatus>,
    val outputMp3Path: String? = null,
    val error: String? = null,
)
