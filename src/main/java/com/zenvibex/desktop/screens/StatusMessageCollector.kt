/*
 * Passes each message from the practice session controller into a string state through
 * NonBlankStringCollector.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.practice.PracticeSessionController

internal class StatusMessageCollector(
    private val controller: PracticeSessionController,
    private val state: MutableState<String>,
) {
    suspend operator fun invoke() = controller.message.collect(NonBlankStringCollector(state))
}
