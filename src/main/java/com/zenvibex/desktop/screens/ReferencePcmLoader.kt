/*
 * Fetches mono PCM samples of the reference vocal at one fixed path by delegating to the scoring
 * service.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.KaraokeScoringService
import kotlinx.coroutines.CoroutineScope

/**
 * 读取参考原唱的单声道 PCM 数据。
 */
internal class ReferencePcmLoader(
    private val service: KaraokeScoringService,
    private val path: String,
) {
    suspend fun loadPcm(scope: CoroutineScope): FloatArray = service.loadReferenceMonoPcm(path)
}
