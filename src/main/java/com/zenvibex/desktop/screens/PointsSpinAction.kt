/*
 * Runs a points spin, then redeems the code that spin returns, and reports each step through the
 * shared message and error states. The redeem needs spin.code, so it is attempted only after a
 * successful spin. Only a successful redeem reloads the points wallet into the many state holders
 * passed in. The spinning flag is cleared after every outcome branch.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.desktop.MarketingApiClient
import com.zenvibex.marketing.MarketingOutcome
import com.zenvibex.marketing.PointsSpinOutcome
import kotlinx.coroutines.CoroutineScope

/** 积分抽中后入账：抽奖成功即把赠送次数从积分兑入余额，再重拉积分钱包。 */
internal class PointsSpinAction(
    private val baseUrl: String,
    private val identityId: String,
    private val message: MutableState<String>,
    private val error: MutableState<Boolean>,
    private val autoRefresh: Boolean,
    private val scope: CoroutineScope,
    private val pointsBalance: MutableState<Int?>,
    private val pointsSpent: MutableState<Int?>,
    private val dailyQuota: MutableState<Int?>,
    private val quotaLimit: MutableState<Int?>,
    private val streakDays: MutableState<Int?>,
    private val checkedInToday: MutableState<Boolean>,
    private val inviteCount: MutableState<Int?>,
    private val shareCount: MutableState<Int?>,
    private val redeemAmount: MutableState<Int?>,
    private val spinning: MutableState<Boolean>
) {
    suspend fun runSuspend() {
        when (val spin = MarketingApiClient.spinPoints(baseUrl, identityId)) {
            is PointsSpinOutcome.Ok -> {
                // Rejected shows the server's message as it is, while Unreachable appends its
                // detail to a fixed text about the code's validity window.
                when (val outcome = MarketingApiClient.redeemBonus(baseUrl, identityId, spin.code)) {
                    is MarketingOutcome.Ok -> {
                        setMessage(message, "积分抽中 +${spin.amount} 次演唱额度，已入账（剩余 ${spin.pointsLeft} 积分）")
                        setBusy(error, false)
                        // The wallet is reloaded only on this path, so a failed spin or redeem
                        // leaves the shown balances as they were.
                        reloadPoints(autoRefresh, scope, baseUrl, identityId, pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays, checkedInToday, inviteCount, shareCount, redeemAmount)
                    }
                    is MarketingOutcome.Rejected -> {
                        setMessage(message, outcome.message)
                        setBusy(error, true)
                    }
                    is MarketingOutcome.Unreachable -> {
                        setMessage(message, "核销失败：${outcome.detail}（码 72h 内有效）")
                        setBusy(error, true)
                    }
                }
            }
            is PointsSpinOutcome.Rejected -> {
                setMessage(message, spin.message)
                setBusy(error, true)
            }
            is PointsSpinOutcome.Unreachable -> {
                setMessage(message, "网络异常：${spin.detail}")
                setBusy(error, true)
            }
        }
        // This sits after the whole when block, so the spinning indicator is reset whichever spin
        // or redeem outcome was reached.
        setSpinning(spinning, false)
    }
}
