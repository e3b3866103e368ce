/*
 * Loads one key's saved practice record from the score store and returns only its attempts list.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeAttempt
import com.zenvibex.audio.practice.PracticeScoreStore

internal class AttemptLoader(
    private val store: PracticeScoreStore,
    private val key: String,
) {
    suspend operator fun invoke(): List<PracticeAttempt> = store.load(key).attempts
}
