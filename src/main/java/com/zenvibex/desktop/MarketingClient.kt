package com.zenvibex.desktop

import com.zenvibex.marketing.InviteOutcome
import com.zenvibex.marketing.MarketingOutcome
import com.zenvibex.marketing.PointsRedeemOutcome

/** 积分中心动作使用的营销入口：签到、积分兑换额度、填写邀请码，均转发到 [MarketingApiClient]。 */
object MarketingClient {
    suspend fun checkIn(apiBase: String, userId: String): MarketingOutcome =
        MarketingApiClient.checkIn(apiBase, userId)

    suspend fun redeemQuota(apiBase: String, userId: String): PointsRedeemOutcome =
        MarketingApiClient.redeemPoints(apiBase, userId)

    suspend fun submitInviteCode(apiBase: String, userId: String, inviteCode: String): InviteOutcome =
        MarketingApiClient.claimInvite(apiBase, userId, inviteCode)
}
