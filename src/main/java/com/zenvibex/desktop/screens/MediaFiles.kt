/*
 * Finds, filters and picks local audio and video files for the desktop screens, and formats
 * playback times. Both scan entry points run the same two passes in order: walk collects candidate
 * files per directory in breadth-first order, then probe keeps only readable, non-empty ones and
 * sorts them by path. Each pass reports through the shared onProgress callback with its own
 * ScanMode, so callers can tell the phases apart. The two pickers open modal Swing choosers, and
 * the file picker filters on the same extension set the scan uses.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.core.model.MediaKind
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** 媒体文件：目录扫描、文件/文件夹选择与时长显示。 */
object MediaFiles {
    /**
     * Union of the audio and video extension sets; it drives both isMediaFile and the file
     * chooser's filter.
     */
    private val MEDIA_EXTENSIONS = MediaKind.AUDIO_EXTENSIONS + MediaKind.VIDEO_EXTENSIONS

    /**
     * The extension is lowercased before the lookup, and directories never match because of the
     * isFile check.
     */
    fun isMediaFile(file: File): Boolean = file.isFile && file.extension.lowercase() in MEDIA_EXTENSIONS

    /** 只扫描 [dir] 本层。 */
    fun scanDirectory(
        dir: File,
        onProgress: (ScanMode, Int, Int, String) -> Unit = { _, _, _, _ -> },
    ): List<File> = probe(walk(dir, recursive = false, onProgress), onProgress)

    /** 扫描 [dir] 整棵目录树。 */
    fun scanDirectoryRecursive(
        dir: File,
        onProgress: (ScanMode, Int, Int, String) -> Unit = { _, _, _, _ -> },
    ): List<File> = probe(walk(dir, recursive = true, onProgress), onProgress)

    /** 遍历目录，按目录分组收集候选媒体文件；报告（已遍历目录数, 已找到文件数）。 */
    private fun walk(
        root: File,
        recursive: Boolean,
        onProgress: (ScanMode, Int, Int, String) -> Unit,
    ): Map<File, List<File>> {
        // A linked map keeps directories in visit order, so probe reports them in the same
        // breadth-first sequence.
        val found = linkedMapOf<File, List<File>>()
        val pending = ArrayDeque<File>()
        // A root that is not a directory leaves the queue empty, so the result is an empty map.
        if (root.isDirectory) pending.add(root)
        var count = 0
        while (pending.isNotEmpty()) {
            val dir = pending.removeFirst()
            // listFiles returns null for unreadable directories; that case becomes an empty list
            // and the directory is still recorded with no files.
            val children = dir.listFiles()?.sortedBy { it.name.lowercase() } ?: emptyList()
            val media = children.filter { isMediaFile(it) }
            found[dir] = media
            count += media.size
            // Subdirectories whose names start with a dot are skipped, but such files in a visited
            // directory are still collected.
            if (recursive) children.filter { it.isDirectory && !it.name.startsWith(".") }.forEach { pending.add(it) }
            onProgress(ScanMode.WALKING, found.size, count, "正在遍历：${dir.name}（已找到 $count 个文件）")
        }
        return found
    }

    /** 逐个确认候选文件可读且非空；报告（已检查目录数, 保留文件数）。 */
    private fun probe(
        byDir: Map<File, List<File>>,
        onProgress: (ScanMode, Int, Int, String) -> Unit,
    ): List<File> {
        val kept = mutableListOf<File>()
        var dirs = 0
        for ((dir, files) in byDir) {
            // filterTo appends straight into kept, so kept.size is the running total of files kept
            // across all directories so far.
            files.filterTo(kept) { it.canRead() && it.length() > 0L }
            dirs++
            onProgress(ScanMode.PROBING, dirs, kept.size, "正在检查：${dir.name}（可用 ${kept.size} 个）")
        }
        // The final order is by lowercase absolute path, not visit order: for example, /a/B.mp3
        // comes before /a/c.mp3.
        return kept.sortedBy { it.absolutePath.lowercase() }
    }

    /** 选择一个音频或视频文件；取消返回 null。 */
    fun pickMediaFile(): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = "选择音频或视频文件"
            fileSelectionMode = JFileChooser.FILES_ONLY
            fileFilter = FileNameExtensionFilter("音频/视频文件", *MEDIA_EXTENSIONS.toTypedArray())
        }
        // showOpenDialog with a null parent blocks the calling thread until the dialog closes; any
        // result other than approve counts as a cancel.
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }

    /** 选择音乐文件夹；取消返回 null。 */
    fun pickMusicFolder(): File? {
        val chooser = JFileChooser().apply {
            dialogTitle = "选择音乐文件夹"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }

    /** 毫秒 → "m:ss"。 */
    fun formatDuration(ms: Long): String {
        // Negative input is clamped to zero, and minutes are not wrapped into hours: 3,725,000 ms
        // is 3725 s, which gives 62:05.
        val totalSec = ms.coerceAtLeast(0L) / 1000
        return "%d:%02d".format(totalSec / 60, totalSec % 60)
    }
}
