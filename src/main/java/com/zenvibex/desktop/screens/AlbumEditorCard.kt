/*
 * Renders a full-screen editor for one album: its name, an ordered list of tracks with per-track
 * pitch and vocal-gain steppers, and buttons to add songs from the given file list. The
 * composables hold no album state of their own. Every edit builds a new AlbumDefinition or
 * AlbumTrack with copy() and hands it to onChange, so the caller must pass the result back in as
 * `album` for the screen to update. Only the add-songs dialog flag and the save error text are
 * remembered locally. Saving runs a block check first and either calls onSave or shows the
 * returned message in a dialog.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.AlbumDefinition
import com.zenvibex.desktop.AlbumTrack
import com.zenvibex.desktop.touchScrollable
import java.io.File

@Composable
fun AlbumEditorCard(
    album: AlbumDefinition,
    files: List<File>,
    onChange: (AlbumDefinition) -> Unit,
    onCancel: () -> Unit,
    onSave: (AlbumDefinition) -> Unit,
) {
    // Controls whether EditorAddSongsDialog is shown; the pick row's add button sets it, and the
    // dialog's close callback clears it.
    var showDialog by remember { mutableStateOf(false) }
    // Non-null means a save was refused; the text is the message from generationBlockMessage, and
    // clearing it to null hides the alert.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EditorHeaderRow(album, onChange, onCancel)
        EditorPickRow(album, files, onChange) { showDialog = true }

        // The footer, and so the save button, only exists when the album has at least one track,
        // so an empty album can't reach validateAndSave from this screen.
        if (album.tracks.isEmpty()) {
            EditorEmptyHint(noPlaylist = files.isEmpty())
        } else {
            // weight(1f) gives the track list all vertical space left after the header, pick row
            // and footer, which keeps the footer on screen however long the list is.
            EditorTrackList(album, onChange, Modifier.weight(1f).fillMaxWidth())
            EditorFooterRow(onCancel) { validateAndSave(album, onSave) { errorMessage = it } }
        }
    }

    if (showDialog) {
        EditorAddSongsDialog(album, files, onChange) { showDialog = false }
    }

    if (errorMessage != null) {
        // Both dismissing and confirming reset errorMessage to null, and that is the only way the
        // alert closes.
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = { errorMessage = null }, content = EditorLambdas.errorDialogConfirmContent)
            },
            title = EditorLambdas.errorDialogTitle,
            text = { Text(errorMessage ?: "") },
        )
    }
}

@Composable
private fun EditorHeaderRow(
    album: AlbumDefinition,
    onChange: (AlbumDefinition) -> Unit,
    onBack: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = EditorLambdas.backButtonIcon)
            // The heading is chosen by whether the album has tracks, not by whether it was saved
            // before, so an existing album whose tracks were all removed shows the first heading.
            Text(
                text = if (album.tracks.isEmpty()) "新建歌曲集" else "编辑歌曲集",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        OutlinedTextField(
            value = album.name,
            onValueChange = { onTitleChanged(onChange, album, it) },
            label = EditorLambdas.albumNameLabel,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }
}

@Composable
private fun EditorPickRow(
    album: AlbumDefinition,
    files: List<File>,
    onChange: (AlbumDefinition) -> Unit,
    onAdd: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onAdd, content = EditorLambdas.addSongsButtonContent)
        // Adds every file not already in the album in one step; it is disabled when there are no
        // files to offer.
        OutlinedButton(
            onClick = { addFiles(album, files, onChange) },
            enabled = files.isNotEmpty(),
            content = EditorLambdas.addAllFilesButtonContent,
        )
    }
}

@Composable
private fun EditorEmptyHint(noPlaylist: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The extra line appears only when the file list itself is empty, i.e. the add buttons
        // have nothing to pick from.
        if (noPlaylist) {
            Text(
                "播放列表为空：请先在演唱台添加歌曲，再回到此处选歌。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "还没有歌曲。点上方「添加歌曲」勾选，或一键「添加整个歌单」。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun EditorTrackList(album: AlbumDefinition, onChange: (AlbumDefinition) -> Unit, modifier: Modifier) {
    Column(modifier = modifier) {
        val listState = rememberLazyListState()
        // weight(1f) inside this Column lets the list scroll in the space left over, while the
        // hint text below stays visible.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f).touchScrollable(listState),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            populateTrackList(album, onChange)
        }
        Text(
            text = "曲目顺序即合集播放顺序；音高适合调整伴奏升降调，人声音量用于平衡你的人声与伴奏的响度比例。",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun EditorFooterRow(onCancel: () -> Unit, onSave: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(onClick = onCancel, content = EditorLambdas.cancelButtonContent)
        // The spacer and the save button each take weight 1f, so the save button fills half of the
        // width left over after the cancel button.
        Spacer(Modifier.weight(1f))
        Button(onClick = onSave, modifier = Modifier.weight(1f), content = EditorLambdas.saveButtonContent)
    }
}

/**
 * Draws one track card; index is zero-based and count is the total number of tracks, both used
 * only for the shown position and for enabling the move buttons.
 */
@Composable
internal fun AlbumTrackRow(
    track: AlbumTrack,
    index: Int,
    count: Int,
    onTrackChange: (AlbumTrack) -> Unit,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TrackTitleRow(track, index, count, onMove, onRemove)
            TrackParamsRow(track, onTrackChange)
        }
    }
}

@Composable
private fun TrackTitleRow(
    track: AlbumTrack,
    index: Int,
    count: Int,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Shown position is one-based: index 0 displays "1".
        Text(
            "${index + 1}",
            modifier = Modifier.width(20.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
        // The label is the file name from songPath without its extension, e.g. a songPath ending
        // in song.mp3 shows "song".
        Text(
            text = File(track.songPath).nameWithoutExtension,
            modifier = Modifier.weight(1f).padding(end = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        IconButton(
            onClick = { onMove(-1) },
            modifier = Modifier.size(28.dp),
            enabled = index > 0,
            content = EditorLambdas.moveUpIcon,
        )
        IconButton(
            onClick = { onMove(1) },
            modifier = Modifier.size(28.dp),
            enabled = index < count - 1,
            content = EditorLambdas.moveDownIcon,
        )
        IconButton(onClick = onRemove, modifier = Modifier.size(28.dp), content = EditorLambdas.removeIcon)
    }
}

@Composable
private fun TrackParamsRow(track: AlbumTrack, onTrackChange: (AlbumTrack) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The reset action is enabled only while the value differs from zero; decrease and
        // increase stay enabled and clamp at the limits.
        ValueStepper(
            label = "音高",
            value = formatSemitones(track.pitchShift),
            onDecrease = { decreasePitch(onTrackChange, track) },
            onIncrease = { increasePitch(onTrackChange, track) },
            onReset = { resetPitch(onTrackChange, track) },
            enabled = track.pitchShift != 0,
        )
        ValueStepper(
            label = "人声音量",
            value = formatDecibels(track.vocalGainDb),
            onDecrease = { decreaseVolume(onTrackChange, track) },
            onIncrease = { increaseVolume(onTrackChange, track) },
            onReset = { resetVolume(onTrackChange, track) },
            enabled = track.vocalGainDb != 0f,
        )
    }
}

/**
 * Each row's callbacks capture `album` and `index` from this composition, so they are valid only
 * until the next change is applied and the list recomposes with the new album.
 */
private fun LazyListScope.populateTrackList(album: AlbumDefinition, onChange: (AlbumDefinition) -> Unit) {
    val tracks = album.tracks
    // Replace and remove rebuild the whole track list from a mutable copy and publish a new album;
    // the existing list is never mutated in place.
    itemsIndexed(tracks) { index, track ->
        AlbumTrackRow(
            track = track,
            index = index,
            count = tracks.size,
            onTrackChange = { updated ->
                val list = album.tracks.toMutableList()
                list[index] = updated
                onChange(album.copy(tracks = list))
            },
            onMove = { delta -> moveTrack(onChange, album, index, delta) },
            onRemove = {
                val list = album.tracks.toMutableList()
                list.removeAt(index)
                onChange(album.copy(tracks = list))
            },
        )
    }
}

// Saves the album unless generation is blocked; otherwise reports the blocking reason.
private fun validateAndSave(
    album: AlbumDefinition,
    onSave: (AlbumDefinition) -> Unit,
    setError: (String?) -> Unit,
) {
    // A null message means nothing blocks generation; any non-null text is shown to the user
    // instead of saving.
    val msg = generationBlockMessage(album.tracks)
    if (msg == null) onSave(album) else setError(msg)
}

private fun addFiles(
    album: AlbumDefinition,
    files: List<File>,
    onChange: (AlbumDefinition) -> Unit,
) {
    // Duplicates are judged by comparing each file's absolutePath with the stored songPath
    // strings. Example: tracks [/a] and files [/a, /b] add only /b.
    val existing = album.tracks.map { it.songPath }.toSet()
    val newTracks = files
        .filter { it.absolutePath !in existing }
        .map { AlbumTrack(songPath = it.absolutePath) }
    // When every file is already present, onChange is not called at all, so the caller sees no
    // update.
    if (newTracks.isNotEmpty()) {
        onChange(album.copy(tracks = album.tracks + newTracks))
    }
}

private fun onTitleChanged(
    onChange: (AlbumDefinition) -> Unit,
    album: AlbumDefinition,
    value: String,
) {
    onChange(album.copy(name = value))
}

/**
 * Moves the item rather than exchanging two slots: it removes at `from` and reinserts at `to`. For
 * a step of one this equals a swap, e.g. [A, B, C] with from 1, to 2 becomes [A, C, B].
 */
private fun swapTrack(
    onChange: (AlbumDefinition) -> Unit,
    album: AlbumDefinition,
    from: Int,
    to: Int,
) {
    // Out-of-range targets are ignored silently, e.g. moving index 0 up gives to = -1 and nothing
    // changes.
    if (to !in album.tracks.indices) return
    val list = album.tracks.toMutableList()
    val item = list.removeAt(from)
    list.add(to, item)
    onChange(album.copy(tracks = list))
}

private fun moveTrack(
    onChange: (AlbumDefinition) -> Unit,
    album: AlbumDefinition,
    from: Int,
    delta: Int,
) {
    // delta is -1 for up and +1 for down as sent by TrackTitleRow, so the target is always the
    // neighbouring slot.
    swapTrack(onChange, album, from, from + delta)
}

private fun decreasePitch(
    onChange: (AlbumTrack) -> Unit,
    track: AlbumTrack,
) {
    // Pitch stays within -12..12 semitones; at -12 a decrease computes -13, clamps back to -12,
    // and still calls onChange with an unchanged value.
    onChange(track.copy(pitchShift = (track.pitchShift - 1).coerceIn(-12, 12)))
}

private fun increasePitch(
    onChange: (AlbumTrack) -> Unit,
    track: AlbumTrack,
) {
    onChange(track.copy(pitchShift = (track.pitchShift + 1).coerceIn(-12, 12)))
}

private fun decreaseVolume(
    onChange: (AlbumTrack) -> Unit,
    track: AlbumTrack,
) {
    // Vocal gain moves in 1 dB steps clamped to -12..12 dB; for example 11.5 + 1 gives 12.5, which
    // clamps to 12.
    onChange(track.copy(vocalGainDb = (track.vocalGainDb - 1f).coerceIn(-12f, 12f)))
}

private fun increaseVolume(
    onChange: (AlbumTrack) -> Unit,
    track: AlbumTrack,
) {
    onChange(track.copy(vocalGainDb = (track.vocalGainDb + 1f).coerceIn(-12f, 12f)))
}

private fun resetPitch(
    onChange: (AlbumTrack) -> Unit,
    track: AlbumTrack,
) {
    // Reset sets the shift straight to 0 rather than stepping toward it.
    onChange(track.copy(pitchShift = 0))
}

private fun resetVolume(
    onChange: (AlbumTrack) -> Unit,
    track: AlbumTrack,
) {
    // Sets the gain to exactly 0f, which is the value TrackParamsRow checks to disable this reset.
    onChange(track.copy(vocalGainDb = 0f))
}
