/*
 * Stores whether onboarding has been shown, using the marker file onboarding.txt. hasSeenDemo
 * accepts any line that trims to demoSeen=true. markDemoSeen overwrites the file with that flag
 * plus a timestamp. A read failure counts as not seen, and a write failure is only logged.
 */
package com.zenvibex.desktop.onboarding

import java.io.File
import java.io.IOException

/**
 * 持久化"是否已看过引导页"的标志。
 */
internal object DemoPreferences {

    private val markerFile: File = File(
        File(System.getProperty("user.home"), ".zenvibex/settings"),
        "onboarding.txt",
    )

    fun hasSeenDemo(): Boolean = try {
        markerFile.exists() && markerFile.readLines().any { it.trim() == "demoSeen=true" }
    } catch (e: IOException) {
        false
    }

    fun markDemoSeen() {
        try {
            markerFile.parentFile?.mkdirs()
            markerFile.writeText("demoSeen=true\nmarkedAt=${System.currentTimeMillis()}\n")
        } catch (e: IOException) {
            System.err.println("DemoPreferences 保存失败: ${e.message}")
        }
    }
}
