/*
 * Lists shareable files in the renders folder under the practice score store's default directory
 * through QuickShareServer.listShareable. ExportShareOptions runs this function object inside a
 * fresh coroutineScope.
 */
package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.quickshare.QuickShareServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

private class ListShareableRenders : suspend (CoroutineScope) -> List<Pair<String, File>> {
  override suspend fun invoke(scope: CoroutineScope): List<Pair<String, File>> {
    return QuickShareServer.listShareable(
      File(PracticeScoreStore.defaultDir(), "renders"),
    )
  }
}

/** 分享页「我的作品」：可分享的学唱成品（renders/ 下的 WAV）。 */
object ExportShareOptions {
  /**
   * coroutineScope supplies the scope argument and returns once the listing completes.
   */
  suspend fun listShareableRenders(): List<Pair<String, File>> = coroutineScope { ListShareableRenders()(this) }
}
