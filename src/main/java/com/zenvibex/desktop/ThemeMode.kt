package com.zenvibex.desktop

/**
 * 桌面版主题模式。
 *
 * - [SYSTEM]：跟随操作系统深浅色
 * - [LIGHT]：强制浅色
 * - [DARK]：强制深色
 */
enum class ThemeMode {
    /**
     * Saved as lowercase names; SYSTEM is also the fallback for unreadable or unknown values.
     */
    SYSTEM,
    LIGHT,
    DARK
}
