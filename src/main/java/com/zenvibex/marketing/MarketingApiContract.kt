/*
 * Describes the marketing endpoints without doing any I/O. It builds JSON request bodies with
 * JsonText and turns a status code and body into typed outcomes or snapshots. A 2xx status gives
 * Ok with fields read from the body and zero or empty defaults. Any other status gives Rejected,
 * carrying the server's message or "HTTP <status>". None of the parse functions here return
 * Unreachable; that case is left for the network caller to build.
 */
package com.zenvibex.marketing

import com.zenvibex.util.JsonText

// 营销接口契约：请求体构造与响应解析（纯函数，无网络）。2xx → Ok，其余状态 → Rejected(服务端 message)。

sealed class MarketingOutcome {
    /**
     * The success message is the body's "message" field, or "" when that field is absent.
     */
    data class Ok(val message: String) : MarketingOutcome()
    /**
     * Carries the server message, or "HTTP <status>" when the message is missing or blank.
     */
    data class Rejected(val message: String) : MarketingOutcome()
    /**
     * Holds transport failure detail. It is never produced by the parsers in this file.
     */
    data class Unreachable(val detail: String) : MarketingOutcome()
}

sealed class InviteOutcome {
    /**
     * points is taken from the 2xx body and defaults to 0.
     */
    data class Ok(val message: String, val points: Int) : InviteOutcome()
    data class Rejected(val message: String) : InviteOutcome()
    data class Unreachable(val detail: String) : InviteOutcome()
}

sealed class PointsRedeemOutcome {
    data class Ok(val message: String, val quotaAdded: Int, val pointsLeft: Int) : PointsRedeemOutcome()
    data class Rejected(val message: String) : PointsRedeemOutcome()
    data class Unreachable(val detail: String) : PointsRedeemOutcome()
}

sealed class PointsSpinOutcome {
    /**
     * code is the body's "code" string, or "" when it is missing.
     */
    data class Ok(val code: String, val amount: Int, val pointsLeft: Int) : PointsSpinOutcome()
    data class Rejected(val message: String) : PointsSpinOutcome()
    data class Unreachable(val detail: String) : PointsSpinOutcome()
}

/** 积分钱包快照；dailyQuota 为兑换/抽中累计的额外演唱额度。 */
data class MarketingBalanceInfo(
    val points: Int,
    val pointsSpent: Int,
    val dailyQuota: Int,
    val quotaLimit: Int,
    val streakDays: Int,
    val checkedInToday: Boolean,
    val inviteCount: Int,
    val shareCount: Int,
    val redeemCost: Int,
    val spinCost: Int,
)

/** 积分明细一条：变动、原因、时间（epoch 毫秒）。 */
data class PointsLedgerItem(val delta: Int, val reason: String, val at: Long)

object MarketingApiContract {

    /**
     * The check-in, points-redeem and points-spin bodies all have the same shape: {"userId": ...}.
     */
    fun checkinRequestBody(userId: String): String = JsonText.obj("userId" to userId)

    fun pointsRedeemRequestBody(userId: String): String = JsonText.obj("userId" to userId)

    fun pointsSpinRequestBody(userId: String): String = JsonText.obj("userId" to userId)

    fun redeemBonusRequestBody(userId: String, code: String): String =
        JsonText.obj("userId" to userId, "code" to code)

    fun claimInviteRequestBody(userId: String, inviteCode: String): String =
        JsonText.obj("userId" to userId, "inviteCode" to inviteCode)

    /** 缺 points 视为无效响应 → null；其余缺省字段按 0 / false。 */
    fun parseBalance(body: String): MarketingBalanceInfo? {
        // A missing "points" field means the body is not a balance. The caller gets null instead
        // of an all-zero wallet.
        val points = JsonText.int(body, "points") ?: return null
        // Example: a body with points 120 and no streakDays gives streakDays 0.
        fun n(field: String) = JsonText.int(body, field) ?: 0
        return MarketingBalanceInfo(
            points = points,
            pointsSpent = n("pointsSpent"),
            dailyQuota = n("dailyQuota"),
            quotaLimit = n("quotaLimit"),
            streakDays = n("streakDays"),
            checkedInToday = JsonText.bool(body, "checkedInToday") ?: false,
            inviteCount = n("inviteCount"),
            shareCount = n("shareCount"),
            redeemCost = n("redeemCost"),
            spinCost = n("spinCost"),
        )
    }

    /**
     * A blank or missing "url" both give null.
     */
    fun parseShareLink(body: String): String? = JsonText.string(body, "url")?.takeIf { it.isNotBlank() }

    fun parseMarketingOutcome(status: Int, body: String): MarketingOutcome =
        if (status in 200..299) MarketingOutcome.Ok(message(body))
        else MarketingOutcome.Rejected(rejection(status, body))

    fun parseInviteOutcome(status: Int, body: String): InviteOutcome =
        if (status in 200..299) InviteOutcome.Ok(message(body), JsonText.int(body, "points") ?: 0)
        else InviteOutcome.Rejected(rejection(status, body))

    fun parsePointsRedeem(status: Int, body: String): PointsRedeemOutcome =
        if (status in 200..299) {
            PointsRedeemOutcome.Ok(
                message(body),
                JsonText.int(body, "quotaAdded") ?: 0,
                JsonText.int(body, "pointsLeft") ?: 0,
            )
        } else PointsRedeemOutcome.Rejected(rejection(status, body))

    fun parsePointsSpin(status: Int, body: String): PointsSpinOutcome =
        if (status in 200..299) {
            PointsSpinOutcome.Ok(
                JsonText.string(body, "code").orEmpty(),
                JsonText.int(body, "amount") ?: 0,
                JsonText.int(body, "pointsLeft") ?: 0,
            )
        } else PointsSpinOutcome.Rejected(rejection(status, body))

    /** 明细数组（新的在前）；缺 delta 或 at 的条目跳过。 */
    fun parsePointsLedger(body: String): List<PointsLedgerItem> =
        JsonText.objects(body).mapNotNull { item ->
            val delta = JsonText.int(item, "delta") ?: return@mapNotNull null
            val at = JsonText.long(item, "at") ?: return@mapNotNull null
            PointsLedgerItem(delta, JsonText.string(item, "reason").orEmpty(), at)
        }

    private fun message(body: String): String = JsonText.string(body, "message").orEmpty()

    /**
     * Unlike message, a blank message here falls back to the status code, so a rejection never
     * shows empty text.
     */
    private fun rejection(status: Int, body: String): String =
        JsonText.string(body, "message")?.takeIf { it.isNotBlank() } ?: "HTTP $status"
}
