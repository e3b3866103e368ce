/*
 * Builds the screen's top app bar from shared state. StageTitle renders the title from titleState.
 * ActionButtons fills the actions row and gets the playlist, the scanner, the coroutine scope, and
 * the index, count, searching, dialog and snackbar holders. The bar uses the theme's surface color
 * as its container.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenvibex.desktop.LibraryScanner
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.SnackbarHostState

internal class TopBarSlot(
    private val titleState: MutableState<String>,
    private val indexState: MutableState<Int>,
    private val playlist: PlaylistWindowState,
    private val canRecognize: Boolean,
    private val scanner: LibraryScanner,
    private val scope: CoroutineScope,
    private val countState: MutableState<Int?>,
    private val searchingState: MutableState<Boolean>,
    private val dialogState: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    fun renderTopBar() {
        TopAppBar(
            title = { StageTitle(titleState).Content() },
            actions = {
                ActionButtons(
                    indexState,
                    playlist,
                    canRecognize,
                    scanner, scope, countState, searchingState, dialogState, snackbarHostState
                )(this)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
        )
    }
}
