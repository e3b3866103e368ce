/*
 * Clears busy when activation returns, then writes a success or failure text to message; both
 * state holders are shared with the caller's screen.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.MutableState
import com.zenvibex.kit.license.DesktopLicenseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 许可证激活：在 IO 线程调用 [DesktopLicenseManager.activate]，再按结果更新界面状态。
 */
internal class LicenseActivationFlow(
    private val key: String,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val onSuccess: () -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = withContext(Dispatchers.IO) {
            // Activation runs on the IO pool, and the coroutine then resumes on the caller's
            // dispatcher, so the state writes below happen there.
            DesktopLicenseManager.activate(key)
        }
        when (r) {
            is DesktopLicenseManager.VerificationResult.Valid -> {
                busy.value = false
                // onSuccess runs before the success text is set.
                onSuccess()
                message.value = "✓ 许可证激活成功"
            }
            is DesktopLicenseManager.VerificationResult.Invalid -> {
                busy.value = false
                message.value = "✗ 激活失败：${r.reason}"
            }
        }
    }
}
