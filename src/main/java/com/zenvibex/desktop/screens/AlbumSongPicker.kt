/*
 * Lets the user tick playlist files to append to an album's track list. EditorAddSongsDialog
 * collects the paths already in the album and passes them to AddSongsDialog. That dialog drops
 * those files, preselects all the rest in a snapshot state list, and shows AddSongsPicker with one
 * SongCheckRow per candidate. Confirmed files go back through onAdd, and in the editor
 * addFilesToEditor appends them as AlbumTrack entries and reports a copied AlbumDefinition through
 * onAlbumChange.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.AlbumDefinition
import com.zenvibex.desktop.AlbumTrack
import com.zenvibex.desktop.touchScrollable
import java.io.File

@Composable
fun AddSongsDialog(
    files: List<File>,
    existingPaths: Set<String>,
    onAdd: (List<File>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Matching uses absolutePath because addFilesToEditor stores each songPath in that form.
    val candidates = files.filter { it.absolutePath !in existingPaths }
    // Keyed on candidates, which compares as a list by equality, so the selection resets to every
    // candidate only when the candidate contents change, not on each recomposition that rebuilds
    // an equal list.
    val selected = remember(candidates) { candidates.toMutableStateList() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加歌曲到合集") },
        text = { AddSongsPicker(candidates, selected, files.isEmpty()) },
        confirmButton = {
            Row {
                // Adds every candidate regardless of which boxes are ticked, and unlike the
                // confirm button it does not call onDismiss itself.
                TextButton(onClick = { onAdd(candidates) }, enabled = candidates.isNotEmpty()) {
                    Text("全部添加")
                }
                Spacer(Modifier.width(8.dp))
                // Filtering the candidates hands onAdd a snapshot in playlist order rather than the
                // live state list in the order the boxes were ticked.
                Button(
                    onClick = { onAdd(candidates.filter { it in selected }); onDismiss() },
                    enabled = selected.isNotEmpty(),
                ) { Text("添加 ${selected.size} 首") }
            }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
fun EditorAddSongsDialog(
    album: AlbumDefinition,
    files: List<File>,
    onAlbumChange: (AlbumDefinition) -> Unit,
    onDismiss: () -> Unit,
) {
    // A set lets the candidate filter test each file's path without scanning the track list.
    val existingPaths = album.tracks.map { it.songPath }.toSet()
    AddSongsDialog(
        files = files,
        existingPaths = existingPaths,
        onAdd = { added -> addFilesToEditor(onAlbumChange, album, added) },
        onDismiss = onDismiss,
    )
}

private fun addFilesToEditor(onAlbumChange: (AlbumDefinition) -> Unit, album: AlbumDefinition, files: List<File>) {
    // Nothing chosen means onAlbumChange is never called, so the caller sees no update with an
    // unchanged album.
    if (files.isEmpty()) return
    onAlbumChange(
        album.copy(
            tracks = album.tracks + files.map { AlbumTrack(songPath = it.absolutePath) },
        ),
    )
}

@Composable
private fun AddSongsPicker(files: List<File>, selected: SnapshotStateList<File>, playlistEmpty: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With nothing to offer, an empty playlist asks for songs on the stage first, otherwise
        // every file is already in the album.
        if (files.isEmpty()) {
            Text(
                "播放列表中没有可添加的歌曲${if (playlistEmpty) "，请先在演唱台添加歌曲。" else "（已全部加入合集）。"}",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Reading selected.size here makes the count follow each tick, since the list is
            // snapshot state.
            Text("勾选要加入合集的歌曲（${selected.size} 首已选）：", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            val listState = rememberLazyListState()
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(280.dp).touchScrollable(listState),
            ) {
                // The checked state is read from selected on each recomposition, so the row and
                // the shared list cannot disagree. contains and remove rely on File equality,
                // which compares paths. A box only adds when it was unchecked, so the same file
                // never enters the list twice.
                items(files) { file ->
                    SongCheckRow(file, selected.contains(file)) { checked ->
                        if (checked) selected.add(file) else selected.remove(file)
                    }
                }
            }
        }
    }
}

@Composable
private fun SongCheckRow(file: File, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onToggle)
        // Only the base name is shown, kept to one line, so two files differing only by extension
        // look alike here.
        Text(file.nameWithoutExtension, Modifier.padding(start = 4.dp), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
    }
}
