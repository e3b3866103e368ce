package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.desktop.MarketingApiClient
import com.zenvibex.marketing.MarketingOutcome
import com.zenvibex.marketing.PointsSpinOutcome
import kotlinx.coroutines.CoroutineScope

/** 积分抽中后入账：抽奖成功即把赠送次数从积分兑入余额，再重拉积分钱包。 */
internal class PointsSpinLambda(
    private val userId: String,
    private val sessionToken: String,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val autoReload: Boolean,
    private val scope: CoroutineScope,
    private val pointsState: MutableState<Int?>,
    private val bonusState: MutableState<Int?>,
    private val drawsState: MutableState<Int?>,
    private val ledgerState: MutableState<Int?>,
    private val inviteState: MutableState<Int?>,
    private val inviteBusy: MutableState<Boolean>,
    private val shareState: MutableState<Int?>,
    private val shareCount: MutableState<Int?>,
    private val redeemState: MutableState<Int?>,
    private val spinning: MutableState<Boolean>
) {
    /**
     * A redeem call is made only after a successful spin, and it uses the code that spin returned.
     */
    suspend fun runSuspend() {
        val spin = MarketingApiClient.spinPoints(userId, sessionToken)
        when (spin) {
            is PointsSpinOutcome.Ok -> {
                when (val outcome = MarketingApiClient.redeemBonus(userId, sessionToken, spin.code)) {
                    is MarketingOutcome.Ok -> {
                        setMessage(message, "积分抽中 +${spin.amount} 次演唱额度，已入账（剩余 ${spin.pointsLeft} 积分）")
                        setBusy(busy, false)
                        // The points wallet is reloaded only after the redeem succeeds, so the
                        // shown balance includes the redeemed amount.
                        reloadPoints(autoReload, scope, userId, sessionToken, pointsState, bonusState, drawsState, ledgerState, inviteState, inviteBusy, shareState, shareCount, redeemState)
                    }
                    is MarketingOutcome.Rejected -> {
                        setMessage(message, outcome.message)
                        setBusy(busy, true)
                    }
                    is MarketingOutcome.Unreachable -> {
                        // The spin has already succeeded here, so only the redeem step failed.
                        setMessage(message, "核销失败：${outcome.detail}（码 72h 内有效）")
                        setBusy(busy, true)
                    }
                }
            }
            is PointsSpinOutcome.Rejected -> {
                setMessage(message, spin.message)
                setBusy(busy, true)
            }
            is PointsSpinOutcome.Unreachable -> {
                setMessage(message, "网络异常：${spin.detail}")
                setBusy(busy, true)
            }
        }
        // Reached after every spin and redeem outcome, so the spinning flag is cleared whatever
        // the result.
        setSpinning(spinning, false)
    }
}
