/*
 * Undoes a window's listener setup when its Compose effect is disposed. It clears the
 * SingleInstanceGuard focus callback and detaches the given window and component listeners, so
 * none of them fire for a window that has left composition.
 */
package com.zenvibex.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.ComponentListener
import java.awt.event.WindowListener

internal class WindowListenersDisposable(
    private val window: ComposeWindow,
    private val windowListener: WindowListener,
    private val componentListener: ComponentListener,
) : DisposableEffectResult {
    override fun dispose() {
        SingleInstanceGuard.onFocusRequest = null
        window.removeWindowListener(windowListener)
        window.removeComponentListener(componentListener)
    }
}
