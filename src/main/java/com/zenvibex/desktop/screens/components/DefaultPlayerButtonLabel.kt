package com.zenvibex.desktop.screens.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenvibex.desktop.screens.FileAssocCardSingletons

/** 「设为默认音频播放器…」按钮的文字。 */
@Composable
fun RowScope.DefaultPlayerButtonLabel() = FileAssocCardSingletons.defaultPlayerHintLambda(this)
