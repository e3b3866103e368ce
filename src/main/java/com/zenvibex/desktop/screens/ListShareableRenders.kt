package com.zenvibex.desktop.screens

import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.quickshare.QuickShareServer
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class ListShareableRenders : suspend (CoroutineScope) -> List<Pair<String, File>> {
  override suspend fun invoke(scope: CoroutineScope): List<Pair<String, File>> {
    // Lists shareable files from the renders subfolder of the default practice score directory, as
    // string and file pairs.
    return QuickShareServer.listShareable(
      File(PracticeScoreStore.defaultDir(), "renders"),
    )
  }
}
