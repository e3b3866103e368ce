/*
 * Button label driven by the shared checking flag: it shows one text while an update check runs
 * and another text otherwise.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UpdateCheckLabel(private val checking: MutableState<Boolean>) {
    @Composable
    fun RowScope.content() {
        Text(if (isChecking(checking)) "检查中…" else "检查更新")
    }
}
