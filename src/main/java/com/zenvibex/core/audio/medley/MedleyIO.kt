package com.zenvibex.core.audio.medley

import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import java.io.File

/**
 * 串烧文件：每个串烧一个 `<id>.medley`，制表符分隔。首行 `id 名称 创建时间`，
 * 其后每段一行 `S 段id 切入 切出 能量 BPM 启用 标题 路径`。
 */
class MedleyIO {
    fun save(dir: String, sequence: MedleySequence) {
        val lines = listOf(listOf(sequence.id, sequence.name.clean(), sequence.createdAt.toString()).joinToString("\t")) +
            sequence.segments.map { s ->
                listOf(
                    SEGMENT_ROW, s.id, s.cutInPointMs.toString(), s.cutOutPointMs.toString(), s.energy.toString(),
                    s.bpm.toString(), s.enabled.toString(), s.title.clean(), s.filePath,
                ).joinToString("\t")
            }
        File(dir).mkdirs()
        val tmp = File(dir, "${sequence.id}.medley.tmp")
        tmp.writeText(lines.joinToString("\n"))
        val target = file(dir, sequence.id)
        if (!tmp.renameTo(target)) {
            target.delete(); tmp.renameTo(target)
        }
    }

    /** 文件不存在或首行不全时返回 null；不成形的段行跳过。 */
    fun load(dir: String, id: String): MedleySequence? = runCatching {
        val rows = file(dir, id).takeIf { it.isFile }?.readLines() ?: return null
        val head = rows.firstOrNull()?.split('\t').orEmpty()
        if (head.size < 3) return null
        val segments = rows.drop(1).mapNotNull { row ->
            val c = row.split('\t', limit = 9)
            if (c.size < 9 || c[0] != SEGMENT_ROW) return@mapNotNull null
            MedleySegment(
                id = c[1], filePath = c[8], title = c[7],
                cutInPointMs = c[2].toLongOrNull() ?: return@mapNotNull null,
                cutOutPointMs = c[3].toLongOrNull() ?: return@mapNotNull null,
                energy = c[4].toFloatOrNull() ?: 0f, bpm = c[5].toFloatOrNull() ?: 0f, enabled = c[6] != "false",
            )
        }
        MedleySequence(head[0], head[1], segments, head[2].toLongOrNull() ?: 0L)
    }.getOrElse {
        println("串烧读取失败: ${it.message}")
        null
    }

    /** 目录下全部串烧，新建的在前。 */
    fun list(dir: String): List<MedleySequence> =
        File(dir).listFiles { f -> f.isFile && f.name.endsWith(".medley") }.orEmpty()
            .mapNotNull { load(dir, it.name.removeSuffix(".medley")) }
            .sortedByDescending { it.createdAt }

    fun delete(dir: String, id: String): Boolean = file(dir, id).delete()

    private fun file(dir: String, id: String) = File(dir, "$id.medley")

    private fun String.clean(): String = replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')

    private companion object {
        const val SEGMENT_ROW = "S"
    }
}
