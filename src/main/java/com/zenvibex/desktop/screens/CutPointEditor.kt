package com.zenvibex.desktop.screens

import com.zenvibex.audio.platform.SilentSegment
import com.zenvibex.core.model.CutPoint
import kotlin.math.abs
import kotlin.random.Random

/**
 * Pure logic for the cut-point editor.
 */
object CutPointEditor {

    const val NUDGE_MS = 500L
    const val SNAP_WINDOW_MS = 500L
    // Farthest a position may be from a silent segment's midpoint and still snap to it.
    const val MAX_SNAP_DISTANCE_MS = 3_000L

    /** Adds a cut point at [positionMs] clamped to [0, durationMs]; returns [list] unchanged if an existing point is within ±[NUDGE_MS]. */
    fun addCutPointIfAbsent(
        list: List<CutPoint>,
        positionMs: Long,
        durationMs: Long,
        isVocal: Boolean = false,
    ): List<CutPoint> {
        // coerceIn throws if durationMs is negative.
        val clamped = positionMs.coerceIn(0L, durationMs)
        // The comparison is strict, so a point exactly NUDGE_MS away is still added.
        val tooClose = list.any { abs(it.positionMs - clamped) < NUDGE_MS }
        if (tooClose) return list
        return (list + CutPoint(generateId(), clamped, isVocal, false))
            .sortedBy { it.positionMs }
    }

    /** Removes the cut point with the given [id]; no-op if not found. */
    fun removeById(list: List<CutPoint>, id: String): List<CutPoint> =
        list.filter { it.id != id }

    /** Shifts the cut point with [id] earlier by [NUDGE_MS], floored at 0. */
    fun shiftPointEarlier(list: List<CutPoint>, id: String): List<CutPoint> =
        list.map { if (it.id == id) it.copy(positionMs = (it.positionMs - NUDGE_MS).coerceAtLeast(0L)) else it }
            .sortedBy { it.positionMs }

    /** Shifts the cut point with [id] later by [NUDGE_MS], capped at [maxMs]. */
    fun shiftPointLater(list: List<CutPoint>, id: String, maxMs: Long): List<CutPoint> =
        list.map { if (it.id == id) it.copy(positionMs = (it.positionMs + NUDGE_MS).coerceAtMost(maxMs)) else it }
            .sortedBy { it.positionMs }

    /** Moves the cut point with [id] to [positionMs] clamped to [0, durationMs]. */
    fun movePoint(list: List<CutPoint>, id: String, positionMs: Long, durationMs: Long): List<CutPoint> {
        val clamped = positionMs.coerceIn(0L, durationMs)
        return list.map { if (it.id == id) it.copy(positionMs = clamped) else it }
            .sortedBy { it.positionMs }
    }

    /**
     * Returns the ranges between consecutive cut points as (startMs, endMs) pairs.
     * With no cut points the whole duration is one range.
     */
    fun getGapRanges(list: List<CutPoint>, totalMs: Long): List<Pair<Long, Long>> {
        if (list.isEmpty()) return listOf(0L to totalMs)
        val sorted = list.sortedBy { it.positionMs }
        val ranges = mutableListOf<Pair<Long, Long>>()
        var cursor = 0L
        for (point in sorted) {
            // Points that share a position, or sit at 0, add no zero-length range.
            if (point.positionMs > cursor) ranges += cursor to point.positionMs
            cursor = point.positionMs
        }
        if (cursor < totalMs) ranges += cursor to totalMs
        return ranges
    }

    /**
     * Drops cut points until every gap between consecutive boundaries (0, the points
     * and [totalMs]) is >= [minGapMs], making at most one pass per point plus one.
     * For the first too-short gap, the neighboring point whose other gap is shorter
     * is dropped.
     */
    fun thinOutCutPoints(
        list: List<CutPoint>,
        totalMs: Long,
        minGapMs: Long,
    ): List<CutPoint> {
        if (minGapMs <= 0L || list.isEmpty()) return list.sortedBy { it.positionMs }
        var kept = list.sortedBy { it.positionMs }
        // Each pass drops one point while any remain, so one pass per point plus one is enough to
        // reach a list with no short gap.
        val maxPasses = kept.size + 1
        repeat(maxPasses) {
            val boundaries = listOf(0L) + kept.map { it.positionMs } + listOf(totalMs)
            val badGap = (0 until boundaries.size - 1).firstOrNull {
                boundaries[it + 1] - boundaries[it] < minGapMs
            } ?: return kept
            // The gap lies between kept[badGap - 1] and kept[badGap].
            val left = badGap - 1
            val right = badGap
            val dropIndex = when {
                // A too-short gap starting at 0 has only a right neighbor to drop.
                left < 0 -> right
                // A too-short gap ending at totalMs has only a left neighbor to drop.
                right >= kept.size -> left
                // Drop the point whose other neighboring gap is shorter, keeping longer sections
                // intact; ties drop the left one. Example: boundaries 0, 4000, 5000, 12000 with a
                // 2000 ms minimum flag the 4000–5000 gap, compare 4000 against 7000 and drop the
                // point at 4000.
                boundaries[badGap] - boundaries[badGap - 1] <= boundaries[badGap + 2] - boundaries[badGap + 1] -> left
                else -> right
            }
            kept = kept.filterIndexed { i, _ -> i != dropIndex }
        }
        return kept
    }

    /**
     * If [positionMs] lies inside a silent segment, returns that segment's midpoint; otherwise
     * returns the nearest segment midpoint within [MAX_SNAP_DISTANCE_MS], or [positionMs] unchanged.
     */
    fun snapToSilentMidpoint(positionMs: Long, segments: List<SilentSegment>): Long {
        if (segments.isEmpty()) return positionMs
        // If click lands directly inside a silent segment, use that segment.
        val containing = segments.firstOrNull { positionMs in it.startMs..it.endMs }
        // A containing segment wins even when another segment's midpoint is nearer; with
        // overlapping segments the first in list order is used.
        if (containing != null) return containing.midMs
        // Otherwise snap to the nearest segment midpoint within the tolerance.
        val nearest = segments.minByOrNull { abs(it.midMs - positionMs) } ?: return positionMs
        // The limit is inclusive, so a midpoint exactly 3000 ms away still snaps.
        return if (abs(nearest.midMs - positionMs) <= MAX_SNAP_DISTANCE_MS) nearest.midMs else positionMs
    }

    // Base-36 timestamp plus a random base-36 token without its sign.
    private fun generateId(): String = "${System.currentTimeMillis().toString(36)}_${Random.nextLong().toString(36).removePrefix("-")}"
}
