/*
 * Holds the desktop license, trial and quota state as a string map in a properties file. The map
 * is kept in Compose state, so screens that read it recompose when it changes. Every change goes
 * through update, which copies the map, applies the changes, publishes the new map and then tries
 * to write the file. Activation calls the server through DeviceActivationClient and unlocks only
 * when a key comes back. Play and export checks are derived from the stored state string and a
 * per-day counter.
 */
package com.zenvibex.kit.license

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvibex.util.FriendlyErrors
import java.io.File
import java.time.LocalDate
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * 桌面端许可与试用状态，存于 `~/.zenvibex/settings/license.properties`。
 *
 * - 同意 EULA 前为 UNKNOWN；[startTrial] 进入 TRIAL 并生成随机营销身份（即邀请码）。
 * - 试用每个本地自然日免费唱 [DAILY_FREE_SONGS] 首，零点刷新；导出只对已解锁开放。
 * - 只有服务端接受激活码并签发许可时才解锁（[activate]）；本地不生成、不校验任何密钥格式。
 * - 内容放在 Compose 快照状态里，读取它的界面在变化时重组。
 */
object DesktopLicenseManager {

    enum class LicenseState { UNKNOWN, TRIAL, UNLOCKED }

    sealed class VerificationResult {
        object Valid : VerificationResult()
        data class Invalid(val reason: String) : VerificationResult()
    }

    const val DAILY_FREE_SONGS = 5

    private val file: File
        get() = File(System.getProperty("user.home"), ".zenvibex/settings/license.properties")

    /**
     * Loaded once, when the object is first used. A missing or unreadable file gives an empty map,
     * which reads as UNKNOWN.
     */
    private var values by mutableStateOf(load())

    @get:JvmName("licenseStateValue")
    val licenseState: LicenseState
        get() = LicenseState.entries.firstOrNull { it.name == values["state"] } ?: LicenseState.UNKNOWN

    fun getLicenseState(): LicenseState = licenseState

    fun isUnlocked(): Boolean = licenseState == LicenseState.UNLOCKED

    /** 营销身份（邀请码、上报身份）；UNKNOWN 时为 null。 */
    @get:JvmName("marketingIdentityIdValue")
    val marketingIdentityId: String?
        get() = if (licenseState == LicenseState.UNKNOWN) null else values["identity"]

    fun getMarketingIdentityId(): String? = marketingIdentityId

    fun startTrial() {
        // Only the UNKNOWN state moves to TRIAL. A second call, or a call after unlocking, does
        // nothing.
        if (licenseState != LicenseState.UNKNOWN) return
        // An identity already in the file is reused, so the invite code stays the same. A new
        // random UUID is made only when none is stored.
        update("state" to LicenseState.TRIAL.name, "identity" to (values["identity"] ?: UUID.randomUUID().toString()))
    }

    val dailySongsPlayed: Int
        get() = if (values["songsDay"] == today()) values["songsPlayed"]?.toIntOrNull() ?: 0 else 0

    val remainingDailySongs: Int
        get() = (DAILY_FREE_SONGS - dailySongsPlayed).coerceAtLeast(0)

    fun canPlaySong(): Boolean = isUnlocked() || remainingDailySongs > 0

    /**
     * The count is read through dailySongsPlayed. If songsDay is from an earlier day, this writes
     * 1 together with today's date, which restarts the counter.
     */
    fun recordSongPlayed() = update("songsDay" to today(), "songsPlayed" to (dailySongsPlayed + 1).toString())

    fun canExport(): Boolean = isUnlocked()

    /** 已付款待补激活的 (订单号, 联系邮箱)。 */
    val pendingActivation: Pair<String, String>?
        get() = values["pendingOrder"]?.let { it to values["pendingEmail"].orEmpty() }

    fun setPendingActivation(orderId: String, contactEmail: String) =
        update("pendingOrder" to orderId, "pendingEmail" to contactEmail)

    fun clearPendingActivation() = update("pendingOrder" to null, "pendingEmail" to null)

    fun getClaimedInviteRef(): String? = values["claimedInviteRef"]

    fun setClaimedInviteRef(ref: String) = update("claimedInviteRef" to ref)

    /** 阻塞调用：服务端签发许可 → Valid 并解锁；拒绝或出错 → Invalid(原因)，状态不变。 */
    fun activate(code: String): VerificationResult {
        // In UNKNOWN there is no identity, so the server is never called.
        val identity = getMarketingIdentityId() ?: return VerificationResult.Invalid("请先同意用户协议")
        return try {
            // The code is trimmed before it is sent. runBlocking blocks the calling thread for the
            // whole network call, which is why the payment window calls this on Dispatchers.IO.
            val key = runBlocking { DeviceActivationClient.fetchIssuedKey(identity, code.trim()) }
            // Only a returned key reaches this line. Any server rejection or network error is
            // thrown before the state changes.
            update("state" to LicenseState.UNLOCKED.name, "licenseKey" to key)
            VerificationResult.Valid
        } catch (e: Exception) {
            // The reason is whatever FriendlyErrors.describe produces from the thrown exception,
            // for example the server's message carried in an IllegalStateException.
            VerificationResult.Invalid(FriendlyErrors.describe(e))
        }
    }

    private fun today(): String = LocalDate.now().toString()

    /**
     * Synchronized so that two updates cannot both copy the same old map and lose one of the
     * changes.
     */
    @Synchronized
    private fun update(vararg changes: Pair<String, String?>) {
        val next = values.toMutableMap()
        // A null value deletes the key. This is how clearPendingActivation removes both pending
        // fields.
        for ((key, value) in changes) if (value == null) next.remove(key) else next[key] = value
        // The in-memory state is published before the file write, so the UI updates even if saving
        // fails.
        values = next
        // Write errors are swallowed. The new values then last only until the process exits.
        runCatching {
            file.parentFile.mkdirs()
            val props = Properties().apply { putAll(next) }
            file.outputStream().use { props.store(it, "ZenviBex license") }
        }
    }

    private fun load(): Map<String, String> = runCatching {
        val props = Properties()
        file.inputStream().use(props::load)
        props.stringPropertyNames().associateWith { props.getProperty(it) }
    }.getOrDefault(emptyMap())
}
