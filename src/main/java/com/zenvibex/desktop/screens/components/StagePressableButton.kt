/*
 * Wraps a Material3 Button or OutlinedButton in a press-shrink animation: one remembered
 * MutableInteractionSource is handed to whichever button is drawn, its pressed state picks a
 * target scale, and animateFloatAsState eases a graphicsLayer scale toward it. selected takes
 * precedence over filled, giving a filled Button with a primary border and a translucent primary
 * surface even when disabled.
 */
package com.zenvibex.desktop.screens.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// 押下時に縮むスケールアニメーションを持つ共通ボタン。
private const val pressedScale = 0.96f

/**
 * 押下スケール付きのボタン。[filled] true なら Button、false なら OutlinedButton で描く。
 *
 * **[selected] true** なら Button に primary 色の枠を付け、containerColor と
 * disabledContainerColor を半透明の primary にする。
 */
@Composable
fun StagePressableButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    filled: Boolean = false,
    selected: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; the button reports presses into it and
    // collectIsPressedAsState reads them back.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    // 無効時は縮めない。押下中は pressedScale、selected なら selectedScale を優先順に適用する。
    val targetScale = when {
        !enabled -> 1f
        isPressed -> pressedScale
        selected -> selectedScale
        else -> 1f
    }
    val scale by animateFloatAsState(targetScale, label = "stagePressScale")
    // graphicsLayer scales only the drawn output, so the button keeps its layout size and its
    // neighbours do not shift.
    val scaledModifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale }
    if (selected) {
        // selected: Button (面を持つ) + primary 枠
        Button(
            onClick = onClick,
            modifier = scaledModifier.then(modifier).border(selectedBorderWidth, MaterialTheme.colorScheme.primary),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = selectedAlpha),
                disabledContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = selectedAlpha),
            ),
            interactionSource = interaction,
            content = content,
        )
    } else if (filled) {
        Button(
            onClick = onClick,
            modifier = scaledModifier.then(modifier),
            enabled = enabled,
            interactionSource = interaction,
            content = content,
        )
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = scaledModifier.then(modifier),
            enabled = enabled,
            interactionSource = interaction,
            content = content,
        )
    }
}

// selected 時の縮み率
private const val selectedScale = 0.97f

// selected 時の面の不透明度
private const val selectedAlpha = 0.85f

// selected 時の枠の太さ
private val selectedBorderWidth = 1.dp
