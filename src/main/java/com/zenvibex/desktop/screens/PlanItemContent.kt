/*
 * Turns the plan list into per-index lazy item content: each index picks one plan for
 * ComposeSentenceRow to draw, so indexes must lie within plans.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenvibex.audio.practice.PracticeSongRenderer

/** 按下标渲染一行句段来源。 */
class PlanItemContent(private val plans: List<PracticeSongRenderer.SentenceSourcePlan>) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        ComposeSentenceRow(plans[index])
    }
}
