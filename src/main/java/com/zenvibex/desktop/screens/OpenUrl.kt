/*
 * Opens a link in the system browser through AWT's browse action or an OS launcher command; any
 * exception, a malformed URI included, is only logged.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.core.platform.PlatformLog
import java.awt.Desktop
import java.net.URI

/** 用系统浏览器打开网址；不支持 Desktop.browse 时交给系统命令。失败只记日志，不抛出。 */
fun openUrl(url: String) {
    runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        } else {
            val os = System.getProperty("os.name").orEmpty().lowercase()
            // Matched by substring, Windows first and then macOS; any other OS name gets xdg-open.
            val cmd = when {
                "win" in os -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
                "mac" in os -> listOf("open", url)
                else -> listOf("xdg-open", url)
            }
            ProcessBuilder(cmd).start()
        }
    }.onFailure { PlatformLog.w("openUrl", "打开链接失败: $url", it) }
}
