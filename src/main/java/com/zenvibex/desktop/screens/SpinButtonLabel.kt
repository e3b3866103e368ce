package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SpinButtonLabel(
    private val busy: MutableState<Boolean>,
    private val spinCost: MutableState<Int?>
) {
    @Composable
    fun Content(scope: RowScope) {
        // Shows the in-progress text while busy is set, otherwise the spin cost.
        Text(if (readBusy(busy)) "抽奖中…" else "积分抽奖（${readPoints(spinCost)} 分）")
    }
}
