/*
 * Shows the invite button's text, with an in-progress label while submitting is true.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.InviteButtonLabel(
    submitting: MutableState<Boolean>,
) {
    Text(if (submitting.value) "提交中…" else "领取")
}
