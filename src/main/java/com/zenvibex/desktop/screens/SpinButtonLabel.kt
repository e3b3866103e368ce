package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SpinButtonLabel(
    private val busy: MutableState<Boolean>,
    private val points: MutableState<Int?>
) {
    @Composable
    fun Content(scope: RowScope) {
        // Shows the in-progress text while busy is set, otherwise the current points.
        Text(if (readBusy(busy)) "抽奖中…" else "积分抽奖（${readPoints(points)} 分）")
    }
}
