/*
 * Keeps the usage statistics switch as "true" or "false" text in desktop preferences; any stored
 * value other than "false" reads as enabled.
 */
package com.zenvibex.desktop

import com.zenvibex.desktop.screens.DesktopPreferences

object UsageStatsSettings {
    private const val usageStatsKey = "usage_stats_enabled"

    val isUsageStatsEnabled: Boolean
        get() = DesktopPreferences.getPreference(usageStatsKey) != "false"

    fun setUsageStatsEnabled(enabled: Boolean) {
        DesktopPreferences.setPreference(usageStatsKey, if (enabled) "true" else "false")
    }
}
