/*
 * Sends the invite code through MarketingClient and routes each of its three outcomes to the
 * caller's callbacks and the submitting flag.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.desktop.MarketingClient
import com.zenvibex.marketing.InviteOutcome

// Submits the trimmed invite code and reports the result through onMessage (text, isError).
internal suspend fun InviteSubmitAction(
    baseUrl: String,
    identityId: String,
    onMessage: (String, Boolean) -> Unit,
    onSuccess: () -> Unit,
    inviteCode: MutableState<String>,
    submitting: MutableState<Boolean>,
) {
    // Only leading and trailing whitespace is removed, and an empty code is still sent.
    when (val outcome = MarketingClient.submitInviteCode(baseUrl, identityId, inviteCode.value.trim())) {
        is InviteOutcome.Ok -> {
            // With points = 20, the server message is followed by （+20 积分）.
            onMessage(outcome.message + "（+" + outcome.points + " 积分）", false)
            // Unlike the two failure branches, this branch does not reset submitting.
            onSuccess()
        }
        is InviteOutcome.Rejected -> {
            onMessage(outcome.message, true)
            // Resetting submitting lets InviteButtonLabel show 领取 again.
            submitting.value = false
        }
        is InviteOutcome.Unreachable -> {
            onMessage("网络异常：" + outcome.detail, true)
            submitting.value = false
        }
    }
}
