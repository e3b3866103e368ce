/*
 * Finds the library song by the file's absolute path and removes the label; files not in the
 * library are ignored.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.core.data.repository.MusicRepository
import java.io.File
import org.koin.mp.KoinPlatform

/** Removes a user-defined label from [file]. */
suspend fun removeCustomTagFromFile(
    file: File,
    tag: String,
) {
    val repo: MusicRepository = KoinPlatform.getKoin().get()
    val song = repo.getSongByPath(file.absolutePath) ?: return
    repo.removeCustomTag(song.id, tag)
}
