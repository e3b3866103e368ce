/*
 * Idle holds nothing; Done wraps exactly one StartupCheckResult.
 */
package com.zenvibex.desktop

/**
 * 启动检查状态。
 * Idle：初始状态，检查尚未完成。
 * Done：检查完成，携带检查结果。
 */
sealed class StartupState {
    object Idle : StartupState()
    data class Done(val result: StartupCheckResult) : StartupState()
}
