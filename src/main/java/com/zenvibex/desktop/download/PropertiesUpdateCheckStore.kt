/*
 * Keeps per-platform last-update-check timestamps in update-check.properties under
 * ~/.zenvibex/settings by default, using keys of the form lastCheckAt.<platform>. Reads return 0
 * for a missing or unreadable file and for an absent or non-numeric value. Writes load the
 * existing entries first, so other platforms' keys are kept, and they log IO failures instead of
 * throwing.
 */
package com.zenvibex.desktop.download

import com.zenvibex.update.UpdateCheckStore
import java.io.File
import java.io.IOException
import java.util.Properties

class PropertiesUpdateCheckStore(
    private val settingsDirectory: File = File(
        System.getProperty("user.home"),
        ".zenvibex/settings",
    ),
) : UpdateCheckStore {
    override fun lastCheckAtMillis(platform: String): Long = try {
        val properties = Properties()
        propertiesFile().inputStream().use(properties::load)
        properties.getProperty(lastCheckKey(platform))?.toLongOrNull() ?: 0L
    } catch (e: IOException) {
        0L
    } catch (e: IllegalArgumentException) {
        0L
    }

    override fun markCheckedAtMillis(platform: String, atMillis: Long) {
        try {
            val file = propertiesFile()
            // The result of mkdirs is ignored, so a failure shows up as an IOException when the
            // file is opened.
            file.parentFile?.mkdirs()
            val properties = Properties()
            if (file.exists()) {
                file.inputStream().use(properties::load)
            }
            properties.setProperty(lastCheckKey(platform), atMillis.toString())
            file.outputStream().use { properties.store(it, "ZenviBex update-check throttle") }
        } catch (e: IOException) {
            System.err.println("DesktopUpdateManager 保存节流时间戳失败: ${e.message}")
        }
    }

    private fun propertiesFile(): File = File(settingsDirectory, FILE_NAME)

    private fun lastCheckKey(platform: String): String = "lastCheckAt.$platform"

    companion object {
        const val FILE_NAME = "update-check.properties"
    }
}
