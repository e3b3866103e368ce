/*
 * Converts each of two source tracks to a 16-bit PCM WAV at AudioOutput.SAMPLE_RATE by running
 * FFmpegAudio into outputDir. For each track it reports a Success with the written file, or an
 * Error whose message starts with the source file name.
 */
package com.zenvibex.audio.platform

import java.io.File

/** 把分离好的人声、伴奏两轨导出为 16 bit、44.1 kHz 的 WAV：`<base>_vocals.wav`、`<base>_accomp.wav`。 */
object KbxExporter {
    sealed class ExportResult {
        data class Success(val file: File) : ExportResult()
        data class Error(val message: String) : ExportResult()
    }

    /** 每轨一个结果；一轨失败不影响另一轨。 */
    fun exportSongToWav(vocalsPath: String, accompPath: String, outputDir: String, baseName: String): List<ExportResult> {
        File(outputDir).mkdirs()
        // The result list follows this pair order: the vocals result comes first, then the
        // accompaniment result.
        return listOf(vocalsPath to "vocals", accompPath to "accomp").map { (src, stem) ->
            val out = File(outputDir, "${baseName}_$stem.wav")
            try {
                FFmpegAudio.run("-i", src, "-vn", "-c:a", "pcm_s16le", "-ar", "${AudioOutput.SAMPLE_RATE}", out.path)
                ExportResult.Success(out)
            } catch (e: Exception) {
                ExportResult.Error("${File(src).name}: ${e.message}")
            }
        }
    }
}
