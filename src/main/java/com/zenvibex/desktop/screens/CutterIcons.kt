/*
 * Supplies small Compose pieces for the cutter screen: toolbar icons, one shared tooltip body, and
 * button contents. Each function emits its UI at the call site and returns nothing. The add and
 * remove icons carry their own content descriptions. The zoom and fit icons come from
 * CutPointEditorIcons.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.screens.components.CutPointEditorIcons

/** 波形工具栏的图标；缩放图标沿用切点编辑器的。 */
object ToolbarIcons {
    @Composable
    fun addPoint() = Icon(Icons.Default.AddCircleOutline, contentDescription = "在光标处添加切割点")

    @Composable
    fun removePoint() = Icon(Icons.Default.RemoveCircleOutline, contentDescription = "删除选中的切割点")

    @Composable
    fun zoomIn() = CutPointEditorIcons.zoomInIcon()

    @Composable
    fun zoomOut() = CutPointEditorIcons.zoomOutIcon()

    /**
     * Fit-to-width shows the editor's refresh icon and has no icon of its own.
     */
    @Composable
    fun fitToWidth() = CutPointEditorIcons.refreshIcon()
}

/**
 * The opt-in is needed because the TooltipScope and PlainTooltip APIs used here are experimental
 * in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
object TooltipLabels {
    /**
     * The lambda is created once inside the object, so every caller of plainTooltipContent gets
     * the same instance, such as every cut marker's tooltip in SegmentOverviewBar.
     */
    private val deleteCutTooltip: @Composable TooltipScope.() -> Unit = { PlainTooltip { Text("点击删除此切割点") } }

    fun plainTooltipContent(): @Composable TooltipScope.() -> Unit = deleteCutTooltip
}

@Composable
fun RowScope.FormatButtonContent(fmt: MediaFormat) {
    Text(fmt.label)
}

@Composable
fun RowScope.ExportButtonContent(running: Boolean, format: MediaFormat) {
    // While an export runs, a spinner and the word for exporting replace the format label. The
    // format shows only when idle.
    if (running) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.size(8.dp))
        Text("导出中…")
    } else {
        Text("导出为 ${format.label}")
    }
}
