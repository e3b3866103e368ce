/*
 * Shows the medley tab of the toolbox: a list of saved medleys from MedleyListViewModel, a button
 * that opens the editor for a new medley, and a dialog that renames or deletes one. A local flag
 * swaps the whole tab for PreferenceSettingsPage, whose content comes from
 * PreferenceSettingsViewModel. The list refreshes each time the tab enters composition. Tapping a
 * row opens the editor with the medley's id, and the edit action stores the medley as selected,
 * which shows the dialog. showChipsCard and narrativeArcLabel are shared helpers, and the editor's
 * arrangement card uses narrativeArcLabel too.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.core.audio.medley.analysis.NarrativeArc
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.desktop.scrollbar
import com.zenvibex.feature.medley.MedleyListViewModel
import com.zenvibex.feature.medley.preferences.MedleyUserPreferences
import com.zenvibex.feature.medley.preferences.PreferenceSettingsViewModel
import org.koin.core.context.GlobalContext

/**
 * 工具箱“串烧”标签：已保存的串烧列表（打开 → 编辑器，编辑 → 改名/删除），新建串烧，偏好设置页。
 * [onOpenEditor] 收到串烧 id，新建时为 null。
 */
@Composable
fun MedleyTab(onOpenEditor: (String?) -> Unit) {
    val showPreferences = remember { mutableStateOf(false) }
    // Because of this early return, the values remembered further down leave the composition while
    // preferences are open. Returning to the list therefore recreates them, clears the selection,
    // resets the scroll position and runs refresh again.
    if (showPreferences.value) {
        PreferenceSettingsPage(onBack = { showPreferences.value = false })
        return
    }
    val viewModel = remember { GlobalContext.get().get<MedleyListViewModel>() }
    // The Unit key runs refresh once each time this part of the tab enters composition.
    LaunchedEffect(Unit) { viewModel.refresh() }
    val sequences = viewModel.sequences.collectAsState()
    val selected = remember { mutableStateOf<MedleySequence?>(null) }
    val listState = rememberLazyListState()

    Column(Modifier.fillMaxSize().padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text("串烧", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(
                    "从音乐库挑几首歌，各取最精彩的一段，按情绪走向串成一首连续的歌。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedButton(onClick = { showPreferences.value = true }) {
                Icon(Icons.Default.Settings, null)
                Spacer(Modifier.width(8.dp))
                Text("偏好设置")
            }
            Button(onClick = { onOpenEditor(null) }) {
                Icon(Icons.Default.Add, null)
                Spacer(Modifier.width(8.dp))
                Text("新建串烧")
            }
        }
        if (sequences.value.isEmpty()) {
            Text("还没有串烧，点“新建串烧”开始。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The row content is rebuilt from the current list on every recomposition.
        val content = SequenceItemContent(sequences.value, onOpenEditor, selected)
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f).scrollbar(listState),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are medley ids, so rows keep their identity when the list changes.
            items(sequences.value.size, key = { sequences.value[it].id }) { i -> content(this, i) }
        }
    }

    // A non-null selection shows the dialog, and every action below clears it again.
    selected.value?.let { sequence ->
        val name = remember(sequence.id) { mutableStateOf(sequence.name) }
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text("编辑串烧") },
            text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("名称") }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = { viewModel.rename(sequence.id, name.value); selected.value = null }) { Text("保存") }
            },
            dismissButton = {
                Row {
                    // Deletion runs directly from this button, and the selection is cleared in the
                    // same click.
                    TextButton(onClick = { viewModel.delete(sequence.id); selected.value = null }) {
                        Text("删除", color = MaterialTheme.colorScheme.error)
                    }
                    TextButton(onClick = { selected.value = null }) { Text("取消") }
                }
            },
        )
    }
}

/** 串烧列表的一行：名称、歌曲数与启用段的总长；点击打开，铅笔编辑。 */
@Composable
fun SequenceItem(sequence: MedleySequence, onOpen: () -> Unit, onEdit: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sequence.name, fontWeight = FontWeight.Medium)
                // The song count includes every segment but the time sums only enabled ones: five
                // segments with two disabled show 5 首 and the length of three.
                val totalMs = sequence.segments.filter { it.enabled }.sumOf { it.durationMs }
                Text(
                    "${sequence.segments.size} 首 · 时长 ${MediaFiles.formatDuration(totalMs)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, "编辑") }
        }
    }
}

/** 串烧偏好设置页：返回箭头与偏好叙事弧线。 */
@Composable
internal fun PreferenceSettingsPage(onBack: () -> Unit) {
    // remember keeps the first instance resolved from Koin while the page is composed.
    val viewModel = remember { GlobalContext.get().get<PreferenceSettingsViewModel>() }
    val state = viewModel.preferences.collectAsState()
    // The content object is built once per view model and keeps reading the same collected state.
    val content = remember(viewModel) { NarrativeArcItemContent(viewModel, state) }
    Column(Modifier.fillMaxSize().padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = PreferenceSettingsSingletons.backIconLambda)
            Text("串烧偏好设置", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // The list holds a single item, the narrative-arc card.
            item { with(content) { RenderArcItem() } }
        }
    }
}

/** 一张选项卡片：标题、说明与一排单选的 FilterChip。 */
@Composable
fun showChipsCard(title: String, desc: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Exactly one chip is highlighted when selected equals one of the options, and none when it
    // matches no option.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                options.forEach { option ->
                    FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) })
                }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a NarrativeArc constant stops compilation until a label
 * is added here.
 */
fun narrativeArcLabel(arc: NarrativeArc): String = when (arc) {
    NarrativeArc.BUILD_UP -> "渐入高潮"
    NarrativeArc.PEAK_MIDDLE -> "中段高潮"
    NarrativeArc.WAVE -> "起伏交替"
    NarrativeArc.STEADY -> "平稳衔接"
}

/**
 * Returns the current snapshot of the collected preferences.
 */
fun currentPreferences(state: State<MedleyUserPreferences>): MedleyUserPreferences = state.value
