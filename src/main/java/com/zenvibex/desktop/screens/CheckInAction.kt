/*
 * Sends the daily check-in through MarketingClient and writes the outcome into Compose state that
 * the caller owns: the message text, the error flag and checkedInToday. The Ok and Rejected
 * branches hand the same set of points holders, plus autoRefresh and scope, to refreshPoints.
 * Unreachable only sets an error message. busy is set back to false once the outcome is handled,
 * whichever branch ran.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.desktop.MarketingClient
import com.zenvibex.marketing.MarketingOutcome
import kotlinx.coroutines.CoroutineScope

// Performs the daily check-in; the points summary is reloaded unless the server was unreachable.
internal suspend fun CheckInAction(
    baseUrl: String,
    identityId: String,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    checkedInToday: MutableState<Boolean>,
    autoRefresh: Boolean,
    scope: CoroutineScope,
    pointsBalance: MutableState<Int?>,
    pointsSpent: MutableState<Int?>,
    dailyQuota: MutableState<Int?>,
    quotaLimit: MutableState<Int?>,
    streakDays: MutableState<Int?>,
    inviteCount: MutableState<Int?>,
    shareCount: MutableState<Int?>,
    redeemAmount: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    when (val outcome = MarketingClient.checkIn(baseUrl, identityId)) {
        is MarketingOutcome.Ok -> {
            message.value = outcome.message
            error.value = false
            checkedInToday.value = true
            // checkedInToday is set to true before this call, which also receives that holder and
            // may write to it.
            refreshPoints(
                autoRefresh, scope, baseUrl, identityId,
                pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays,
                checkedInToday, inviteCount, shareCount, redeemAmount,
            )
        }
        is MarketingOutcome.Rejected -> {
            // A rejection leaves checkedInToday as it was and changes only the message and the
            // error flag before the reload.
            message.value = outcome.message
            error.value = true
            refreshPoints(
                autoRefresh, scope, baseUrl, identityId,
                pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays,
                checkedInToday, inviteCount, shareCount, redeemAmount,
            )
        }
        is MarketingOutcome.Unreachable -> {
            // The transport detail gets a network-error prefix, so it reads differently from a
            // server reason.
            message.value = "网络异常：" + outcome.detail
            error.value = true
        }
    }
    // This line runs after all three outcomes, so CheckInButtonLabel stops showing its in-progress
    // text.
    busy.value = false
}
