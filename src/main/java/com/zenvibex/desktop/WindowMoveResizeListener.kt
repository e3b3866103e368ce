/*
 * Keeps window bounds in sync as the main window changes. Moves and resizes both call
 * syncWindowBounds with the same window refs, density, anchor-suspended flag, window state and
 * optional logger. The refs are passed as state holders rather than values, so the call receives
 * whatever they hold when the event fires.
 */
package com.zenvibex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.WindowState
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import org.slf4j.Logger

internal class WindowMoveResizeListener(
    private val mainWindowRef: MutableState<Window?>,
    private val density: MutableState<Density?>,
    private val companionWindowRef: MutableState<Window?>,
    private val anchorSuspendedRef: MutableState<Boolean>,
    private val windowState: WindowState,
    private val logger: Logger?,
) : ComponentAdapter() {
    override fun componentMoved(e: ComponentEvent) {
        syncWindowBounds(mainWindowRef, density, companionWindowRef, anchorSuspendedRef, windowState, logger)
    }

    override fun componentResized(e: ComponentEvent) {
        syncWindowBounds(mainWindowRef, density, companionWindowRef, anchorSuspendedRef, windowState, logger)
    }
}
