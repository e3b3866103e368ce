/*
 * Exports every gap range between cut points of a source file to its own file, in a subfolder of
 * the export folder named after the source. MP3 falls back to WAV for non-video sources when
 * ffmpeg is missing. The export runs on an IO coroutine and reports through callbacks: busy state,
 * progress as (done, total), status text and errors. When fingerprinting is enabled,
 * recognizeTitle names each segment and feeds TrackNameBuilder.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.CutterAudio
import com.zenvibex.audio.platform.FingerprintRecognizer
import com.zenvibex.core.model.CutPoint
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 按选定格式将每个片段导出到独立文件。 */
fun exportSegments(
    scope: CoroutineScope,
    sourcePath: String?,
    cutPoints: List<CutPoint>,
    durationMs: Long,
    format: MediaFormat,
    ffmpegAvailable: Boolean,
    setBusy: (Boolean) -> Unit,
    onProgress: (Pair<Int, Int>) -> Unit,
    onStatus: (String?) -> Unit,
    onError: (String) -> Unit,
) {
    // With no source path or no export folder, the function returns silently and none of the
    // callbacks are called.
    val path = sourcePath ?: return
    val base = ExportFolders.getExportFolder() ?: return
    // For example, export base /exports and source song.flac give /exports/song.
    val outDir = java.io.File(base, java.io.File(path).nameWithoutExtension)
    val ranges = CutPointEditor.getGapRanges(cutPoints, durationMs)
    // 回退策略：
    //   请求 MP3 但本机 ffmpeg 缺失 → 对非视频源自动导出 WAV。
    //   视频源在缺少 ffmpeg 时直接报错（见下方），不降级。
    //   MP4 不做降级。
    val effectiveFormat = if (format == MediaFormat.MP3 && !ffmpegAvailable &&
        !CutterAudio.isVideoContainer(path)) MediaFormat.WAV else format
    val ext = effectiveFormat.extension
    val fallenBack = effectiveFormat != format
    // A video source without ffmpeg is rejected here whatever the format, WAV included. This
    // happens before setBusy(true), so busy never needs clearing.
    if (CutterAudio.isVideoContainer(path) && !ffmpegAvailable) {
        onError("视频源导出（MP4/MP3）需要 ffmpeg，请安装后重试。")
        return
    }
    setBusy(true)
    onProgress(0 to ranges.size)
    onStatus(if (fallenBack) "⚠️ 未检测到 ffmpeg，已自动降级为 WAV 导出" else null)
    scope.launch(Dispatchers.IO) {
        val errors = mutableListOf<String>()
        var done = 0
        try {
            outDir.mkdirs()
            // 可选的指纹识别：仅在开启指纹识别时，为每个片段识别歌名，
            // 并用于下方各段的文件名。
            val titleByRange: ((Long, Long) -> String?)? =
                if (com.zenvibex.desktop.FingerprintPreferences.isFingerprintEnabled()) {
                    FingerprintRecognizer().let { recognizer ->
                        { startMs: Long, endMs: Long -> recognizeTitle(recognizer, path, startMs, endMs) }
                    }
                } else null
            if (titleByRange != null) onStatus("正在识别歌名（指纹识别已开启，每段约需数秒）…")
            // All names are built before any segment file is written.
            val names = TrackNameBuilder.buildTrackNames(cutPoints, durationMs, path, titleByRange)
            // 识别流程完成 → 恢复持久状态（若回退则附注降级 WAV 警告）。
            onStatus(if (fallenBack) "⚠️ 未检测到 ffmpeg，已自动降级为 WAV 导出" else null)
            ranges.forEachIndexed { i, (startMs, endMs) ->
                val name = names.getOrElse(i) { "${java.io.File(path).nameWithoutExtension}_${(i + 1).toString().padStart(2, '0')}" }
                val output = java.io.File(outDir, "$name.$ext").absolutePath
                // Each segment fails on its own. The error is recorded with its 1-based index, and
                // the remaining segments still export.
                runCatching {
                    when (effectiveFormat) {
                        MediaFormat.MP4 -> CutterAudio.exportSegmentToMp4(path, startMs, endMs, output)
                        MediaFormat.MP3 -> {
                            if (CutterAudio.isVideoContainer(path)) {
                                // 视频源：从视频中提取音轨 → MP3（已在上方检查 ffmpeg）。
                                CutterAudio.exportSegmentFromVideoToMp3(path, startMs, endMs, output)
                            } else CutterAudio.exportSegmentToMp3(path, startMs, endMs, output)
                        }
                        MediaFormat.WAV -> CutterAudio.exportSegmentToWav(path, startMs, endMs, output)
                    }
                }.onFailure { e -> errors.add("段 ${i + 1}: ${e.message}") }
                // Failed segments also count as done, so progress always reaches the total.
                done++
                onProgress(done to ranges.size)
            }
            val successCount = ranges.size - errors.size
            val suffix = if (fallenBack) "（已降级 WAV）" else ""
            onStatus(if (errors.isEmpty()) "导出成功：${ranges.size} 段 $ext$suffix → ${outDir.absolutePath}"
                           else "导出完成（$successCount/${ranges.size} 成功）：\n" + errors.joinToString("\n"))
        } catch (e: Exception) {
            // Only failures outside the per-segment runCatching reach here, such as errors in name
            // building. They end the whole export.
            onStatus("导出失败：${e.message}")
        } finally {
            // Busy is cleared on success and on failure alike.
            setBusy(false)
        }
    }
}

/** 用 [recognizer] 识别片段（startMs..endMs）并返回歌名（有艺人时附上艺人）。 */
private fun recognizeTitle(
    recognizer: FingerprintRecognizer,
    sourcePath: String,
    startMs: Long,
    endMs: Long,
): String? {
    val meta = recognizer.recognizeSegment(sourcePath, startMs, endMs)
    return if (meta != null) {
        // A blank artist gives the title alone; otherwise the result takes the form "Title -
        // Artist".
        if (meta.artist.isBlank()) meta.title else "${meta.title} - ${meta.artist}"
    } else null
}
