/*
 * Stores and checks EULA acceptance in a two-line text file under the user's home directory.
 * saveEulaAcceptance writes the current EULA_VERSION and a millisecond timestamp, and
 * isEulaAccepted reads that same layout back.
 */
package com.zenvibex.desktop

import java.io.File

/**
 * 桌面端 EULA 接受状态持久化（主目录下的纯文本文件）。
 *
 * 读 → 解析 [isEulaAccepted]；写 → [saveEulaAcceptance]。
 */
object EulaPreferences {

    /** EULA 版本号。 */
    const val EULA_VERSION = "1.1"

    /** 默认存储文件：<home>/.zenvibex/settings/eula.txt */
    fun getEulaFile(): File {
        val dir = File(File(System.getProperty("user.home"), ".zenvibex"), "settings")
        return File(dir, "eula.txt")
    }

    /** 已接受指定版本的 EULA 返回 true */
    fun isEulaAccepted(file: File = getEulaFile()): Boolean {
        return try {
            val lines = file.readLines()
            val version = lines.firstOrNull()
            val acceptedTs = lines.getOrNull(1)
            // A missing, unreadable or empty file, or one saved for another version, yields false;
            // the timestamp value itself is never checked.
            version == "version=$EULA_VERSION" && acceptedTs?.startsWith("acceptedAt=") == true
        } catch (_: Exception) {
            false
        }
    }

    /** 持久化接受状态（含版本号 + 接受时间戳，首行 version=X，次行 acceptedAt=T） */
    fun saveEulaAcceptance(file: File = getEulaFile()) {
        try {
            file.parentFile?.mkdirs()
            file.writeText("version=$EULA_VERSION\nacceptedAt=${System.currentTimeMillis()}\n")
        } catch (e: Exception) {
            // 持久化失败不阻塞主流程；仅记录
            System.err.println("EulaPreferences 保存失败: ${e.message}")
        }
    }
}
