/*
 * Fills the caller's row with a 16dp school icon, a 6dp gap and a label whose wording flips with
 * the shared follow-along flag.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.FollowAlongLabelRow(followAlongState: MutableState<Boolean>) {
    Icon(Icons.Default.School, null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    // Reading value here subscribes this composable to the state, so it recomposes to 退出跟唱 (exit
    // follow-along) while true, else 逐句跟唱 (line-by-line follow-along).
    Text(if (followAlongState.value) "退出跟唱" else "逐句跟唱")
}
