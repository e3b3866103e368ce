/*
 * Draws the upgrade dialog. Its top half handles the one-off purchase: it opens the buy page
 * tagged with the marketing identity, takes an order id and email, then records a pending
 * activation, looks up the activation code and activates through DesktopLicenseManager. Its bottom
 * half shows the points wallet and runs check-in, redeem-code and share-link calls through the
 * suspend lambdas the caller passes in. Each of those lambdas receives the API root derived from
 * the buy URL and the identity. Each call runs in the composition's coroutine scope and writes its
 * result into local state that the dialog displays.
 */
package com.zenvibex.kit.monetize

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.zenvibex.desktop.queryActivationCodeByPurchase
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.marketing.MarketingBalanceInfo
import com.zenvibex.marketing.MarketingOutcome
import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 升级购买窗口。
 *
 * - 买断：打开购买页付款，回来填订单号与联系邮箱点「我已付款」：先记下待补激活记录，再按订单向服务端查激活码并激活。
 *   查不到（未付款或未发卡）时保留记录，下次启动自动补激活。只有服务端接受激活（Valid）才调 [onSuccess]。
 * - 免费额度：积分余额、每日签到、兑换码、分享链接，经传入的营销接口按 (接口根, 身份[, 兑换码]) 调用。
 */
@Composable
fun PaymentWindow(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    fetchBalance: suspend (String, String) -> MarketingBalanceInfo?,
    checkIn: suspend (String, String) -> MarketingOutcome,
    redeemBonus: suspend (String, String, String) -> MarketingOutcome,
    fetchShareLink: suspend (String, String) -> String?,
) {
    // Wraps PaymentContent in a fixed 460×640 dp dialog window. Closing the window calls
    // onDismiss.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 460.dp, height = 640.dp),
        title = "升级 ZenviBex",
    ) {
        PaymentContent(onDismiss, onSuccess, fetchBalance, checkIn, redeemBonus, fetchShareLink)
    }
}

/**
 * Holds the dialog body apart from the window so it can be composed on its own.
 */
@Composable
internal fun PaymentContent(
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    fetchBalance: suspend (String, String) -> MarketingBalanceInfo?,
    checkIn: suspend (String, String) -> MarketingOutcome,
    redeemBonus: suspend (String, String, String) -> MarketingOutcome,
    fetchShareLink: suspend (String, String) -> String?,
) {
    // Read once for as long as this composition lives. A change to the server property afterwards
    // is not seen until the dialog is opened again.
    val buyUrl = remember { BuyUrlConfig.resolve() }
    // Strips the buy URL down to scheme, host and port, which is the root the marketing lambdas
    // receive.
    val apiBase = remember { buyUrl?.let(DeviceActivationClient::apiBaseFromBuyUrl) }
    // Not remembered. It is read from snapshot state on every recomposition, so the dialog follows
    // startTrial or other identity changes while open.
    val identity = DesktopLicenseManager.marketingIdentityId
    val scope = rememberCoroutineScope()
    var orderId by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Set while a payment check is running. It disables the button so one click cannot start two
    // lookups.
    var busy by remember { mutableStateOf(false) }
    var payMessage by remember { mutableStateOf<String?>(null) }
    var balance by remember { mutableStateOf<MarketingBalanceInfo?>(null) }
    var bonusCode by remember { mutableStateOf("") }
    var pointsMessage by remember { mutableStateOf<String?>(null) }
    var shareLink by remember { mutableStateOf<String?>(null) }

    // Does nothing until both the API root and the identity are known. A null result from
    // fetchBalance hides the wallet line.
    suspend fun refreshBalance() {
        if (apiBase != null && identity != null) balance = fetchBalance(apiBase, identity)
    }
    // Keyed on both values, so the balance is fetched again when either one changes, for example
    // when an identity appears.
    LaunchedEffect(apiBase, identity) { refreshBalance() }

    // Maps each outcome type to a line with ✓ or ✗. Unreachable shows the network detail rather
    // than a server message.
    fun outcomeText(outcome: MarketingOutcome) = when (outcome) {
        is MarketingOutcome.Ok -> "✓ ${outcome.message}"
        is MarketingOutcome.Rejected -> "✗ ${outcome.message}"
        is MarketingOutcome.Unreachable -> "✗ 网络不可用：${outcome.detail}"
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("买断 ¥99  |  月卡 ¥9.9", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("无限演唱、AI 伴唱、导出 WAV/MP3。在购买页付款后，填写订单号与联系邮箱完成激活。")
            // Either the server or the identity can be missing. The same warning covers both
            // cases.
            if (buyUrl == null || identity == null) {
                Text("当前未配置服务地址，暂不能购买与激活。", color = MaterialTheme.colorScheme.error)
            }
            Button(
                onClick = { openInBrowser("$buyUrl?id=" + URLEncoder.encode(identity.orEmpty(), Charsets.UTF_8)) },
                enabled = buyUrl != null && identity != null,
            ) { Text("打开购买页") }
            OutlinedTextField(orderId, { orderId = it }, label = { Text("订单号") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(email, { email = it }, label = { Text("联系邮箱") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // Blank-padded input is trimmed here. The button's enabled check only
                        // guarantees that the fields are not blank.
                        payMessage = confirmPayment(orderId.trim(), email.trim(), onSuccess)
                        busy = false
                    }
                },
                enabled = !busy && identity != null && orderId.isNotBlank() && email.isNotBlank(),
            ) { Text(if (busy) "正在查询…" else "我已付款") }
            payMessage?.let { Text(it) }

            HorizontalDivider()
            Text("免费获取额度", style = MaterialTheme.typography.titleMedium)
            // The wallet line appears only after a successful fetch.
            balance?.let {
                Text("积分 ${it.points} · 额外演唱额度 ${it.dailyQuota}/${it.quotaLimit} · 连续签到 ${it.streakDays} 天")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The non-null assertions rely on the enabled condition below, which
                            // requires both values. The balance is refreshed afterwards so that
                            // checkedInToday and the points total update.
                            pointsMessage = outcomeText(checkIn(apiBase!!, identity!!))
                            refreshBalance()
                        }
                    },
                    enabled = apiBase != null && identity != null && balance?.checkedInToday != true,
                ) { Text(if (balance?.checkedInToday == true) "今日已签到" else "签到") }
                OutlinedButton(
                    onClick = { scope.launch { shareLink = fetchShareLink(apiBase!!, identity!!) ?: "暂时取不到分享链接" } },
                    enabled = apiBase != null && identity != null,
                ) { Text("分享链接") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(bonusCode, { bonusCode = it }, label = { Text("兑换码") }, singleLine = true, modifier = Modifier.weight(1f))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Trimmed code goes to the server. A success or failure message
                            // replaces the previous points message, then the balance is fetched
                            // again.
                            pointsMessage = outcomeText(redeemBonus(apiBase!!, identity!!, bonusCode.trim()))
                            refreshBalance()
                        }
                    },
                    enabled = apiBase != null && identity != null && bonusCode.isNotBlank(),
                ) { Text("兑换") }
            }
            pointsMessage?.let { Text(it) }
            // Wrapped in a SelectionContainer so the user can select and copy the link.
            shareLink?.let { SelectionContainer { Text(it, color = MaterialTheme.colorScheme.primary) } }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
        }
    }
}

/**
 * 我已付款：先存待补激活记录，再按订单查激活码；查到后激活，服务端接受才清记录并调 [onSuccess]。
 * 返回给用户看的结果文字。
 */
private suspend fun confirmPayment(orderId: String, email: String, onSuccess: () -> Unit): String {
    // Recorded before any lookup, so the order survives a failed or empty query.
    DesktopLicenseManager.setPendingActivation(orderId, email)
    // A null result means no activation code was found for the order. The pending record stays as
    // it is.
    val code = queryActivationCodeByPurchase(orderId, email)
        ?: return "暂未查到该订单的付款。订单已记下，到账后下次启动会自动激活。"
    // activate blocks on its network call, so it is moved off the caller's thread.
    return when (val result = withContext(Dispatchers.IO) { DesktopLicenseManager.activate(code) }) {
        is DesktopLicenseManager.VerificationResult.Valid -> {
            // The pending record is cleared only after the server accepts the code, and before
            // onSuccess runs.
            DesktopLicenseManager.clearPendingActivation()
            onSuccess()
            "✓ 激活成功，感谢支持！"
        }
        is DesktopLicenseManager.VerificationResult.Invalid -> "✗ 激活失败：${result.reason}（订单已记下，下次启动再试）"
    }
}

/** 用系统浏览器打开网址；桌面集成不可用时改用 xdg-open。 */
private fun openInBrowser(url: String) {
    // If java.awt.Desktop cannot browse, xdg-open is tried. A failure there is ignored as well, so
    // the click may do nothing visible.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
        .onFailure { runCatching { ProcessBuilder("xdg-open", url).start() } }
}
