package com.zenvibex.desktop.screens

import com.zenvibex.core.data.repository.MusicRepository
import java.io.File
import org.koin.mp.KoinPlatform

/** Adds a user-defined label to [file], importing it into the library if it isn't there yet. */
suspend fun addCustomTagToFile(
    file: File,
    tag: String,
) {
    val repo: MusicRepository = KoinPlatform.getKoin().get()
    val path = file.absolutePath
    // Files are matched by absolute path, and an unknown file is imported first.
    val song = repo.getSongByPath(path) ?: repo.importSong(path)
    // If the import also yields null, the tag is dropped without notice.
    song?.let { repo.addCustomTag(it.id, tag) }
}
