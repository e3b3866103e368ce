/*
 * Adds drag-to-scroll to any ScrollableState by reading raw pointer events: once the press has
 * moved past the touch slop along the main axis, each move scrolls the state by the opposite of
 * the pointer's movement, and on release a decaying fling continues at the tracked velocity.
 * touchVerticalScroll pairs this handler with the standard vertical scroll modifier. scrollbar
 * draws a thumb over a lazy list, sized by the share of items on screen, and attaches the same
 * handler.
 */
package com.zenvibex.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalViewConfiguration
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Rolagem por arraste para toque e mouse.
 */
fun Modifier.touchScrollable(
    state: ScrollableState,
    orientation: Orientation = Orientation.Vertical,
): Modifier = composed {
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val scope = rememberCoroutineScope()

    // Keyed on state and orientation, so the gesture loop restarts if either changes; each pass of
    // the outer loop handles one press through to its release.
    pointerInput(state, orientation) {
        while (true) {
            val velocity = awaitPointerEventScope {
                val tracker = VelocityTracker()
                var isDrag = false
                var lastPos = awaitFirstDown(requireUnconsumed = false).position
                // NaN stays when no drag began, which tells the caller after the block not to
                // fling.
                var fling = Float.NaN
                // Movement along the main axis since the press, compared with the slop.
                var travelled = 0f

                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull() ?: break
                    if (!change.pressed) {
                        if (isDrag) {
                            tracker.addPosition(change.uptimeMillis, change.position)
                            // A failed velocity calculation yields null, which becomes a fling
                            // velocity of 0 and so no fling.
                            val v = runCatching {
                                tracker.calculateVelocity()
                            }.getOrNull()
                            fling = if (orientation == Orientation.Vertical) v?.y ?: 0f else v?.x ?: 0f
                        }
                        break
                    }
                    val pos = change.position
                    val delta = pos - lastPos
                    lastPos = pos
                    val main = if (orientation == Orientation.Vertical) delta.y else delta.x
                    travelled += main
                    // Dragging starts once the movement since the press passes the slop along the
                    // main axis, however small each move event is.
                    if (!isDrag && abs(travelled) > touchSlop) {
                        isDrag = true
                    }
                    // Moves are scrolled only after the slop is passed and only if not already
                    // consumed. Before that, other handlers such as clicks still receive them. The
                    // delta is negated, so dragging down scrolls back toward the start.
                    if (isDrag && !change.isConsumed) {
                        change.consume()
                        tracker.addPosition(change.uptimeMillis, pos)
                        state.dispatchRawDelta(-main)
                    }
                    if (event.changes.none { it.pressed }) break
                }
                fling
            }

            // Only releases faster than 100 px/s fling. The fling runs in its own coroutine so the
            // loop can wait for the next press at once.
            if (!velocity.isNaN() && abs(velocity) > 100f) {
                scope.launch {
                    state.fling(-velocity)
                }
            }
        }
    }
}

fun Modifier.touchVerticalScroll(enabled: Boolean = true): Modifier = composed {
    val scrollState = rememberScrollState()
    this
        .verticalScroll(scrollState, enabled)
        .touchScrollable(scrollState)
}

/** 工具箱等标签页内容：可拖动的纵向滚动。 */
fun Modifier.tabContent(): Modifier = touchVerticalScroll()

/** 列表右侧画一条滚动条滑块，并支持拖动滚动。 */
fun Modifier.scrollbar(state: LazyListState): Modifier = drawWithContent {
    drawContent()
    val info = state.layoutInfo
    val total = info.totalItemsCount
    val visible = info.visibleItemsInfo.size
    if (total > 0 && visible < total) {
        // With height 600 and 10 of 50 items visible, the thumb is 600 * 10 / 50 = 120 px tall,
        // and never shorter than 24 px.
        val thumbHeight = (size.height * visible / total).coerceAtLeast(24f)
        // Continuing the example, first visible index 20 gives (600 - 120) * 20 / 40 = 240 px from
        // the top.
        val top = (size.height - thumbHeight) * state.firstVisibleItemIndex / (total - visible).coerceAtLeast(1)
        drawRoundRect(
            color = Color.Gray.copy(alpha = 0.5f),
            topLeft = Offset(size.width - 6f, top.coerceIn(0f, size.height - thumbHeight)),
            size = Size(4f, thumbHeight),
            cornerRadius = CornerRadius(2f),
        )
    }
}.touchScrollable(state)

/**
 * Each decay frame dispatches only the change since the previous frame, so the total scrolled
 * equals the decay's whole travel.
 */
private suspend fun ScrollableState.fling(velocity: Float) {
    val animatable = Animatable(0f)
    var last = 0f
    animatable.animateDecay(velocity, exponentialDecay()) {
        val delta = value - last
        dispatchRawDelta(delta)
        last = value
    }
}
