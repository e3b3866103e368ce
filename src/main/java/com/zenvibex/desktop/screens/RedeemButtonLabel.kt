package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.RedeemButtonLabel(
    busy: MutableState<Boolean>,
    redeemPoints: MutableState<Int?>,
) {
    // A value of 50 reads "兑换额度（50 分）"; "–" stands in until the cost is loaded.
    Text(if (busy.value) "兑换中…" else "兑换额度（" + readPoints(redeemPoints) + " 分）")
}
