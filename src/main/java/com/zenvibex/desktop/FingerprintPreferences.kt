/*
 * Persists an on/off fingerprint setting as the single word "enabled" or "disabled" in a text file
 * under the user's home directory, which isFingerprintEnabled reads back.
 */
package com.zenvibex.desktop

import java.io.File
import java.io.IOException

/**
 * 桌面端指纹开关偏好持久化（主目录下的纯文本文件）。
 */
object FingerprintPreferences {

    /** 默认存储文件：<home>/.zenvibex/settings/fingerprint.txt */
    fun getFingerprintFile(): File {
        val dir = File(File(System.getProperty("user.home"), ".zenvibex"), "settings")
        return File(dir, "fingerprint.txt")
    }

    /**
     * 读取持久化的开关状态。
     * 文件不存在或无法读取时默认 false（关闭）。
     */
    fun isFingerprintEnabled(file: File = getFingerprintFile()): Boolean {
        return try {
            // Trimming tolerates surrounding whitespace; any other content, including "disabled",
            // counts as off.
            val value = file.readText().trim()
            value == "enabled"
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 持久化开关状态。
     * 写入简单文本文件（"enabled" 或 "disabled"）。
     */
    fun setFingerprintEnabled(enabled: Boolean, file: File = getFingerprintFile()) {
        try {
            file.parentFile?.mkdirs()
            file.writeText(if (enabled) "enabled" else "disabled")
        } catch (e: IOException) {
            System.err.println("FingerprintPreferences 保存失败: ${e.message}")
        }
    }
}
