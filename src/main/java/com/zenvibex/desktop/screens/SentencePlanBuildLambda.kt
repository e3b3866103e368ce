/*
 * Builds per-sentence source plans for a song from its sentences, the practice attempts stored for
 * that song, and the given audio.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.audio.practice.PracticeSentence
import com.zenvibex.audio.practice.PracticeSongRenderer
import kotlinx.coroutines.CoroutineScope

/**
 * The runCatching also covers the score-store load, so a failure there also yields null, just like
 * a failure in the plan builder.
 */
private class SentencePlanBuildLambda(
    private val renderer: PracticeSongRenderer,
    private val songId: String,
    private val sentences: List<PracticeSentence>,
    private val scoreStore: PracticeScoreStore,
    private val audio: FloatArray
) {
    // 构建失败时返回 null
    suspend fun runSuspend(scope: CoroutineScope): List<PracticeSongRenderer.SentenceSourcePlan>? =
        runCatching { renderer.buildSentencePlans(songId, sentences, scoreStore.load(songId).attempts, audio) }.getOrNull()
}
