/*
 * On every resize, refreshes the maximized flag through updateMaximized. While the window is in
 * the normal state, it also copies the window's current bounds into the shared ref, so the last
 * normal-size rectangle is still there after the window is maximized or iconified.
 */
package com.zenvibex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import java.awt.Frame
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import kotlin.jvm.internal.Ref

internal class WindowBoundsListener(
    private val window: ComposeWindow,
    private val bounds: Ref.ObjectRef<Rectangle>,
    private val state: MutableState<Boolean>,
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        updateMaximized(window, state)
        if (window !is Frame) return
        // Only the normal (non-maximized, non-iconified) bounds are remembered.
        if (window.extendedState == Frame.NORMAL) {
            bounds.element = window.bounds
        }
    }
}
