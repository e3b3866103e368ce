package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.zenvibex.desktop.BugReportApiClient
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.desktop.touchVerticalScroll
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Maximum accepted screenshot size (5MB). */
private const val MAX_SCREENSHOT_BYTES: Int = 5 * 1024 * 1024

/** PNG file signature (89 50 4E 47 0D 0A 1A 0A). */
private val PNG_SIGNATURE: ByteArray = byteArrayOf(
    0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
)

/**
 * In-app bug/suggestion report dialog.
 *
 * The user writes a description and may attach ONE optional local PNG screenshot. On submit we
 * post the report and, if a screenshot is present, upload it to the SAME report id. The
 * screenshot file is read only at submit time. On success a receipt shows "已收到你的反馈，
 * 感谢！" + "回执编号：{reportId}" and the form is replaced.
 */
@Composable
fun BugReportDialog(onDismiss: () -> Unit) {
    // Coroutine scope for the file picker and submit, hoisted outside the Dialog content.
    val scope = rememberCoroutineScope()
    val description = remember { mutableStateOf("") }
    // Optional local PNG picked via the native file chooser — read ONLY at submit time.
    val screenshot = remember { mutableStateOf<File?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val errorFlag = remember { mutableStateOf(false) }
    // null = form view; non-null = receipt view (report id returned by the server).
    val receiptId = remember { mutableStateOf<String?>(null) }

    // Outside taps and Escape are ignored while a submit is running, so the coroutine's results
    // are never written into a dialog the user has already closed.
    Dialog(onDismissRequest = { if (!submitting.value) onDismiss() }) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            // Scrollable column so the whole form stays reachable.
            Column(
                modifier = Modifier
                    .width(460.dp)
                    .padding(24.dp)
                    .touchVerticalScroll(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "问题反馈",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )

                if (receiptId.value == null) {
                    OutlinedTextField(
                        value = description.value,
                        onValueChange = { description.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting.value,
                        label = { Text("问题描述") },
                        placeholder = { Text("请描述你遇到的问题") },
                        maxLines = 8,
                        minLines = 4,
                    )
                    // Optional screenshot, picked via a native file chooser.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(
                            // The modal chooser runs on IO; the pick is applied on Main.
                            onClick = {
                                scope.launch(Dispatchers.IO) {
                                    val chooser = JFileChooser()
                                    chooser.fileFilter = FileNameExtensionFilter("PNG 图片 (*.png)", "png")
                                    chooser.isMultiSelectionEnabled = false
                                    chooser.dialogTitle = "选择截图（PNG）"
                                    // The chooser has no parent window. Cancelling yields null,
                                    // and the pick is applied on Main.
                                    val picked = if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                                        chooser.selectedFile
                                    } else {
                                        null
                                    }
                                    withContext(Dispatchers.Main) {
                                        // A cancelled chooser leaves the earlier screenshot
                                        // selected.
                                        if (picked != null) screenshot.value = picked
                                    }
                                }
                            },
                            enabled = !submitting.value,
                        ) {
                            Text(
                                if (screenshot.value == null) "附带截图（可选）" else "已选：${screenshot.value?.name} · 点击更换",
                            )
                        }
                    }
                    Text(
                        text = "将自动附带设备型号、系统与 App 版本；截图仅在提交时读取",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Receipt state.
                    Text(
                        text = "已收到你的反馈，感谢！",
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = "回执编号：${receiptId.value}",
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // The message is shown in both views. Under the receipt it carries an attachment
                // failure.
                errorMessage.value?.let { message ->
                    Text(
                        text = message,
                        fontSize = 12.sp,
                        // Red when [errorFlag] is set, otherwise a neutral hint color.
                        color = if (errorFlag.value) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }

                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(
                        onClick = onDismiss,
                        enabled = !submitting.value,
                    ) {
                        Text(if (receiptId.value == null) "取消" else "关闭")
                    }
                    // Submit exists only in the form view. After a receipt, the dialog can only be
                    // closed.
                    if (receiptId.value == null) {
                        // Enabled only for a non-blank description, the same rule submitReport
                        // checks after trimming.
                        Button(
                            onClick = {
                                submitReport(scope, description, submitting, errorMessage, errorFlag, screenshot, receiptId)
                            },
                            enabled = !submitting.value && description.value.isNotBlank(),
                        ) {
                            Text(if (submitting.value) "提交中…" else "提交")
                        }
                    }
                }
            }
        }
    }
}

/**
 * 1. Post the report (type "feedback") with the marketing identity, OS and app version.
 * 2. If a screenshot was picked, validate it on Dispatchers.IO (size cap + PNG signature) and
 *    upload it to the returned report id.
 * 3. Show the receipt; an attachment upload failure is reported as an error message.
 */
private fun submitReport(
    scope: CoroutineScope,
    description: MutableState<String>,
    submitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    errorFlag: MutableState<Boolean>,
    screenshot: MutableState<File?>,
    receiptId: MutableState<String?>,
) {
    val desc = description.value.trim()
    // This repeats the button's guards. A whitespace-only description or a click during a running
    // submit does nothing.
    if (desc.isEmpty() || submitting.value) return
    // The service address is resolved before launching. When it is null, the error is shown at
    // once, and submitting is never set.
    val apiBase = BuyUrlConfig.resolve()?.let { DeviceActivationClient.apiBaseFromBuyUrl(it) }
    if (apiBase == null) {
        errorMessage.value = "当前未配置服务地址，无法提交反馈"
        errorFlag.value = true
        return
    }
    // Set before launching, so a second click before the coroutine runs is refused above.
    submitting.value = true
    scope.launch {
        errorFlag.value = false
        errorMessage.value = null
        // The file is read from state once here, so the validated file is the same one later
        // uploaded.
        val file = screenshot.value
        // Validate the screenshot on IO before anything is sent.
        if (file != null) {
            val screenshotValid = withContext(Dispatchers.IO) {
                // Size cap (1 byte to 5MB) and PNG signature check.
                val size = file.length()
                // The cap is 5 * 1024 * 1024 = 5,242,880 bytes. File.length() returns 0 for a
                // missing or unreadable file, so such a file also fails here rather than at
                // upload.
                if (size < 1 || size > MAX_SCREENSHOT_BYTES) false
                else {
                    val head = file.readBytes().copyOf(8)
                    // copyOf(8) always yields 8 bytes and pads a short file with zeros, so the
                    // size test always passes. A 1–7 byte file is rejected by the byte comparison
                    // instead, because the last signature byte (0x0A) is never zero.
                    head.size >= 8 && PNG_SIGNATURE.indices.all { head[it] == PNG_SIGNATURE[it] }
                }
            }
            // This returns before the report is posted. A bad screenshot therefore never creates a
            // server report, and the form and description stay intact for another pick.
            if (!screenshotValid) {
                submitting.value = false
                errorFlag.value = true
                errorMessage.value = "所选截图不是有效的 PNG 或超过 5MB，请重新选择"
                return@launch
            }
        }
        // Contact: the marketing identity id, if set and not blank.
        val email = runCatching { DesktopLicenseManager.marketingIdentityId }.getOrNull().takeIf { !it.isNullOrBlank() }
        // OS name and version, plus the app version.
        val os = "${System.getProperty("os.name") ?: ""} ${System.getProperty("os.version") ?: ""}"
        val version = DesktopUpdateManager.getAppVersion()
        // Post the report first to obtain the report id; the screenshot, if any, is then
        // uploaded to that same id.
        val reportOutcome = BugReportApiClient.submitReport(
            apiBase = apiBase,
            type = "feedback",
            email = email,
            description = desc,
            platform = "Desktop",
            os = os,
            version = version,
            clientEpoch = null,
        )
        // The rejected and unreachable cases clear submitting and keep the form, so the user can
        // retry with the same text.
        val reportId = when (reportOutcome) {
            is BugReportApiClient.ReportResult.ReportOk -> reportOutcome.reportId
            is BugReportApiClient.ReportResult.ReportRejected -> {
                submitting.value = false; errorFlag.value = true; errorMessage.value = reportOutcome.message; return@launch
            }
            is BugReportApiClient.ReportResult.ReportUnreachable -> {
                submitting.value = false; errorFlag.value = true; errorMessage.value = "网络不可用，请检查网络后重试"; return@launch
            }
        }
        // Without a screenshot, the report id alone completes the submit.
        if (file == null) {
            submitting.value = false
            // Record the id so the form flips to the receipt view.
            receiptId.value = reportId
            return@launch
        }
        val attachOutcome = BugReportApiClient.uploadAttachment(apiBase, reportId, file)
        // Once the report id exists, the receipt is shown whatever the attachment outcome. The
        // form, and with it the Submit button, is gone, so the same report can't be posted twice.
        // A failed upload only adds a red message below the receipt.
        submitting.value = false
        // The report exists either way, so show the receipt regardless of the attachment
        // outcome; a failed upload is reported as an error message.
        receiptId.value = reportId
        when (attachOutcome) {
            is BugReportApiClient.AttachResult.AttachUploaded -> { /* receipt state already set */ }
            is BugReportApiClient.AttachResult.AttachRejected -> {
                errorFlag.value = true
                errorMessage.value = "报告已提交，但截图上传失败：${attachOutcome.message}"
            }
            is BugReportApiClient.AttachResult.AttachUnreachable -> {
                errorFlag.value = true
                errorMessage.value = "报告已提交，但截图上传失败（网络不可用）"
            }
        }
    }
}
