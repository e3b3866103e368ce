/*
 * Picks the check-in button text from two state holders, and busy is checked first.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CheckInButtonLabel(
    busy: MutableState<Boolean>,
    checkedInToday: MutableState<Boolean>,
) {
    // While busy, the in-progress text wins even if the check-in has already succeeded.
    Text(
        if (busy.value) "签到中…"
        else if (checkedInToday.value) "今日已签到"
        else "每日签到 +1 次演唱额度"
    )
}
