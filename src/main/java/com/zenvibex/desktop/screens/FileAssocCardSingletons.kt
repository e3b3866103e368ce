package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this lambda be passed as Row-scoped content, such as a button's
 * content slot.
 */
object FileAssocCardSingletons {
    // Composable lambdas that capture nothing, kept as shared instances.

    val defaultPlayerHintLambda: @Composable (RowScope.() -> Unit) =
        { Text("\u8bbe\u4e3a\u9ed8\u8ba4\u97f3\u9891\u64ad\u653e\u5668\u2026") }

}
