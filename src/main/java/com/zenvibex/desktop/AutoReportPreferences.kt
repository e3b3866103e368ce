package com.zenvibex.desktop

import com.zenvibex.desktop.screens.DesktopPreferences

/**
 * 自动诊断上报开关偏好。
 *
 * 复用 [DesktopPreferences.getPreference] / [DesktopPreferences.setPreference]，
 * 以单一 key 持久化布尔开关。默认开启（getPreference 为 null 视为开启）。
 */
object AutoReportPreferences {

    /**
     * Any stored value other than "false", including an absent or malformed one, reads as enabled.
     */
    private const val AUTO_REPORT_KEY = "auto_report_diagnostics"

    /** 返回自动上报开关当前状态；未设置时默认 true。 */
    fun isAutoReportEnabled(): Boolean =
        DesktopPreferences.getPreference(AUTO_REPORT_KEY) != "false"

    /** 持久化自动上报开关。 */
    fun setAutoReportEnabled(enabled: Boolean) {
        DesktopPreferences.setPreference(
            AUTO_REPORT_KEY,
            if (enabled) "true" else "false",
        )
    }
}
