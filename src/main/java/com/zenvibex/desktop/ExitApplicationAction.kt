/*
 * Turns the held ApplicationScope's exitApplication into an action that can be invoked.
 */
package com.zenvibex.desktop

import androidx.compose.ui.window.ApplicationScope

/** 退出应用动作，封装 ApplicationScope.exitApplication() 调用。 */
class ExitApplicationAction(private val receiver: ApplicationScope) {
    operator fun invoke() = receiver.exitApplication()
}
