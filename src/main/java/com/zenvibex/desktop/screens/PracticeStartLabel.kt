/*
 * Picks the start button's label from a render state that the cast at its use requires to be
 * Ready: if any plan entry uses a recording, the synthesize label is shown.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class PracticeStartLabel(
    private val renderState: PracticeRenderState
) {
    @Composable
    fun Content(scope: RowScope) {
        val started = (renderState as PracticeRenderState.Ready).plan.any { it.useRecording }
        Text(if (started) "开始合成" else "先练几句")
    }
}
