/*
 * Renders a SnackbarHost bound to the given SnackbarHostState, so messages shown through that
 * state appear here.
 */
package com.zenvibex.desktop.screens

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class SnackbarSlot(
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    fun renderSnackbar() {
        SnackbarHost(hostState = snackbarHostState)
    }
}
