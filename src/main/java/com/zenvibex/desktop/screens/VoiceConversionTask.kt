/*
 * Runs one voice conversion against shared Compose state: it marks the task busy, prepares the
 * converter with a model folder under the user's home, converts at the chosen quality, stores the
 * output path and writes failures or a fallback notice to the status text.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.platform.FallbackVoiceConverter
import com.zenvibex.audio.platform.VoiceConverter
import com.zenvibex.audio.platform.VoiceEngineKind
import java.io.File

internal suspend fun runVoiceConversion(
    converter: VoiceConverter, input: String,
    busy: MutableState<Boolean>, quality: MutableState<Int>,
    outputPath: MutableState<String?>, engine: MutableState<VoiceEngineKind>,
    status: MutableState<String>,
) {
    try {
        setBusy(busy, true)
        // Uses the working directory when the user.home property is unset.
        val modelDir = File(System.getProperty("user.home") ?: ".", ".zenvibex/voice-models")
        converter.prepare(modelDir.absolutePath)
        val result = converter.convert(input, readQuality(quality))
        setOutputPath(outputPath, result.outputPath)
        // Tell the user when the SoulX engine was replaced by the RVC fallback
        val fallback = converter as? FallbackVoiceConverter
        // Stays null for any converter that is not a FallbackVoiceConverter.
        val fallbackReason = fallback?.lastFallbackReason
        // On success, the status changes only here, when SOULX was selected and a fallback reason
        // exists.
        if (readEngine(engine) == VoiceEngineKind.SOULX && fallbackReason != null) {
            setStatus(status, "SoulX 质量档不可用，已自动回落 RVC 实时档。\n\n原因：$fallbackReason")
        }
    } catch (e: Exception) {
        setStatus(status, "嗓音转换失败: ${e.message}")
    } finally {
        // Clearing busy in finally also covers the failure path.
        setBusy(busy, false)
    }
}
