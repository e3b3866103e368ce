/*
 * Shares one app-wide observable nullable string, which starts as null.
 */
package com.zenvibex.desktop

import kotlinx.coroutines.flow.MutableStateFlow

object StatusHolder {
    /**
     * Collectors see only the latest value, and setting an equal value emits nothing.
     */
    val openRequest = MutableStateFlow<String?>(null)
}
