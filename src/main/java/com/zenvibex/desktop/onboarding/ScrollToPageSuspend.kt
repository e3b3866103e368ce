/*
 * A reusable suspend lambda that takes a CoroutineScope and animates the pager to the page fixed
 * at construction.
 */
package com.zenvibex.desktop.onboarding

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToPageSuspend(
    private val state: PagerState,
    private val page: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) { state.animateScrollToPage(page) }
}
