/*
 * Stand-in for the SoulX singing-voice-conversion model (an ML model that is not shipped here). It is
 * never installed: prepare() and convert() always refuse with "SoulX 模型未安装", so the SoulX choice
 * falls back to RVC through FallbackVoiceConverter.
 */
package com.zenvibex.audio.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SoulXVoiceConverter : VoiceConverter {
    private val state = MutableStateFlow<VoiceEngineState>(VoiceEngineState.Idle)
    override val engineState: StateFlow<VoiceEngineState> = state.asStateFlow()

    override suspend fun prepare(modelDir: String) {
        state.value = VoiceEngineState.Error(NOT_INSTALLED)
        throw IllegalStateException(NOT_INSTALLED)
    }

    override suspend fun convert(input: String, quality: Int): VoiceConversionResult =
        throw IllegalStateException(NOT_INSTALLED)

    override suspend fun installBaseModels(modelDir: String) {
        throw IllegalStateException(NOT_INSTALLED)
    }

    private companion object {
        const val NOT_INSTALLED = "SoulX 模型未安装"
    }
}
