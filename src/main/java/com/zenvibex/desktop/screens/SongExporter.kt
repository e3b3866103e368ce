/*
 * Exports a song's two tracks as WAV files into outputDir and writes a readable outcome into
 * status. isRunning is cleared in finally after success, partial failure or an exception.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.platform.KbxExporter

internal class StemExporter(
    private val pair: Pair<String, String>,
    private val outputDir: String?,
    private val baseName: String,
    private val status: MutableState<String>,
    private val isRunning: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        try {
            // A null outputDir throws here and is reported by the catch as an export failure.
            val results = KbxExporter.exportSongToWav(pair.first, pair.second, outputDir!!, baseName)
            val successCount = results.count { it is KbxExporter.ExportResult.Success }
            // Full success needs exactly two successes. For example, one success gives the "1/2"
            // message, listing each Error's message.
            status.value = if (successCount == 2) {
                "导出成功！\n\n输出目录: $outputDir\n文件: ${baseName}_vocals.wav, ${baseName}_accomp.wav"
            } else {
                val errors = results.filterIsInstance<KbxExporter.ExportResult.Error>()
                "部分导出失败（$successCount/2 成功）:\n" + errors.joinToString("\n") { "  - ${it.message}" }
            }
        } catch (e: Exception) {
            status.value = "导出失败: ${e.message}"
        } finally {
            isRunning.value = false
        }
    }
}
