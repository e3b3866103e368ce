/*
 * Each call starts a new backfill coroutine on the IO dispatcher inside the supplied scope.
 */
package com.zenvibex.desktop

import com.zenvibex.desktop.screens.PlaylistWindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 在 IO 调度器上启动回填协程。 */
class AutoTagBackfillLauncher(
    private val scope: CoroutineScope,
    private val state: PlaylistWindowState,
    private val backfillState: BackfillState,
) {
    operator fun invoke() {
        // The coroutine belongs to the given scope, so cancelling that scope also stops the
        // backfill.
        scope.launch(Dispatchers.IO, block = AutoTagBackfillCoroutine(state, backfillState))
    }
}
