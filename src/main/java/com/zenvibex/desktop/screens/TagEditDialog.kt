package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.tag.Id3Tags

/** ID3 标签编辑：标题、艺人、专辑；留空的项保存为无。 */
@Composable
fun TagEditDialog(
    tags: Id3Tags,
    onSave: (Id3Tags) -> Unit,
    onDismiss: () -> Unit,
) {
    var title by remember(tags) { mutableStateOf(tags.title.orEmpty()) }
    var artist by remember(tags) { mutableStateOf(tags.artist.orEmpty()) }
    var album by remember(tags) { mutableStateOf(tags.album.orEmpty()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑 ID3 标签") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text("标题") }, singleLine = true)
                OutlinedTextField(artist, { artist = it }, label = { Text("艺人") }, singleLine = true)
                OutlinedTextField(album, { album = it }, label = { Text("专辑") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = {
                onSave(Id3Tags(title.trim().ifBlank { null }, artist.trim().ifBlank { null }, album.trim().ifBlank { null }))
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
