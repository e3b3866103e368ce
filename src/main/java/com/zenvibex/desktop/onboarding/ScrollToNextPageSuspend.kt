/*
 * A reusable suspend lambda that takes a CoroutineScope and animates the pager to the page after
 * its current one.
 */
package com.zenvibex.desktop.onboarding

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToNextPageSuspend(
    private val state: PagerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { state.animateScrollToPage(state.currentPage + 1) }
}
