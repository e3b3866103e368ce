/*
 * Stand-in for the RVC voice-conversion model (an ML model that cannot run here).
 * installBaseModels() downloads the "voice-base" resource through AssetDownloadCenter (mirrored as
 * NcDownloading), then "exports" the conversion model: it writes <modelDir>/rvc-standin.json with its
 * parameters and the sha256 of the base files. prepare() needs that file, else reports NcModelsMissing.
 * convert() does plain ffmpeg signal work: it shifts the formants (timbre) by a factor that grows with
 * the quality and keeps pitch and length, writing ~/.zenvibex/voice-output/<name>-rvc-q<quality>.wav.
 */
package com.zenvibex.audio.platform

import com.zenvibex.util.JsonText
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * prepare reaches Ready only if the marker JSON exists in modelDir; otherwise it sets
 * NcModelsMissing and throws. convert refuses to run unless the state is Ready, so prepare or
 * installBaseModels must succeed first. installBaseModels waits for the base asset to become Ready
 * or Failed, then hashes the other files in modelDir in name order; any exception sets Error and
 * is rethrown. The factor is clamped per quality level, for example quality 2 gives 1 + 0.04 × 3 =
 * 1.12, but the output name keeps the unclamped quality.
 */
class RvcVoiceConverter : VoiceConverter {
    private val state = MutableStateFlow<VoiceEngineState>(VoiceEngineState.Idle)
    override val engineState: StateFlow<VoiceEngineState> = state.asStateFlow()

    override suspend fun prepare(modelDir: String) {
        if (!File(modelDir, MODEL_FILE).isFile) {
            state.value = VoiceEngineState.NcModelsMissing
            throw IllegalStateException("AI 底座模型未下载")
        }
        state.value = VoiceEngineState.Ready
    }

    override suspend fun convert(input: String, quality: Int): VoiceConversionResult = withContext(Dispatchers.IO) {
        check(state.value == VoiceEngineState.Ready) { "AI 底座模型未下载" }
        val factor = 1.0 + FORMANT_STEP * (quality.coerceIn(0, 2) + 1)
        val rate = FFmpegAudio.probe(input).sampleRate
        val out = File(System.getProperty("user.home") ?: ".", ".zenvibex/voice-output/${File(input).nameWithoutExtension}-rvc-q$quality.wav")
        out.parentFile.mkdirs()
        // 升采样率同时抬高音高与共振峰，再把音高与速度拉回：只剩共振峰（音色）的变化
        FFmpegAudio.run(
            "-i", input, "-af",
            "asetrate=${(rate * factor).roundToInt()},aresample=$rate,rubberband=pitch=${1 / factor}:tempo=${1 / factor}:formant=preserved",
            out.path,
        )
        VoiceConversionResult(out.absolutePath)
    }

    override suspend fun installBaseModels(modelDir: String) {
        try {
            AssetDownloadCenter.refresh()
            val name = AssetDownloadCenter.items.value.find { it.id == BASE_ASSET }?.name
                ?: throw IllegalStateException("资源清单中没有 AI 底座模型（未连接服务器）")
            AssetDownloadCenter.enqueue(listOf(BASE_ASSET))
            val end = AssetDownloadCenter.items.first { items ->
                val s = items.find { it.id == BASE_ASSET }?.status
                if (s is AssetDownloadCenter.AssetStatus.Downloading) {
                    state.value = VoiceEngineState.NcDownloading(1, 1, name, s.downloaded, s.total, s.speedBytesPerSec, s.etaSeconds)
                }
                s is AssetDownloadCenter.AssetStatus.Ready || s is AssetDownloadCenter.AssetStatus.Failed
            }.first { it.id == BASE_ASSET }.status
            if (end is AssetDownloadCenter.AssetStatus.Failed) throw IllegalStateException("底座模型下载失败：${end.message}")
            state.value = VoiceEngineState.NcExporting
            withContext(Dispatchers.IO) {
                val base = File(modelDir).listFiles { f -> f.isFile && f.name != MODEL_FILE }.orEmpty().sortedBy { it.name }
                val hashes = base.joinToString(" ") {
                    it.name + ":" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(it.readBytes()))
                }
                File(modelDir, MODEL_FILE).writeText(JsonText.obj("engine" to "rvc-standin", "formantStep" to FORMANT_STEP, "base" to hashes))
            }
            state.value = VoiceEngineState.Ready
        } catch (e: Exception) {
            state.value = VoiceEngineState.Error(e.message ?: e::class.java.simpleName)
            throw e
        }
    }

    private companion object {
        const val BASE_ASSET = "voice-base"
        const val MODEL_FILE = "rvc-standin.json"
        const val FORMANT_STEP = 0.04
    }
}
