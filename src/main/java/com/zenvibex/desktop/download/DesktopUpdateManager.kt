/*
 * Reports whether a newer Windows build exists, checking at most once per local calendar day
 * unless forced. checkForUpdate reads the last check time from the properties store, then asks
 * UpdateChecker, which is built with that same store. It maps a null answer to CheckFailed and
 * otherwise chooses between UpdateAvailable and UpToDate.
 */
package com.zenvibex.desktop.download

import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.update.UpdateChecker
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Desktop application update manager.
 * Checks for new versions via UpdateChecker.
 */
object DesktopUpdateManager {

    private val store = PropertiesUpdateCheckStore()

    private val checker = UpdateChecker(BuyUrlConfig.serverBase() ?: "https://update-server.example", store)

    fun getAppVersion(): String = System.getProperty("app.version", "0.0.0")

    fun getAppVersionCode(): Int = System.getProperty("app.versionCode", "0").toIntOrNull() ?: 0

    suspend fun checkForUpdate(force: Boolean = false): UpdateCheckResult {
        // A non-forced call made on the same day as the stored check returns UpToDate without
        // contacting the server, even if an update exists.
        if (!force && checkedToday()) return UpdateCheckResult.UpToDate

        // The checker is always called with force = true, so the only throttling is the day test
        // above.
        val updateInfo = checker.check(
            platform = "windows",
            versionCode = getAppVersionCode(),
            force = true,
        ) ?: return UpdateCheckResult.CheckFailed

        return if (updateInfo.hasUpdate) {
            UpdateCheckResult.UpdateAvailable(updateInfo)
        } else {
            UpdateCheckResult.UpToDate
        }
    }

    private fun checkedToday(): Boolean {
        val lastCheckAtMillis = store.lastCheckAtMillis("windows")
        return isSameDay(lastCheckAtMillis, System.currentTimeMillis())
    }

    internal fun isSameDay(
        previousCheckAtMillis: Long,
        nowMillis: Long,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // A timestamp of zero or less never counts as the same day, so the store's 0 for a missing
        // entry always leads to a check.
        if (previousCheckAtMillis <= 0L || nowMillis <= 0L) return false
        return LocalDate.ofInstant(Instant.ofEpochMilli(previousCheckAtMillis), zoneId) ==
            LocalDate.ofInstant(Instant.ofEpochMilli(nowMillis), zoneId)
    }
}
