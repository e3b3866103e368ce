/*
 * Holds one problem that the startup checks report to the user.
 */
package com.zenvibex.desktop

data class StartupCheckIssue(
    val severity: Severity,
    val title: String,
    val detail: String,
    /** 可选的操作标签。 */
    val actionLabel: String? = null,
)
