package com.zenvibex.desktop.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/** Reads the media info of every file in parallel on the IO dispatcher and stores each result
 *  in [map], keyed by its file. */
fun CoroutineScope.loadFileMetaIntoMap(
    files: List<File>,
    map: SnapshotStateMap<File, FileMeta>,
) {
    launch {
        // Results reach the map only after every read finishes, in the launching scope's context
        // rather than on IO; if any read throws, nothing is stored.
        files
            .map { file ->
                async(Dispatchers.IO) {
                    file to MediaProbe.readMediaInfo(file)
                }
            }
            .awaitAll()
            .forEach { (file, meta) -> map[file] = meta }
    }
}
