/*
 * Turns an album job into display and export values: Chinese labels for job and track states, a
 * progress fraction from how many tracks are MIXED, a timestamped default album name, and an MP3
 * tag map whose comment lists the tracks by file name.
 */
package com.zenvibex.desktop

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val ARTIST = "ZenviBex AI 翻唱"
private const val COMMENT = "本歌曲集由 ZenviBex AI 嗓音转换技术生成，属于 AI 生成内容。"

/** 状态 → 中文 */
fun jobStateLabel(state: JobState): String = when (state) {
    JobState.GENERATING -> "生成中"
    JobState.CONCATENATING -> "拼接中"
    JobState.DONE -> "已完成"
    JobState.FAILED -> "生成失败"
}

/** 歌曲级状态 → 中文 */
fun trackStateLabel(status: TrackStatus): String = when (status) {
    TrackStatus.PENDING -> "排队中"
    TrackStatus.WAITING_PREPROCESS -> "等待预处理"
    TrackStatus.CONVERTING -> "转换中"
    TrackStatus.MIXED -> "已就绪"
    TrackStatus.FAILED -> "失败"
}

/** 已就绪（已混音）的曲目数 */
fun readyTrackCount(job: AlbumJob): Int =
    job.trackStates.values.count { it == TrackStatus.MIXED }

/** 专辑进度：已就绪曲目数 / 总曲目数；拼接中或已完成时为 1 */
fun progressOf(job: AlbumJob): Float {
    val total = job.album.tracks.size
    // An album with no tracks reports 0 rather than dividing by zero, even when its state is DONE.
    if (total == 0) return 0f
    return when (job.state) {
        // Once concatenation starts, progress stays at 1; otherwise 3 of 4 tracks MIXED gives
        // 0.75.
        JobState.CONCATENATING, JobState.DONE -> 1f
        else -> readyTrackCount(job).toFloat() / total
    }
}

/** 空实现。 */
fun albumJobHook(job: AlbumJob?) {}

/** 默认专辑名："我的歌曲集-" + 时间 */
fun albumTitleFor(timestamp: Long = System.currentTimeMillis()): String {
    val fmt = SimpleDateFormat("yyyyMMdd-HHmm", Locale.CHINA)
    return "我的歌曲集-${fmt.format(Date(timestamp))}"
}

/**
 * 构建导出 MP3 的标签。
 *
 * - title / album：专辑名
 * - artist：软件名称 + AI 翻唱
 * - comment：AI 生成内容声明 + 曲目单
 */
fun buildTags(album: AlbumDefinition): Map<String, String> {
    // Numbering is 1-based and uses the file name without folder or extension, so a/x.mp3 then
    // b/y.wav gives "1.x 2.y".
    val tracklist = album.tracks.mapIndexed { i, t ->
        "${i + 1}.${File(t.songPath).nameWithoutExtension}"
    }.joinToString(" ")
    return mapOf(
        "title" to album.name,
        "album" to album.name,
        "artist" to ARTIST,
        "comment" to "$COMMENT 曲目单：$tracklist",
    )
}
