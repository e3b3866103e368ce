/*
 * Asks MarketingClient to turn points into singing quota and writes the result into message and
 * error. Only the success branch passes the points holders to refreshPoints. Rejected and
 * Unreachable differ only in the message text. busy is set back to false after any outcome.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.desktop.MarketingClient
import com.zenvibex.marketing.PointsRedeemOutcome
import kotlinx.coroutines.CoroutineScope

// Redeems points for singing quota; the points summary is reloaded only on success.
internal suspend fun RedeemAction(
    baseUrl: String,
    identityId: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    autoRefresh: Boolean,
    scope: CoroutineScope,
    pointsBalance: MutableState<Int?>,
    pointsSpent: MutableState<Int?>,
    dailyQuota: MutableState<Int?>,
    quotaLimit: MutableState<Int?>,
    streakDays: MutableState<Int?>,
    checkedInToday: MutableState<Boolean>,
    inviteCount: MutableState<Int?>,
    shareCount: MutableState<Int?>,
    redeemAmount: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    when (val outcome = MarketingClient.redeemQuota(baseUrl, identityId)) {
        is PointsRedeemOutcome.Ok -> {
            // With server message M, quotaAdded = 1 and pointsLeft = 30, this reads M：+1 次演唱额度（剩余
            // 30 积分）.
            message.value = outcome.message + "：+" + outcome.quotaAdded +
                " 次演唱额度（剩余 " + outcome.pointsLeft + " 积分）"
            error.value = false
            // Unlike CheckInAction, this path does not set checkedInToday and only passes it on to
            // refreshPoints.
            refreshPoints(
                autoRefresh, scope, baseUrl, identityId,
                pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays,
                checkedInToday, inviteCount, shareCount, redeemAmount,
            )
        }
        is PointsRedeemOutcome.Rejected -> {
            // Since no reload follows a rejection, every points holder keeps its current value.
            message.value = outcome.message
            error.value = true
        }
        is PointsRedeemOutcome.Unreachable -> {
            // This uses the same network-error prefix as the check-in and invite actions.
            message.value = "网络异常：" + outcome.detail
            error.value = true
        }
    }
    // This line runs after every branch, so RedeemButtonLabel drops its 兑换中… text.
    busy.value = false
}
