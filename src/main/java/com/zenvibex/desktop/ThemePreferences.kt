/*
 * Stores ThemeMode as a single lowercase word in a text file under the user's home and reads it
 * back. readTheme trims the text and matches exact lowercase words, so "Dark", an empty file, or a
 * missing or unreadable file all resolve to SYSTEM. writeTheme prints IOException failures to
 * stderr instead of throwing.
 */
package com.zenvibex.desktop

import java.io.File
import java.io.IOException

/**
 * 桌面版主题设置持久化工具。
 *
 * 主题偏好直接持久化到本地文件，
 * 使重启后仍记住用户的浅色/深色/跟随系统选择。
 *
 * 存储路径：`~/.zenvibex/settings/theme.txt`（单行值：system/light/dark）。
 */
object ThemePreferences {

    /** 设置文件路径 */
    fun getSettingsFile(): File {
        val dir = File(System.getProperty("user.home"), ".zenvibex/settings")
        return File(dir, "theme.txt")
    }

    /** 从磁盘读取主题偏好（文件不存在或损坏时回退到 [ThemeMode.SYSTEM]） */
    fun readTheme(file: File = getSettingsFile()): ThemeMode {
        return try {
            when (file.readText().trim()) {
                "light" -> ThemeMode.LIGHT
                "dark" -> ThemeMode.DARK
                else -> ThemeMode.SYSTEM
            }
        } catch (_: Exception) {
            ThemeMode.SYSTEM
        }
    }

    /** 将主题偏好写入磁盘 */
    fun writeTheme(theme: ThemeMode, file: File = getSettingsFile()) {
        try {
            // Creates the settings directory on the first save. Its result is ignored, so a
            // failure shows up as an IOException from writeText.
            file.parentFile?.mkdirs()
            val value = when (theme) {
                ThemeMode.SYSTEM -> "system"
                ThemeMode.LIGHT -> "light"
                ThemeMode.DARK -> "dark"
            }
            file.writeText(value)
        } catch (e: IOException) {
            // 持久化失败仅记录
            System.err.println("ThemePreferences 保存失败: ${e.message}")
        }
    }
}
