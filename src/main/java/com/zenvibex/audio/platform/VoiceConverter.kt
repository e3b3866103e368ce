/*
 * Defines the voice conversion contract and the engine states it reports. It also provides a
 * wrapper that tries a primary engine and switches to a fallback one. The default factory wraps
 * SoulXVoiceConverter with RvcVoiceConverter as the fallback, and the wrapper takes engine state
 * and base-model installation from the fallback only. convert depends on the engine choice and
 * model directory recorded by the last prepare.
 */
package com.zenvibex.audio.platform

import kotlinx.coroutines.flow.StateFlow

/** 嗓音转换引擎：SoulX 质量档、RVC 实时档。 */
enum class VoiceEngineKind { SOULX, RVC }

/** 一次转换的产物：转换后人声的 WAV 路径。 */
data class VoiceConversionResult(val outputPath: String)

/** 引擎状态；NC 底座模型（HuBERT/RVC 底模）的下载与本地导出也在此反映，见 NcModelCard。 */
sealed class VoiceEngineState {
    object Idle : VoiceEngineState()
    object NcModelsMissing : VoiceEngineState()
    data class NcDownloading(
        val fileIndex: Int,
        val fileCount: Int,
        val fileName: String,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val speedBytesPerSec: Long,
        val etaSeconds: Long,
    ) : VoiceEngineState()
    object NcExporting : VoiceEngineState()
    object Ready : VoiceEngineState()
    data class Error(val message: String) : VoiceEngineState()
}

/** 嗓音转换器：先 [prepare] 加载模型，再逐个 [convert]。 */
interface VoiceConverter {
    val engineState: StateFlow<VoiceEngineState>

    /** 加载 [modelDir] 下的模型；缺失时抛出。 */
    suspend fun prepare(modelDir: String)

    /** 转换 [input] 的人声；[quality] 0..2，越高越慢。 */
    suspend fun convert(input: String, quality: Int): VoiceConversionResult

    /** 下载 AI 底座模型并在 [modelDir] 本地生成转换模型。 */
    suspend fun installBaseModels(modelDir: String)

    companion object {
        fun create(): VoiceConverter = createVoiceConverter(VoiceEngineKind.SOULX)
    }
}

/** SoulX 不可用时自动回落 RVC。 */
fun createVoiceConverter(kind: VoiceEngineKind): VoiceConverter = when (kind) {
    VoiceEngineKind.SOULX -> FallbackVoiceConverter(SoulXVoiceConverter(), RvcVoiceConverter())
    VoiceEngineKind.RVC -> RvcVoiceConverter()
}

/**
 * 首选引擎准备或转换失败时改用后备引擎，失败原因记在 [lastFallbackReason]。
 * 底座模型属于后备引擎，状态与安装都交给它。
 */
class FallbackVoiceConverter(
    private val primary: VoiceConverter,
    private val fallback: VoiceConverter,
) : VoiceConverter {
    @Volatile
    var lastFallbackReason: String? = null
        private set
    /**
     * Starts false, so convert before any prepare goes straight to the fallback.
     */
    private var usePrimary = false
    private var modelDir = ""

    override val engineState: StateFlow<VoiceEngineState> get() = fallback.engineState

    override suspend fun prepare(modelDir: String) {
        this.modelDir = modelDir
        // The fallback is prepared only when the primary fails. If the fallback also throws, the
        // exception propagates and usePrimary keeps its previous value.
        usePrimary = try {
            primary.prepare(modelDir)
            lastFallbackReason = null
            true
        } catch (e: Exception) {
            // Uses the exception's class name when it has no message.
            lastFallbackReason = e.message ?: e::class.java.simpleName
            fallback.prepare(modelDir)
            false
        }
    }

    /**
     * A primary failure here prepares the fallback with the stored directory and converts there.
     * usePrimary stays true, so the next call tries the primary again.
     */
    override suspend fun convert(input: String, quality: Int): VoiceConversionResult {
        if (usePrimary) {
            try {
                return primary.convert(input, quality)
            } catch (e: Exception) {
                lastFallbackReason = e.message ?: e::class.java.simpleName
                fallback.prepare(modelDir)
            }
        }
        return fallback.convert(input, quality)
    }

    override suspend fun installBaseModels(modelDir: String) = fallback.installBaseModels(modelDir)
}
