/*
 * Builds a tab with two cards: a voice conversion form for one chosen audio file, and a cover card
 * that manages voice profiles and queues whole-song jobs. The form's choices live in remembered
 * MutableState holders. The converter is rebuilt whenever the engine choice changes, and it is
 * prepared once per converter instance. Its engineState flow decides whether the base-model card
 * or an error line is shown below the form. The start button clears the old output and status,
 * then launches runVoiceConversion in the composition's scope and hands it those state holders.
 * The small read and set helpers at the end wrap access to the same kind of holders.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.audio.platform.VoiceEngineKind
import com.zenvibex.audio.platform.VoiceEngineState
import com.zenvibex.audio.platform.createVoiceConverter
import com.zenvibex.audio.svc.DesktopSvcConversionQueue
import com.zenvibex.audio.svc.DesktopVoiceProfileStore
import com.zenvibex.audio.svc.SvcJobState
import com.zenvibex.desktop.tabContent
import java.io.File
import kotlinx.coroutines.launch

/**
 * Indexed by the quality state, so chip position i selects quality value i.
 */
private val qualityLabels = listOf("快速", "标准", "高质量")

/**
 * 工具箱「嗓音转换」：选音频、引擎与质量后转换人声（底座模型缺失时显示下载卡片）；
 * 下方「AI 翻唱」用声音档案把整首歌翻唱成自己的声音，任务在后台队列依次执行。
 */
@Composable
fun VoiceTab(queue: DesktopSvcConversionQueue, profiles: DesktopVoiceProfileStore) {
    val scope = rememberCoroutineScope()
    // Resolves the model directory under the user's home, or under the working directory when that
    // property is null, and keeps the path for the life of the composition.
    val modelDir = remember { File(System.getProperty("user.home") ?: ".", ".zenvibex/voice-models").absolutePath }
    var input by remember { mutableStateOf<File?>(null) }
    val engine = remember { mutableStateOf(VoiceEngineKind.SOULX) }
    // Holds an index into qualityLabels, so the default 1 selects the middle label.
    val quality = remember { mutableStateOf(1) }
    // While true, it disables file picking, the engine radios, the quality chips and the start
    // button, and it shows the progress bar. This file only reads it and passes it to
    // runVoiceConversion.
    val busy = remember { mutableStateOf(false) }
    val outputPath = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf("") }
    // Keyed on the engine value, so choosing another engine creates a new converter. That also
    // restarts the LaunchedEffect below and collects the new converter's engineState.
    val converter = remember(engine.value) { createVoiceConverter(engine.value) }
    val engineState by converter.engineState.collectAsState()
    // 进入时先准备一次引擎，底座模型缺失即显示下载卡片
    LaunchedEffect(converter) { runCatching { converter.prepare(modelDir) } }

    Column(
        modifier = Modifier.fillMaxWidth().tabContent().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("嗓音转换", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A cancelled pick returns null and leaves the previous input in place.
                    Button(onClick = { MediaFiles.pickMediaFile()?.let { input = it } }, enabled = !busy.value) { Text("选择音频") }
                    Text(input?.name ?: "未选择文件", style = MaterialTheme.typography.bodyMedium)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("引擎：", style = MaterialTheme.typography.bodyMedium)
                    // Adds one radio button per enum entry. SOULX gets its own label, and every
                    // other kind gets the RVC label.
                    VoiceEngineKind.entries.forEach { kind ->
                        RadioButton(selected = engine.value == kind, onClick = { engine.value = kind }, enabled = !busy.value)
                        Text(if (kind == VoiceEngineKind.SOULX) "SoulX 质量档" else "RVC 实时档", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("质量：", style = MaterialTheme.typography.bodyMedium)
                    qualityLabels.forEachIndexed { i, label ->
                        FilterChip(selected = quality.value == i, onClick = { quality.value = i }, label = { Text(label) }, enabled = !busy.value)
                    }
                }
                // Clearing the output path and status first means no result from an earlier run
                // stays visible. The early return covers a null input, although the button is also
                // disabled in that case.
                Button(
                    onClick = {
                        val path = input?.absolutePath ?: return@Button
                        setOutputPath(outputPath, null)
                        setStatus(status, "")
                        scope.launch { runVoiceConversion(converter, path, busy, quality, outputPath, engine, status) }
                    },
                    enabled = input != null && !busy.value,
                ) { Text("开始转换") }
                // Shows an indeterminate bar, because no progress value is read in this file.
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                outputPath.value?.let { Text("已输出：$it", style = MaterialTheme.typography.bodySmall) }
                if (status.value.isNotEmpty()) {
                    Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Copies the delegated value into a local so the is-checks and the cast below can
        // smart-cast it.
        val state = engineState
        // In the three Nc states, the base-model card is shown, and its action installs models
        // into the same directory that prepare used. A failed install is reported through the
        // status line of the form above.
        if (state is VoiceEngineState.NcModelsMissing || state is VoiceEngineState.NcDownloading || state is VoiceEngineState.NcExporting) {
            NcModelCard(state) {
                scope.launch {
                    runCatching { converter.installBaseModels(modelDir) }
                        .onFailure { setStatus(status, "底座模型安装失败：${it.message}") }
                }
            }
        }
        (state as? VoiceEngineState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The cover card does not depend on the conversion form's state.
        CoverCard(queue, profiles)
    }
}

/** AI 翻唱：声音档案（由样本音频建立）与翻唱任务列表。 */
@Composable
private fun CoverCard(queue: DesktopSvcConversionQueue, store: DesktopVoiceProfileStore) {
    // store.list() is read once and then only refreshed by hand after an add or a remove, because
    // the store is not observed. The selection defaults to the first profile, so an empty store
    // leaves it null and disables the cover button.
    val jobs by queue.jobs.collectAsState()
    var profiles by remember { mutableStateOf(store.list()) }
    var selected by remember { mutableStateOf(profiles.firstOrNull()?.id) }
    var message by remember { mutableStateOf<String?>(null) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("AI 翻唱", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                "用一段自己的清唱建立声音档案，再选歌翻唱：分离人声、按档案音域转换并与伴奏混音。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            profiles.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = selected == p.id, onClick = { selected = p.id })
                    // Shows the median pitch truncated to whole hertz, for example 220.7 becomes
                    // 220.
                    Text("${p.name}（约 ${p.medianF0Hz.toInt()} Hz）", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = {
                        store.remove(p.id)
                        profiles = store.list()
                    }) { Text("删除") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Names the profile after the sample file without its extension and builds it from
                // that single path. On success it selects the new profile and clears any old
                // error.
                OutlinedButton(onClick = {
                    val sample = MediaFiles.pickMediaFile() ?: return@OutlinedButton
                    runCatching { store.add(sample.nameWithoutExtension, listOf(sample.absolutePath)) }
                        .onSuccess { profiles = store.list(); selected = it.id; message = null }
                        .onFailure { message = "建立声音档案失败：${it.message}" }
                }) { Text("添加声音档案") }
                // Queues the song with the selected profile id. The return on a null selection
                // backs up the disabled state.
                Button(onClick = {
                    val song = MediaFiles.pickMediaFile() ?: return@Button
                    queue.enqueue(song.absolutePath, selected ?: return@Button)
                }, enabled = selected != null) { Text("选歌翻唱") }
            }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Renders one line per job. Progress is scaled as a fraction, so 0.426 shows as 42%.
            jobs.forEach { job ->
                val label = when (job.state) {
                    SvcJobState.QUEUED -> "排队中"
                    SvcJobState.RUNNING -> "翻唱中 ${(job.progress * 100).toInt()}%"
                    SvcJobState.DONE -> "已完成：${job.outputPath}"
                    SvcJobState.FAILED -> "失败：${job.error}"
                }
                Text("${File(job.songPath).nameWithoutExtension} · $label", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Read a holder's current value without delegated access.
 */
internal fun readQuality(state: MutableState<Int>): Int = state.value

internal fun readEngine(state: MutableState<VoiceEngineKind>): VoiceEngineKind = state.value

/**
 * Write a new value into a holder, so callers outside the composable can update the same state it
 * renders.
 */
internal fun setOutputPath(state: MutableState<String?>, value: String?) {
    state.value = value
}

internal fun setStatus(state: MutableState<String>, value: String) {
    state.value = value
}
