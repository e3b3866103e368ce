package com.zenvibex.desktop.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object PreferenceSettingsSingletons {
    // Composable lambdas that capture nothing, kept as shared instances.

    val backIconLambda: @Composable (() -> Unit) =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u8fd4\u56de") }

}
