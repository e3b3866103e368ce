/*
 * Lists the screen-off delay choices, each pairing a millisecond delay with its shown label.
 */
package com.zenvibex.desktop.screens

/**
 * 自动熄屏超时档位。
 * [timeoutMs] = 0 表示关闭。
 */
enum class AutoOffTimeout(val timeoutMs: Long, val label: String) {
    OFF(0L, "关闭"),
    SEC_10(10_000L, "10s"),
    SEC_30(30_000L, "30s"),
    SEC_60(60_000L, "60s");

    companion object {
        /**
         * Preselected choice, a 30000 ms delay.
         */
        val Default: AutoOffTimeout = SEC_30
    }
}
