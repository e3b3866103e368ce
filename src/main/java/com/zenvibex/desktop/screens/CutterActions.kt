/*
 * Runs audio analysis off the UI thread and keeps an undo and redo history of cut-point lists held
 * in Compose state. The history helpers keep no state of their own: callers pass the same two
 * ArrayDeques and two Boolean flags into every call. Each helper updates the flags together with
 * the deques. ExportFolders asks for a directory with a Swing chooser and stores the chosen path
 * in DesktopPreferences for the next time.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.audio.platform.CutterAudio
import com.zenvibex.audio.platform.SilentSegment
import com.zenvibex.core.audio.SilenceDetector
import com.zenvibex.core.model.CutPoint
import com.zenvibex.core.model.WaveformPeaks
import java.io.File
import javax.swing.JFileChooser
import kotlin.collections.ArrayDeque
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程分析 [path]，结果在调用方的上下文交给 [onResult]；[durationMs] ≤ 0 时用解码所得时长。
 * 出错时交给 [onError]；无论成败最后都清除忙碌状态。
 */
internal suspend fun runCutAnalysis(
    path: String,
    sensitivity: SilenceDetector.Sensitivity,
    durationMs: Long,
    isAnalyzing: (Boolean) -> Unit,
    onResult: (CutterAudio.AudioMeta, WaveformPeaks, List<CutPoint>, List<SilentSegment>) -> Unit,
    onError: (String) -> Unit,
) {
    // This is set before the try, so the finally block resets it on success, on failure and on
    // cancellation alike.
    isAnalyzing(true)
    try {
        val analysis = withContext(Dispatchers.IO) { CutterAudio.analyze(path, sensitivity) }
        // For example, a durationMs of 180000 replaces the decoded duration, while 0 keeps
        // analysis.meta unchanged.
        val meta = if (durationMs > 0) analysis.meta.copy(durationMs = durationMs) else analysis.meta
        onResult(meta, analysis.peaks, analysis.cutPoints, analysis.silentSegments)
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this rethrow a cancelled analysis
        // would be reported as a failure and the cancellation would be swallowed.
        throw e
    } catch (e: Exception) {
        onError("分析失败：${e.message}")
    } finally {
        isAnalyzing(false)
    }
}

/**
 * 切割点历史：撤销栈的末项就是当前列表，所以有两项以上才能撤销。
 * 记入 [owner] 的当前列表并清空重做栈。
 */
internal fun pushHistory(
    owner: MutableState<List<CutPoint>>,
    undo: ArrayDeque<List<CutPoint>>,
    redo: ArrayDeque<List<CutPoint>>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
) {
    // This pushes whatever list owner holds at call time, so owner must already hold the new list
    // when this runs.
    undo.addLast(owner.value)
    redo.clear()
    // For example, the first push leaves one snapshot, so canUndo is false; the second push makes
    // it true.
    canUndo.value = undo.size > 1
    canRedo.value = false
}

/** 换成 [newList] 并记入历史。 */
internal fun updateCutPoints(
    owner: MutableState<List<CutPoint>>,
    undo: ArrayDeque<List<CutPoint>>,
    redo: ArrayDeque<List<CutPoint>>,
    cutPoints: MutableState<List<CutPoint>>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    newList: List<CutPoint>,
) {
    // cutPoints is set before the push, so the pushed snapshot is newList only when callers pass
    // the same state as both owner and cutPoints.
    cutPoints.value = newList
    pushHistory(owner, undo, redo, canUndo, canRedo)
}

/** 撤销：当前列表移入重做栈，回到上一项。 */
internal fun undoCutPoints(
    cutPoints: MutableState<List<CutPoint>>,
    undo: ArrayDeque<List<CutPoint>>,
    redo: ArrayDeque<List<CutPoint>>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
) {
    if (undo.size < 2) return
    // For example, undo [A, B, C] with an empty redo becomes undo [A, B] and redo [C], and the
    // shown list becomes B.
    redo.addLast(undo.removeLast())
    cutPoints.value = undo.last()
    canUndo.value = undo.size > 1
    canRedo.value = true
}

/** 重做：取回最近撤销的列表。 */
internal fun redoCutPoints(
    cutPoints: MutableState<List<CutPoint>>,
    undo: ArrayDeque<List<CutPoint>>,
    redo: ArrayDeque<List<CutPoint>>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
) {
    // An empty redo stack makes this a no-op that leaves every flag as it was.
    val next = redo.removeLastOrNull() ?: return
    // Adding the list back to undo keeps undo's last item equal to the list on screen.
    undo.addLast(next)
    cutPoints.value = next
    canUndo.value = undo.size > 1
    canRedo.value = redo.isNotEmpty()
}

/** 分割段的导出目录。 */
object ExportFolders {
    private const val PREF_KEY = "cutterExportDir"

    /** 目录选择框从上次的目录（否则主目录）打开，选定后记住；取消返回 null。 */
    fun getExportFolder(): File? {
        // A stored path that is no longer a directory is ignored, so the chooser falls back to the
        // home folder.
        val last = DesktopPreferences.getPreference(PREF_KEY)?.let(::File)?.takeIf { it.isDirectory }
        val chooser = JFileChooser(last ?: File(System.getProperty("user.home"))).apply {
            dialogTitle = "选择导出文件夹"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        // Any result other than approval returns null and leaves the stored folder unchanged.
        if (chooser.showDialog(null, "导出到此处") != JFileChooser.APPROVE_OPTION) return null
        return chooser.selectedFile.also { DesktopPreferences.setPreference(PREF_KEY, it.absolutePath) }
    }
}
