/*
 * Keeps three composable lambdas with a RowScope receiver, each passing its receiver on to one
 * label object's Invoke; because they are object vals, every read returns the same lambda
 * instance.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object CutterSongCardLambdas {
    val selectAudioButton: @Composable RowScope.() -> Unit = { SelectAudioLambda.Invoke(scope = this) }
    val reanalyzeButton: @Composable RowScope.() -> Unit = { ReanalyzeLambda.Invoke(scope = this) }
    val startSplitButton: @Composable RowScope.() -> Unit = { StartSplitLambda.Invoke(scope = this) }
}
