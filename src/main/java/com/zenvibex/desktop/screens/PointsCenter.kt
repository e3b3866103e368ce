/*
 * Shows the points balance as a chip and, in a dialog, a quota center backed by the marketing API.
 * PointsCenterHost keeps the dialog's data in remembered MutableStates and hands them to
 * refreshPoints and the action helpers, which write fetched wallet values back into them; an
 * effect copies the balance into the caller's points state that the chip displays. The service
 * base comes from the buy URL config and the identity from the license manager; with either
 * missing no request is made and the dialog shows a hint instead.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.zenvibex.desktop.MarketingApiClient
import com.zenvibex.desktop.touchVerticalScroll
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 演唱台顶栏的积分小标签：显示余额，点击打开额度中心。 */
@Composable
fun PointsChip(points: Int, onClick: () -> Unit) {
    // The whole tinted pill is the click target.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colors.primary.copy(alpha = 0.12f),
        contentColor = MaterialTheme.colors.primary,
        modifier = Modifier.clickable(onClick = onClick),
    ) {
        Text("积分 $points", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    }
}

/**
 * 重拉积分钱包，把余额快照写进九个状态；autoRefresh 为 false 时什么也不做。
 * 取不到快照（离线、非 200）时各状态保持原值。
 */
internal fun refreshPoints(
    autoRefresh: Boolean,
    scope: CoroutineScope,
    baseUrl: String,
    identityId: String,
    pointsBalance: MutableState<Int?>,
    pointsSpent: MutableState<Int?>,
    dailyQuota: MutableState<Int?>,
    quotaLimit: MutableState<Int?>,
    streakDays: MutableState<Int?>,
    checkedInToday: MutableState<Boolean>,
    inviteCount: MutableState<Int?>,
    shareCount: MutableState<Int?>,
    redeemAmount: MutableState<Int?>,
) {
    // Returns before launching, so a false flag means no request and no state change.
    if (!autoRefresh) return
    // Runs in the caller's scope, so the writes happen only if that scope is still active when the
    // response arrives.
    scope.launch {
        // A null snapshot leaves all nine states unchanged.
        val info = MarketingApiClient.fetchBalance(baseUrl, identityId) ?: return@launch
        pointsBalance.value = info.points
        pointsSpent.value = info.pointsSpent
        dailyQuota.value = info.dailyQuota
        quotaLimit.value = info.quotaLimit
        streakDays.value = info.streakDays
        checkedInToday.value = info.checkedInToday
        inviteCount.value = info.inviteCount
        shareCount.value = info.shareCount
        // redeemAmount takes the snapshot's redeem cost; the spin cost is not among these states
        // and is written only by the host's open-keyed effect.
        redeemAmount.value = info.redeemCost
    }
}

/** 积分抽奖入账后的重拉，同 [refreshPoints]。 */
internal fun reloadPoints(
    autoRefresh: Boolean,
    scope: CoroutineScope,
    baseUrl: String,
    identityId: String,
    pointsBalance: MutableState<Int?>,
    pointsSpent: MutableState<Int?>,
    dailyQuota: MutableState<Int?>,
    quotaLimit: MutableState<Int?>,
    streakDays: MutableState<Int?>,
    checkedInToday: MutableState<Boolean>,
    inviteCount: MutableState<Int?>,
    shareCount: MutableState<Int?>,
    redeemAmount: MutableState<Int?>,
) = refreshPoints(
    autoRefresh, scope, baseUrl, identityId, pointsBalance, pointsSpent, dailyQuota, quotaLimit,
    streakDays, checkedInToday, inviteCount, shareCount, redeemAmount,
)

/**
 * 额度中心：与演唱台的 [ActionButtons] 并排常驻组合。首次组合时取一次余额写进 [points]（积分标签），
 * [open] 为 true 时弹出对话框：积分概览、每日签到、兑换额度、积分抽奖、填写邀请码、积分明细。
 * 每次操作后重拉余额，标签随之更新。
 */
@Composable
fun PointsCenterHost(open: MutableState<Boolean>, points: MutableState<Int>) {
    // Scope for the dialog actions; it is cancelled, along with any action in flight, when the
    // host leaves composition.
    val scope = rememberCoroutineScope()
    // Resolved once for the host's lifetime; null when resolve returns nothing, which disables the
    // whole center.
    val base = remember { BuyUrlConfig.resolve()?.let(DeviceActivationClient::apiBaseFromBuyUrl) }
    // 同意用户协议后才有身份，这里随许可状态重组。
    val id = DesktopLicenseManager.getMarketingIdentityId()
    // Nullable until a fetch succeeds, so an unknown value is told apart from zero.
    val pointsBalance = remember { mutableStateOf<Int?>(null) }
    val pointsSpent = remember { mutableStateOf<Int?>(null) }
    val dailyQuota = remember { mutableStateOf<Int?>(null) }
    val quotaLimit = remember { mutableStateOf<Int?>(null) }
    val streakDays = remember { mutableStateOf<Int?>(null) }
    val inviteCount = remember { mutableStateOf<Int?>(null) }
    val shareCount = remember { mutableStateOf<Int?>(null) }
    val redeemAmount = remember { mutableStateOf<Int?>(null) }
    // Written only by the open-keyed effect below.
    val spinCost = remember { mutableStateOf<Int?>(null) }
    val checkedInToday = remember { mutableStateOf(false) }
    // Feedback from the last action; error only picks the text color.
    val message = remember { mutableStateOf("") }
    val error = remember { mutableStateOf(false) }
    // Each busy flag disables its own button while set.
    val checkInBusy = remember { mutableStateOf(false) }
    val redeemBusy = remember { mutableStateOf(false) }
    val spinning = remember { mutableStateOf(false) }
    val inviteCode = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val ledger = remember { mutableStateOf<List<MarketingApiClient.PointsLedgerEntry>>(emptyList()) }

    // 每次打开对话框再取一次：启动时离线，抽奖的积分价格也能在联网后补上。
    LaunchedEffect(base, id, open.value) {
        // Ends at once without base or identity; it reruns whenever either of them, or open,
        // changes.
        if (base == null || id == null) return@LaunchedEffect
        // Only points and spinCost are taken here; the full snapshot is loaded by refreshPoints
        // once the dialog is open.
        val info = MarketingApiClient.fetchBalance(base, id) ?: return@LaunchedEffect
        points.value = info.points
        spinCost.value = info.spinCost
    }
    // 每次重拉后把余额抄给积分标签。
    LaunchedEffect(pointsBalance.value) { pointsBalance.value?.let { points.value = it } }
    // The effects below exist only while the dialog is open; closing disposes them, so the
    // Unit-keyed refresh fires again on each open.
    if (!open.value) return
    LaunchedEffect(Unit) {
        if (base != null && id != null) {
            refreshPoints(true, scope, base, id, pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays, checkedInToday, inviteCount, shareCount, redeemAmount)
        }
    }
    // Runs on each open and whenever the balance changes; mutableStateOf ignores writes of an
    // equal value, so a refresh with an unchanged balance does not reload the ledger.
    LaunchedEffect(pointsBalance.value) {
        // A null ledger response becomes an empty list, shown as no records.
        if (base != null && id != null) ledger.value = MarketingApiClient.fetchPointsLedger(base, id).orEmpty()
    }

    // Dismissal only clears open; the dialog and its effects then leave composition.
    Dialog(onDismissRequest = { open.value = false }) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(
                modifier = Modifier.width(480.dp).padding(24.dp).touchVerticalScroll(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("额度中心", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The identity is tested first, so with both missing the agreement hint is shown.
                if (base == null || id == null) {
                    Text(
                        if (id == null) "同意用户协议、开始试用后即可签到、兑换与邀请好友。"
                        else "当前版本未配置服务地址，额度中心暂不可用。",
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                    )
                } else {
                    Text("积分 ${readPoints(pointsBalance)}（已用 ${readPoints(pointsSpent)}）", fontWeight = FontWeight.Bold)
                    Text(
                        "今日额外额度 ${readPoints(dailyQuota)}/${readPoints(quotaLimit)} · 连续签到 ${readPoints(streakDays)} 天 · " +
                            "邀请 ${readPoints(inviteCount)} 人 · 分享 ${readPoints(shareCount)} 次",
                        style = MaterialTheme.typography.body2,
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                    )
                    // The busy flag is set before launching, so a second click cannot start
                    // another check-in; the button stays disabled until the flag is cleared, or
                    // once checkedInToday is true.
                    Button(
                        onClick = {
                            checkInBusy.value = true
                            scope.launch {
                                CheckInAction(base, id, message, error, checkedInToday, true, scope, pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays, inviteCount, shareCount, redeemAmount, checkInBusy)
                            }
                        },
                        enabled = !checkInBusy.value && !checkedInToday.value,
                    ) { CheckInButtonLabel(checkInBusy, checkedInToday) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Same busy-flag pattern as check-in; this button does not look at the
                        // balance.
                        OutlinedButton(
                            onClick = {
                                redeemBusy.value = true
                                scope.launch {
                                    RedeemAction(base, id, message, error, true, scope, pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays, checkedInToday, inviteCount, shareCount, redeemAmount, redeemBusy)
                                }
                            },
                            enabled = !redeemBusy.value,
                        ) { RedeemButtonLabel(redeemBusy, redeemAmount) }
                        // Same pattern; the label is also given spinCost, which stays null until a
                        // balance fetch succeeds.
                        OutlinedButton(
                            onClick = {
                                spinning.value = true
                                scope.launch {
                                    PointsSpinAction(base, id, message, error, true, scope, pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays, checkedInToday, inviteCount, shareCount, redeemAmount, spinning).runSuspend()
                                }
                            },
                            enabled = !spinning.value,
                        ) { SpinButtonLabel(spinning, spinCost).Content(this) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = inviteCode.value,
                            onValueChange = { inviteCode.value = it },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            label = { Text("好友的邀请码") },
                        )
                        // Enabled only with a non-blank code and no submission pending.
                        Button(
                            onClick = {
                                submitting.value = true
                                scope.launch {
                                    // onMessage stores the text and error flag; onSuccess stores
                                    // the trimmed code and then refreshes the wallet states.
                                    InviteSubmitAction(
                                        base, id,
                                        onMessage = { text, isError -> message.value = text; error.value = isError },
                                        onSuccess = {
                                            // 记下已领取的邀请，启动时的剪贴板归因不再重复提交。
                                            DesktopLicenseManager.setClaimedInviteRef(inviteCode.value.trim())
                                            refreshPoints(true, scope, base, id, pointsBalance, pointsSpent, dailyQuota, quotaLimit, streakDays, checkedInToday, inviteCount, shareCount, redeemAmount)
                                        },
                                        inviteCode, submitting,
                                    )
                                }
                            },
                            enabled = !submitting.value && inviteCode.value.isNotBlank(),
                        ) { InviteButtonLabel(submitting) }
                    }
                    // Shown only when non-empty, in error color if the last action failed.
                    if (message.value.isNotEmpty()) {
                        Text(
                            message.value,
                            style = MaterialTheme.typography.body2,
                            color = if (error.value) MaterialTheme.colors.error else MaterialTheme.colors.primary,
                        )
                    }
                    Text("积分明细", fontWeight = FontWeight.Bold)
                    if (ledger.value.isEmpty()) {
                        Text("暂无记录", style = MaterialTheme.typography.body2, color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f))
                    }
                    // Remembered once; formats in the default locale and the JVM's default time
                    // zone.
                    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
                    ledger.value.forEach { entry ->
                        Row(modifier = Modifier.fillMaxWidth()) {
                            Text(entry.reason, modifier = Modifier.weight(1f), style = MaterialTheme.typography.body2)
                            // Date takes at as milliseconds since the epoch.
                            Text(format.format(Date(entry.at)) + "  ", style = MaterialTheme.typography.body2, color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f))
                            // Only positive deltas get an explicit plus: 5 prints +5, -3 prints -3
                            // and 0 prints 0.
                            Text(if (entry.delta > 0) "+${entry.delta}" else "${entry.delta}", style = MaterialTheme.typography.body2, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // Closes the same way as a dismissal, by clearing open.
                TextButton(onClick = { open.value = false }, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
            }
        }
    }
}
