/*
 * Holds one shared composable lambda for a RowScope slot, so callers pass the same instance on
 * every composition instead of a new one.
 */
package com.zenvibex.desktop.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 引导浮层中无状态的 composable lambda。
 *  - skipLabelLambda: 半透明白色的"跳过"文字。
 */
object DemoOverlaySingletons {
    val skipLabelLambda: @Composable RowScope.() -> Unit = {
        Text("跳过", color = Color.White.copy(alpha = 0.75f))
    }
}
