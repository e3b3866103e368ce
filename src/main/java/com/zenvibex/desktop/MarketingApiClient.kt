/*
 * Calls the store owner's marketing endpoints over the JDK HttpClient and turns each reply into a
 * value that callers can use directly. The read calls (balance, share link, points ledger) send a
 * GET. A non-200 status or any exception gives null, so callers cannot tell a server rejection
 * from a network failure. The action calls (check-in, bonus, invite, points redeem and spin) POST
 * JSON built by MarketingApiContract and pass the status and body to its parsers. Any exception in
 * an action is logged and becomes the matching Unreachable outcome. Every request blocks in send,
 * so each runs inside withContext(Dispatchers.IO) and uses the shared sharedHttpClient.
 */
package com.zenvibex.desktop

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.marketing.InviteOutcome
import com.zenvibex.marketing.MarketingApiContract
import com.zenvibex.marketing.MarketingBalanceInfo
import com.zenvibex.marketing.MarketingOutcome
import com.zenvibex.marketing.PointsRedeemOutcome
import com.zenvibex.marketing.PointsSpinOutcome
import com.zenvibex.util.FriendlyErrors
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 店主端营销 HTTP 客户端（JDK java.net.http.HttpClient）：调用 <baseUrl>/api/marketing/*。
// 网络调用均包在 withContext(Dispatchers.IO) 内；请求体构造与响应解析委托 MarketingApiContract。
object MarketingApiClient {

    /**
     * Set on each request through HttpRequest.timeout. A reply slower than 20 seconds makes send
     * throw, and the surrounding catch turns that into null or Unreachable like any other failure.
     */
    private const val timeoutSeconds = 20L
    private const val defaultLimit = 200

    // 读余额快照：非 200 或网络/解析失败 → null。
    suspend fun fetchBalance(baseUrl: String, userId: String): MarketingBalanceInfo? = withContext(Dispatchers.IO) {
        try {
            // The userId is appended as a path segment through urlEncode, so " a/b " is sent as
            // "a%2Fb" and stays within one segment.
            val request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/marketing/balance/" + urlEncode(userId)))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .GET()
                .build()
            val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Only exactly 200 counts as success. A 201 or 204 also returns null here, before the
            // parser ever sees the body.
            if (resp.statusCode() != 200) return@withContext null
            MarketingApiContract.parseBalance(resp.body())
        } catch (e: Exception) {
            null
        }
    }

    // 签到 / 兑换奖励：JSON POST；请求失败返回 Unreachable 携真因。
    suspend fun checkIn(baseUrl: String, userId: String): MarketingOutcome {
        // Check-in and bonus redemption both go through postMarketing, so they share one request
        // shape, one log tag and one Unreachable mapping.
        return postMarketing(baseUrl + "/api/marketing/checkin", MarketingApiContract.checkinRequestBody(userId))
    }
    suspend fun redeemBonus(baseUrl: String, userId: String, code: String): MarketingOutcome {
        return postMarketing(baseUrl + "/api/marketing/redeem-bonus",
            MarketingApiContract.redeemBonusRequestBody(userId, code))
    }

    // 取分享链接：非 200 或网络/解析失败一律返回 null。
    suspend fun fetchShareLink(baseUrl: String, userId: String): String? = withContext(Dispatchers.IO) {
        try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/marketing/share-link/" + urlEncode(userId)))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .GET()
                .build()
            val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() != 200) return@withContext null
            MarketingApiContract.parseShareLink(resp.body())
        } catch (e: Exception) {
            null  // 取链接失败静默返回 null，不抛
        }
    }

    // 领取邀请：邀请码 trim 后提交；请求失败记日志并返回 Unreachable 携真因。
    suspend fun claimInvite(baseUrl: String, userId: String, inviteCode: String): InviteOutcome =
        withContext(Dispatchers.IO) { try {
        // The invite code is trimmed before the body is built, so pasted codes with stray spaces
        // still match.
        val request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + "/api/marketing/claim-invite"))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(MarketingApiContract.claimInviteRequestBody(userId, inviteCode.trim())))
            .build()
        val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // No status check happens here, unlike the GET readers. The contract parser receives the
        // raw status and decides the outcome for non-200 replies.
        MarketingApiContract.parseInviteOutcome(resp.statusCode(), resp.body())
    } catch (e: Exception) {
        // The full exception goes to the log, while the caller only gets the readable text from
        // FriendlyErrors.describe.
        PlatformLog.w("MarketingApiClient", "邀请归因请求失败: ${e.message}", e)
        InviteOutcome.Unreachable(FriendlyErrors.describe(e))
    } }

    // 积分兑换：单次 POST；请求失败返回 Unreachable 携真因。
    suspend fun redeemPoints(baseUrl: String, userId: String): PointsRedeemOutcome =
        withContext(Dispatchers.IO) { try {
        // Same shape as claimInvite: the status is not checked here, and parsePointsRedeem maps
        // both status and body to the outcome.
        val request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + "/api/marketing/points/redeem"))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(MarketingApiContract.pointsRedeemRequestBody(userId)))
            .build()
        val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
        MarketingApiContract.parsePointsRedeem(resp.statusCode(), resp.body())
    } catch (e: Exception) {
        PlatformLog.w("MarketingApiClient", "积分兑换请求失败: ${e.message}", e)
        PointsRedeemOutcome.Unreachable(FriendlyErrors.describe(e))
    } }

    // =========================================================================
    // 积分抽奖
    // =========================================================================

    // 积分抽奖：单次 POST；请求失败返回 Unreachable 携真因。
    suspend fun spinPoints(baseUrl: String, userId: String): PointsSpinOutcome =
        withContext(Dispatchers.IO) { try {
        // Each call makes exactly one POST with no retry, so a timeout reaches the caller as
        // Unreachable rather than a second spin attempt.
        val request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + "/api/marketing/points/spin"))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(MarketingApiContract.pointsSpinRequestBody(userId)))
            .build()
        val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
        MarketingApiContract.parsePointsSpin(resp.statusCode(), resp.body())
    } catch (e: Exception) {
        PlatformLog.w("MarketingApiClient", "积分抽奖请求失败: ${e.message}", e)
        PointsSpinOutcome.Unreachable(FriendlyErrors.describe(e))
    } }

    // 读积分明细（{delta,reason,at}）。非 200 / 网络或解析失败 → null。
    suspend fun fetchPointsLedger(baseUrl: String, userId: String): List<PointsLedgerEntry>? = withContext(Dispatchers.IO) {
        try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + "/api/marketing/points/ledger/" + urlEncode(userId)))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .GET()
                .build()
            val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() != 200) return@withContext null
            // Contract rows are copied field by field into the local PointsLedgerEntry. An empty
            // ledger gives an empty list, which is distinct from the null returned on failure.
            MarketingApiContract.parsePointsLedger(resp.body()).map { PointsLedgerEntry(it.delta, it.reason, it.at) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The body arrives as finished JSON, so this helper only sets the Content-Type header, sends,
     * and hands status and body to parseMarketingOutcome.
     */
    private suspend fun postMarketing(url: String, body: String): MarketingOutcome {
        return withContext(Dispatchers.IO) { try {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val resp = sharedHttpClient.send(request, HttpResponse.BodyHandlers.ofString())
        // Whatever the status code, parseMarketingOutcome chooses the result. Only a thrown
        // exception takes the Unreachable branch below.
        MarketingApiContract.parseMarketingOutcome(resp.statusCode(), resp.body())
    } catch (e: Exception) {
        PlatformLog.w("MarketingApiClient", "营销操作请求失败: ${e.message}", e)
        MarketingOutcome.Unreachable(FriendlyErrors.describe(e))
    } }
    }

    // =========================================================================
    // 纯函数解析（委托 MarketingApiContract，无网络）
    // =========================================================================

    fun parseMarketingOutcome(statusCode: Int, body: String): MarketingOutcome = MarketingApiContract.parseMarketingOutcome(statusCode, body)

    /**
     * These wrappers expose the same contract parsers the network calls use, so a saved status and
     * body can be turned into an outcome without sending a request.
     */
    fun parseBalance(body: String): MarketingBalanceInfo? = MarketingApiContract.parseBalance(body)

    fun parseInviteOutcome(statusCode: Int, body: String): InviteOutcome = MarketingApiContract.parseInviteOutcome(statusCode, body)

    fun parsePointsRedeem(statusCode: Int, body: String): PointsRedeemOutcome = MarketingApiContract.parsePointsRedeem(statusCode, body)

    fun parsePointsSpin(statusCode: Int, body: String): PointsSpinOutcome = MarketingApiContract.parsePointsSpin(statusCode, body)

    /**
     * The value is trimmed first, then form-encoded as UTF-8. For example, " a b " becomes "a+b",
     * because URLEncoder writes spaces as "+".
     */
    private fun urlEncode(s: String): String =
        URLEncoder.encode(s.trim(), Charsets.UTF_8)

    /**
     * One ledger row as the desktop client exposes it. A signed delta and its reason are copied
     * unchanged from the contract's parsed entry.
     */
    data class PointsLedgerEntry(
        val delta: Int,
        val reason: String,
        val at: Long
    )
}
