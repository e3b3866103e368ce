package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeScoreStore

internal class BestScoresPerSentence(
    private val store: PracticeScoreStore,
    private val key: String,
) {
    // One entry per sentence index up to the highest attempted one: the best total, or null if never attempted.
    suspend operator fun invoke(): List<Float?> {
        val attempts = store.load(key).attempts
        // With no attempts this is -1, so 0..-1 is empty and an empty list is returned.
        val last = attempts.maxOfOrNull { it.sentenceIndex } ?: -1
        // Indices between attempted ones stay null.
        return (0..last).map { i -> attempts.filter { it.sentenceIndex == i }.maxByOrNull { it.total }?.total }
    }
}
