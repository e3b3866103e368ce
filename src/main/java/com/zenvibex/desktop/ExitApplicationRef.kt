/*
 * Wraps an ApplicationScope so that its exitApplication can be passed around as a plain
 * no-argument function.
 */
package com.zenvibex.desktop

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationRef(private val receiver: ApplicationScope) : () -> Unit {
    fun exitApplication() = receiver.exitApplication()
    override fun invoke() = exitApplication()
}
