/*
 * Shows a fixed Chinese text label for each theme mode.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenvibex.desktop.ThemeMode

internal class ThemeLabelContent(private val mode: ThemeMode) {
  @Composable
  operator fun invoke() {
    Text(
      when (mode) {
        ThemeMode.SYSTEM -> "跟随系统"
        ThemeMode.LIGHT -> "浅色"
        ThemeMode.DARK -> "深色"
      }
    )
  }
}
