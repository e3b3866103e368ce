/*
 * Holds the icon and button-content composables as properties of one object, so each lambda is
 * built once and the same instance is passed wherever it is used. The RowScope lambdas lay out an
 * 18dp icon, an 8dp gap and a label; the plain lambdas draw a single close icon.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MedleyEditorSingletons {
    // Composable lambdas that capture nothing, kept as shared instances.

    val closeIconLambda: @Composable (() -> Unit) =
        { Icon(Icons.Default.Close, "\u5173\u95ed") }

    /**
     * The RowScope receiver lets this fill a Row-based slot such as a button's content. The icon
     * has a null description because the label next to it names the action.
     */
    val addSongButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Add, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("\u6dfb\u52a0\u6b4c\u66f2")
    }

    /**
     * The tint is read from MaterialTheme at composition time, so the shared lambda still follows
     * the current theme's error colour, at 0.7 alpha.
     */
    val removeIconLambda: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.Close,
            "\u79fb\u9664",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
        )
    }

    /**
     * Same icon as closeIconLambda, but with a fixed 20dp size instead of Icon's default.
     */
    val closeDialogIconLambda: @Composable (() -> Unit) =
        { Icon(Icons.Default.Close, "\u5173\u95ed", Modifier.size(20.dp)) }

    /**
     * Same icon, gap and label layout as addSongButtonContent.
     */
    val applyArrangementButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.AutoAwesome, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("\u5e94\u7528\u6b64\u7f16\u6392")
    }

}
