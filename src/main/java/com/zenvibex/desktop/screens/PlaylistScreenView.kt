/*
 * Draws the playlist window: a header bar, then either the song rows or a task center, with one
 * snackbar host laid over both. The header and rows only invoke nullable callbacks on
 * PlaylistWindowState, so while those are unset the actions are disabled or do nothing. Rows take
 * tags from the library store's rows flow, load size and duration into a state map, and on removal
 * flag the song in the music repository behind an undo snackbar. The task center reads
 * LibraryScanner counters and the preprocess entries, and sends retry or cancel to BackfillState
 * by song path.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenvibex.core.data.repository.LibraryStore
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.desktop.BackfillState
import com.zenvibex.desktop.LibraryScanner
import com.zenvibex.desktop.PreprocessEntry
import com.zenvibex.desktop.TaskState
import com.zenvibex.desktop.scrollbar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * 播放列表窗口的内容：顶栏（添加文件/文件夹、清空、任务中心），下面是歌曲行或任务中心。
 * 行上的操作调 [PlaylistWindowState] 上由演唱台绑定的回调；未绑定时按钮不可用。
 * 每行另有大小与时长、自动/自定义标签；移除的歌在音乐库标「已移除」（重扫不再加回），可撤销。
 */
@Composable
internal fun PlaylistScreen(
    playlistState: PlaylistWindowState,
    backfillState: BackfillState,
    libraryScanner: LibraryScanner,
) {
    // Tied to this composition, so its coroutines are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Scope and snackbar state live at this level rather than in PlaylistRows, so a pending undo
    // snackbar survives switching to the task center and back.
    val snackbar = remember { SnackbarHostState() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (playlistState.showTaskCenter) "任务中心" else "播放列表（${playlistState.playlist.size}）",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // The add and clear buttons are disabled while their callback is null.
            IconButton(onClick = { playlistState.onAddFile?.invoke() }, enabled = playlistState.onAddFile != null) {
                Icon(Icons.Default.Add, contentDescription = "添加文件")
            }
            IconButton(onClick = { playlistState.onAddFolder?.invoke() }, enabled = playlistState.onAddFolder != null) {
                Icon(Icons.Default.CreateNewFolder, contentDescription = "添加文件夹")
            }
            IconButton(onClick = { playlistState.onClear?.invoke() }, enabled = playlistState.onClear != null) {
                Icon(Icons.Default.DeleteSweep, contentDescription = "清空")
            }
            // Only flips the local flag; the icon is also tinted while a scan runs, so a busy
            // scanner shows even with the playlist in view.
            IconButton(onClick = { playlistState.showTaskCenter = !playlistState.showTaskCenter }) {
                Icon(
                    Icons.AutoMirrored.Filled.Assignment,
                    contentDescription = "任务中心",
                    tint = if (playlistState.showTaskCenter || libraryScanner.isBusy) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        HorizontalDivider()
        // The weighted box takes all height left under the header; the snackbar host comes after
        // the content, so it is drawn on top of it.
        Box(Modifier.weight(1f)) {
            if (playlistState.showTaskCenter) {
                TaskCenter(playlistState, backfillState, libraryScanner)
            } else {
                PlaylistRows(playlistState, scope, snackbar)
            }
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun PlaylistRows(playlistState: PlaylistWindowState, scope: CoroutineScope, snackbar: SnackbarHostState) {
    val files = playlistState.playlist
    // Both repositories are fetched from Koin once for this composition's lifetime.
    val music = remember { KoinPlatform.getKoin().get<MusicRepository>() }
    val library by remember { KoinPlatform.getKoin().get<LibraryStore>().rows }.collectAsState()
    // Size and duration per file, kept across playlist changes.
    val metas = remember { mutableStateMapOf<File, FileMeta>() }
    // Keyed on a copy of the list, so any change in contents restarts the load; only files without
    // a cached entry are passed on, so a reorder reads nothing new.
    LaunchedEffect(files.toList()) { loadFileMetaIntoMap(files.filter { it !in metas }, metas) }
    // The file the tag dialog targets; null means no dialog is shown.
    var tagFile by remember { mutableStateOf<File?>(null) }
    // Confirm calls onAdd and then onDismiss, so the dialog closes as soon as the tag write is
    // launched.
    tagFile?.let { file -> CustomTagDialog(onAdd = { tag -> scope.launch { addCustomTagToFile(file, tag) } }, onDismiss = { tagFile = null }) }
    // Everything above still runs for an empty list, so the meta cache and the dialog survive the
    // list emptying.
    if (files.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("播放列表为空：点 ＋ 添加歌曲，或添加文件夹扫描导入。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }
    val listState = rememberLazyListState()
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize().scrollbar(listState)) {
        // Keys are absolute paths; lazy list keys must be unique, so the same path may appear only
        // once in the playlist.
        itemsIndexed(files, key = { _, file -> file.absolutePath }) { index, file ->
            val current = index == playlistState.currentIndex
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (current) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
                    .clickable { playlistState.onItemPlay?.invoke(index) }
                    .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shown 1-based in a fixed 28dp column, which RowTags matches with its start
                    // padding.
                    Text("${index + 1}", modifier = Modifier.width(28.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Column(Modifier.weight(1f)) {
                        Text(
                            file.nameWithoutExtension,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                        // Looked up by absolute path; a file with no entry shows no badges.
                        playlistState.preprocessEntries[file.absolutePath]?.let { StatusBadges(it) }
                    }
                    // Enabled by position alone: in a 5-song list index 0 cannot move up and index
                    // 4 cannot move down; a null callback turns the click into a no-op.
                    val canUp = index > 0
                    IconButton(onClick = { playlistState.onMoveUp?.invoke(index) }, enabled = canUp) { MoveUpIcon(canUp).compose() }
                    val canDown = index < files.lastIndex
                    IconButton(onClick = { playlistState.onMoveDown?.invoke(index) }, enabled = canDown) { MoveDownIcon(canDown).compose() }
                    IconButton(onClick = { playlistState.onRemoveOrDelete?.invoke(index) }, enabled = playlistState.onRemoveOrDelete != null) {
                        Icon(Icons.Default.Delete, contentDescription = "删除")
                    }
                    // Always enabled; with onRemove unset the click returns at once.
                    IconButton(onClick = {
                        val remove = playlistState.onRemove ?: return@IconButton
                        remove(index)
                        scope.launch {
                            // A file not yet in the library is imported so there is an id to flag;
                            // if both calls return null, the removal stands but nothing is flagged
                            // and no snackbar appears.
                            val song = music.getSongByPath(file.absolutePath) ?: music.importSong(file.absolutePath) ?: return@launch
                            music.setSongRemoved(song.id, true)
                            // Suspends until the long snackbar ends; only the undo action restores
                            // the song, and a timeout or dismissal keeps the removal.
                            val undo = snackbar.showSnackbar("已移除「${file.nameWithoutExtension}」", actionLabel = "撤销", duration = SnackbarDuration.Long)
                            if (undo == SnackbarResult.ActionPerformed) restoreSongToPlaylist(music, song, playlistState)
                        }
                    }) {
                        Icon(Icons.Default.Close, contentDescription = "移除")
                    }
                }
                // Linear scan of library rows by path for each item; with no matching row both tag
                // lists are empty.
                val row = library.firstOrNull { it.song.filePath == file.absolutePath }
                RowTags(
                    meta = metas[file],
                    tags = SongTags(row?.autoTags.orEmpty(), row?.song?.customTags.orEmpty()),
                    onRemoveTag = { tag -> scope.launch { removeCustomTagFromFile(file, tag) } },
                    onAddTag = { tagFile = file },
                )
            }
        }
    }
}

/** 行下方：大小与时长，自动标签，自定义标签（点一下去掉）和「＋标签」。 */
@Composable
private fun RowTags(meta: FileMeta?, tags: SongTags, onRemoveTag: (String) -> Unit, onAddTag: () -> Unit) {
    // Chips wrap onto further lines when the width runs out; the 28dp start padding keeps them
    // under the title, past the index column.
    FlowRow(
        modifier = Modifier.padding(start = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // One chip style shared by auto tags, custom tags and the add button.
        val chip = Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 1.dp)
        meta?.let {
            // A missing duration shows --:--; with no meta loaded yet the whole size line is left
            // out.
            val duration = it.durationMs?.let(MediaFiles::formatDuration) ?: "--:--"
            // Size in units of 1,048,576 bytes with one decimal, so 5,242,880 bytes prints 5.0 MB;
            // String.format uses the default locale, so the decimal separator follows it.
            Text("%.1f MB · %s".format(it.sizeBytes / 1048576.0, duration), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        tags.autoTags.forEach { Text(it, style = MaterialTheme.typography.labelSmall, modifier = chip) }
        // Only custom tags are removable, by tapping them; clickable comes before the chip
        // styling, so the padded chip is the tap area.
        tags.customTags.forEach { tag ->
            Text("$tag ×", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable { onRemoveTag(tag) }.then(chip))
        }
        // Always shown, even with no tags, since it is the only way to open the tag dialog.
        Text("＋标签", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.clickable(onClick = onAddTag).then(chip))
    }
}

/** 给歌加一个自定义标签。 */
@Composable
private fun CustomTagDialog(onAdd: (String) -> Unit, onDismiss: () -> Unit) {
    // Starts empty each time the dialog enters composition, which happens anew after tagFile has
    // been null.
    var text by remember { mutableStateOf("") }
    // Confirm passes the trimmed text and is disabled for blank input, so onAdd never gets an
    // empty or whitespace-only tag.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加标签") },
        text = { OutlinedTextField(text, { text = it }, label = { Text("标签") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onAdd(text.trim()); onDismiss() }, enabled = text.isNotBlank()) { Text("添加") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 预处理状态徽标：排队中/处理中/可播放（含歌词）/失败/纯音乐，以及串烧长曲。 */
@Composable
private fun StatusBadges(entry: PreprocessEntry) {
    // Label and color pairs: up to two from the state, plus a medley badge regardless of state; an
    // unprocessed non-medley entry yields an empty row.
    val labels = buildList {
        when (entry.state) {
            TaskState.UNPROCESSED -> {}
            TaskState.PENDING -> add("排队中" to MaterialTheme.colorScheme.onSurfaceVariant)
            // Scaled to percent and truncated, so progress 0.456 shows 45%.
            TaskState.RUNNING -> add("处理中 ${(entry.progress * 100).toInt()}%" to MaterialTheme.colorScheme.tertiary)
            TaskState.READY -> {
                add("可播放" to MaterialTheme.colorScheme.primary)
                // The lyrics badge can appear only next to the ready badge.
                if (entry.lyricsReady) add("歌词" to MaterialTheme.colorScheme.primary)
            }
            TaskState.FAILED -> add("失败" to MaterialTheme.colorScheme.error)
            TaskState.SKIPPED_INSTRUMENTAL -> add("纯音乐" to MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (entry.isMedley) add("串烧" to MaterialTheme.colorScheme.secondary)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        labels.forEach { (label, color) ->
            Text(
                label,
                color = color,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .background(color.copy(alpha = 0.12f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
            )
        }
    }
}

/** 任务中心：文件夹扫描的进度计数，以及伴奏处理队列里未完成的歌（取消 / 重试）。 */
@Composable
private fun TaskCenter(playlistState: PlaylistWindowState, backfillState: BackfillState, scanner: LibraryScanner) {
    // Only pending, running or failed entries get rows; sortedBy on a Boolean puts false first, so
    // running entries lead and the stable sort keeps the rest in their order.
    val open = playlistState.preprocessEntries.values
        .filter { it.state == TaskState.PENDING || it.state == TaskState.RUNNING || it.state == TaskState.FAILED }
        .sortedBy { it.state != TaskState.RUNNING }
    val listState = rememberLazyListState()
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().scrollbar(listState).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Scan status and the processing summary share one header item, so they scroll together
        // with the rows.
        item {
            Text("文件夹扫描", style = MaterialTheme.typography.titleSmall)
            if (scanner.isBusy) {
                // A null currentPath is shown as waiting.
                Text("正在扫描：${scanner.currentPath ?: "等待中"}", maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("已遍历 ${scanner.walkedDirs} 个文件夹、${scanner.walkedFiles} 个文件；已检测 ${scanner.probedDirs} 个文件夹、${scanner.probedFiles} 个文件")
                scanner.status?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                if (scanner.pendingPaths.isNotEmpty()) Text("排队中的文件夹：${scanner.pendingPaths.size} 个")
            } else {
                Text("没有进行中的扫描", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Shown whether or not a scan is running.
            Text("本次已新增 ${scanner.addedCount} 首")
            OutlinedButton(
                onClick = { playlistState.onAddFolder?.invoke() },
                enabled = playlistState.onAddFolder != null,
                modifier = Modifier.padding(vertical = 4.dp),
            ) { Text("扫描文件夹") }
            HorizontalDivider()
            // Counts cover all entries, not just the listed ones, so ready ones are counted though
            // they get no row; unprocessed and instrumental-skip entries appear in no count.
            val entries = playlistState.preprocessEntries.values
            Text(
                "伴奏处理：处理中 ${entries.count { it.state == TaskState.RUNNING }} · 排队 ${entries.count { it.state == TaskState.PENDING }}" +
                    " · 失败 ${entries.count { it.state == TaskState.FAILED }} · 已完成 ${entries.count { it.state == TaskState.READY }}",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        items(open, key = { it.songPath }) { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(File(entry.songPath).nameWithoutExtension, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    when (entry.state) {
                        TaskState.RUNNING -> {
                            entry.stage?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                            // The optional stage text sits above a bar driven by progress.
                            LinearProgressIndicator(progress = { entry.progress }, modifier = Modifier.fillMaxWidth())
                        }
                        // A null error reads as an unknown reason.
                        TaskState.FAILED -> Text("失败：${entry.error ?: "未知原因"}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                        else -> Text("排队中", style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Failed entries offer retry; pending and running ones offer cancel, each
                // addressed by song path.
                if (entry.state == TaskState.FAILED) {
                    TextButton(onClick = { backfillState.retry(entry.songPath) }) { Text("重试") }
                } else {
                    TextButton(onClick = { backfillState.cancel(entry.songPath) }) { Text("取消") }
                }
            }
        }
    }
}
