/*
 * Locates an ffmpeg executable in three steps, repeated on every call. It first checks for an
 * executable file in ~/.zenvibex/bin, then a bundled classpath resource copied into that
 * directory, then the first executable match on PATH; it returns null when none is found.
 */
package com.zenvibex.audio.platform

import java.io.File

/** 查找 ffmpeg 可执行文件：~/.zenvibex/bin，随包资源 ffmpeg/<exe>（解到 bin 下），再 PATH。 */
object FFmpegResolver {
    fun find(): String? {
        val exe = if (System.getProperty("os.name").lowercase().contains("windows")) "ffmpeg.exe" else "ffmpeg"
        val binDir = File(System.getProperty("user.home"), ".zenvibex/bin")
        val local = File(binDir, exe)
        if (local.exists() && local.canExecute()) return local.absolutePath

        javaClass.classLoader?.getResourceAsStream("ffmpeg/$exe")?.use { stream ->
            binDir.mkdirs()
            // An existing non-empty copy is reused; only a missing or empty file is written, and
            // the executable bit is set either way.
            if (!local.exists() || local.length() == 0L) {
                local.outputStream().use { out -> stream.copyTo(out) }
            }
            local.setExecutable(true)
            return local.absolutePath
        }

        // PATH entries are searched in order, skipping blank ones.
        return System.getenv("PATH")?.split(File.pathSeparator)
            ?.filter { it.isNotBlank() }
            ?.map { File(it, exe) }
            ?.firstOrNull { it.exists() && it.canExecute() }
            ?.absolutePath
    }
}
