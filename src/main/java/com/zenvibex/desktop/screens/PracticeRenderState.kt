package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeSongRenderer.RenderOutcome
import com.zenvibex.audio.practice.PracticeSongRenderer.SentenceSourcePlan

/**
 * Lifecycle of the practice render pipeline.
 */
sealed class PracticeRenderState {
    /**
     * A data object has one instance, so comparing against Loading involves no payload.
     */
    data object Loading : PracticeRenderState()

    /** Rendering in progress; [progress] reports how far it has got. */
    data class Rendering(val progress: Float) : PracticeRenderState()

    /**
     * Ready to play. [plan] holds the per-sentence source plans: see [SentenceSourcePlan]
     */
    data class Ready(
        val plan: List<SentenceSourcePlan>,
    ) : PracticeRenderState()

    /**
     * Terminal render state; [outcome] carries the renderer's result.
     */
    data class Done(
        val outcome: RenderOutcome,
    ) : PracticeRenderState()

    /**
     * Only a message string is carried, so code handling this state has no exception or error type
     * to inspect.
     */
    data class Failed(
        val message: String,
    ) : PracticeRenderState()
}
