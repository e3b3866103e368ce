package com.zenvibex.desktop

import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PreloadFileChooserLauncher() : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver scope is unused; withContext suspends the caller until construction finishes.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Creates a JFileChooser on the IO dispatcher; any failure is ignored.
        withContext(Dispatchers.IO) { runCatching { JFileChooser() } }
    }
}
