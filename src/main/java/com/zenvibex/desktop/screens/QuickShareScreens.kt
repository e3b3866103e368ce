/*
 * Compose desktop screens for sharing files with people nearby over the local network.
 * QuickSharePanel shows an intro and a start button, and opens QuickShareDialog only when the
 * invite code is non-empty. The dialog finds a LAN address, starts a QuickShareSession once, turns
 * the returned URL into a QR matrix drawn by QrCanvas, and stops the session when it leaves
 * composition. The session gets its share list from collectShareEntries, which merges files picked
 * through a Swing chooser with finished renders. The dialog shows the error if one is set,
 * otherwise the QR code once it exists, otherwise a waiting message.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.quickshare.LanAddressFinder
import com.zenvibex.quickshare.QuickShareQr
import com.zenvibex.quickshare.QuickShareServer
import com.zenvibex.quickshare.QuickShareSession
import com.zenvibex.util.FriendlyErrors

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

import javax.swing.JFileChooser

import kotlin.math.min

/**
 * 面对面快传弹窗：探测局域网地址、启动 [QuickShareSession]，以二维码展示下载地址，
 * 好友扫码即可下载。
 */
@Composable
fun QuickShareDialog(inviteCode: String, onDismiss: () -> Unit) {
    // 用户挑选的文件；会话按需从这里生成分享列表。
    val files = remember { mutableStateOf<List<File>>(emptyList()) }
    // remember keeps one session for the dialog's lifetime; the lambda reads files.value each time
    // it is called rather than capturing a snapshot, so the session always sees the latest picked
    // files.
    val session = remember { QuickShareSession(inviteCode) { collectShareEntries(files.value) } }
    var url by remember { mutableStateOf<String?>(null) }
    var qrMatrix by remember { mutableStateOf<List<BooleanArray>?>(null) }
    // 无局域网或启动失败时展示给用户的错误提示
    var error by remember { mutableStateOf<String?>(null) }

    // A Unit key runs this only once per dialog instance, so start is called at most once for the
    // remembered session.
    LaunchedEffect(Unit) {
        // 先探测局域网地址，无局域网时不启动服务
        val inet = LanAddressFinder.firstLanAddress()
        // On this branch url and qrMatrix stay null, so the error text is what the dialog shows.
        if (inet == null) {
            error = "未检测到局域网连接，请确认已联网（Wi-Fi/网线）后重试"
        } else {
            // 启动失败时记录日志并把原因展示给用户
            runCatching { session.start(inet) }
                .onSuccess { result ->
                    url = result.url
                    // The QR code encodes the same URL that the copy button places on the
                    // clipboard.
                    qrMatrix = QuickShareQr.encode(result.url)
                }
                .onFailure { e ->
                    PlatformLog.w("QuickShareDialog", "快传服务启动失败: ${e.message}", e)
                    // Only error changes here; url and qrMatrix stay null, so the QR section never
                    // appears after a failed start.
                    error = FriendlyErrors.describe(e)
                }
        }
    }
    // 离开组合时停止快传会话
    DisposableEffect(Unit) {
        // stop runs whenever the dialog leaves composition, for example when the panel sets
        // dialogOpen to false, even if start failed or never ran.
        onDispose { session.stop() }
    }
    // 文件列表变化时通知会话刷新文件
    LaunchedEffect(files.value) { session.updateFiles() }

    // Clicking outside the dialog or pressing Escape calls onDismiss, the same path as the close
    // button.
    Dialog(onDismissRequest = onDismiss) {
        // 弹窗内容自带圆角底色，文字不直接画在遮罩上。
        Surface(shape = RoundedCornerShape(16.dp)) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("面对面快传", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // 启动失败时优先展示错误（盖过等待态 / success QR），让用户看到原因
            if (error != null) {
                // error is a delegated var and cannot be smart-cast, so the elvis operator
                // supplies a non-null String even though this branch already checked it.
                Text(
                    error ?: "",
                    color = androidx.compose.ui.graphics.Color(0xFFB3261E),
                    style = MaterialTheme.typography.body2,
                    textAlign = TextAlign.Center,
                )
            } else if (qrMatrix != null) {
                Text("好友用手机相机扫码即可下载")
                // 二维码始终画在白底上，保证深浅主题下都有足够对比度以便扫描。
                Box(
                    modifier = Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(androidx.compose.ui.graphics.Color.White)
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // aspectRatio keeps the canvas square; inside the 220dp box with 8dp padding
                    // it ends up 204dp on each side.
                    QrCanvas(qrMatrix ?: emptyList(), Modifier.fillMaxWidth().aspectRatio(1f))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("邀请码 ", style = MaterialTheme.typography.body2)
                    Text(
                        inviteCode,
                        color = MaterialTheme.colors.primary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The copy button copies the download URL, not the invite code shown beside
                    // it.
                    TextButton(onClick = { copyUrlToClipboard(url) }) { Text("复制") }
                }
                Text(
                    "好友装好 App 后在「额度中心」输入邀请码，双方各得积分",
                    style = MaterialTheme.typography.body2,
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                )
                // The count is recomputed on every recomposition and includes picked files plus
                // the renders found on disk; for example, 2 picked files and 3 renders show 5.
                Text(
                    "已分享 ${collectShareEntries(files.value).size} 个文件（含学唱成品；大文件传输需等待完成）",
                    style = MaterialTheme.typography.caption,
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                )
            } else {
                Text(
                    "正在启动快传服务…",
                    style = MaterialTheme.typography.body2,
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Picking works in every state, including during startup and after an error, and a
                // changed list triggers updateFiles.
                Button(onClick = { appendPickedFiles(files) }) { Text("选择文件…") }
                TextButton(onClick = onDismiss) { Text("关闭") }
            }
        }
        }
    }
}

/**
 * 「面对面快传」面板：点按钮打开 [QuickShareDialog]。
 */
@Composable
fun QuickSharePanel() {
    var dialogOpen by remember { mutableStateOf(false) }
    // 以营销身份 id 作为邀请码；为空时按钮不可用。
    val inviteCode = remember { DesktopLicenseManager.marketingIdentityId ?: "" }

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Text("面对面快传", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "把本机安装包、模型等大数据包和学唱成品直接传给身边的好友\n" +
                    "好友手机扫码即可下载，无需登录或数据线",
                style = MaterialTheme.typography.body2,
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            // The button is disabled when no invite code is available; the check below also blocks
            // the dialog in that case.
            Button(onClick = { dialogOpen = true }, enabled = inviteCode.isNotEmpty()) {
                Text("开始面对面快传")
            }
        }
    }

    if (dialogOpen && inviteCode.isNotEmpty()) {
        QuickShareDialog(inviteCode = inviteCode, onDismiss = { dialogOpen = false })
    }
}

// region 二维码绘制

/** 用 Canvas 画二维码黑白模块。模块总数 = matrix 边长，每模块像素 = 画布边长 / 模块数。 */
@Composable
fun QrCanvas(matrix: List<BooleanArray>, modifier: Modifier) {
    Canvas(modifier) { drawQrModules(matrix, this) }
}

/**
 * Modules are square, using the smaller of the per-axis sizes, and the grid is centred. For a
 * 300×200 px canvas and a 25×25 matrix, moduleSize = min(12, 8) = 8, offsetX = (300 − 200) / 2 =
 * 50, and offsetY = 0.
 */
private fun drawQrModules(matrix: List<BooleanArray>, scope: DrawScope) {
    // 空矩阵直接跳过
    if (matrix.isEmpty()) return
    val rowCount = matrix.size
    // The width is taken from the first row, so every row must be at least that long or indexing
    // below fails.
    val columnCount = matrix[0].size
    val moduleSize = min(scope.size.width / columnCount, scope.size.height / rowCount)
    val offsetX = (scope.size.width - moduleSize * columnCount) / 2f
    val offsetY = (scope.size.height - moduleSize * rowCount) / 2f
    for (row in 0 until rowCount) {
        val r = matrix[row]
        for (col in 0 until columnCount) {
            // true marks a dark module. false cells are not drawn, so the white box behind the
            // canvas shows through.
            if (r[col]) {
                scope.drawRect(
                    color = androidx.compose.ui.graphics.Color.Black,
                    topLeft = Offset(offsetX + col * moduleSize, offsetY + row * moduleSize),
                    size = Size(moduleSize, moduleSize),
                )
            }
        }
    }
}

// endregion

// region 桌面 JFileChooser

/**
 * 构造传给 [QuickShareServer] 的 (key, File) 列表：
 *   - 用户选的文件 key = "a" + 序号
 *   - `renders/` 下的学唱成品 key = "r-" + 其标识
 */
private fun collectShareEntries(files: List<File>): List<Pair<String, File>> {
    // The key order is picked files first, then renders.
    val out = ArrayList<Pair<String, File>>()
    // Keys follow list order (a0, a1, …). appendPickedFiles only appends and distinctBy keeps
    // first occurrences, so an existing file keeps its key when more are added.
    files.forEachIndexed { i, f -> out += "a$i" to f }
    // Renders are looked up in a renders folder under the practice store's default directory.
    val rendersDir = java.io.File(PracticeScoreStore.defaultDir(), "renders")
    // Each shareable render comes back as an id and file pair, and its key takes an r- prefix so
    // it cannot collide with the a-prefixed keys.
    for ((recId, mixed) in QuickShareServer.listShareable(rendersDir)) {
        out += "r-" + recId to mixed
    }
    return out
}

/**
 * 弹 Swing JFileChooser 选多文件。
 * 返回 null = 用户取消。
 */
private fun pickFiles(): List<File>? {
    val chooser = JFileChooser().apply {
        dialogTitle = "选择要分享的文件（可多选）"
        isMultiSelectionEnabled = true
    }
    // showOpenDialog blocks the calling thread until the chooser closes; a null parent means it is
    // not attached to the Compose window.
    val res = chooser.showOpenDialog(null)
    // Any result other than approve, including cancel or a chooser error, returns null.
    return if (res == JFileChooser.APPROVE_OPTION) chooser.selectedFiles.toList() else null
}

// endregion

// region 桌面小工具

private fun copyUrlToClipboard(url: String?) {
    val clip = Toolkit.getDefaultToolkit().systemClipboard
    // With a null url, for example before the server has started, an empty string is copied.
    clip.setContents(StringSelection(url ?: ""), null)
}

/** 把新选的文件追加进现有列表（按绝对路径去重）。 */
private fun appendPickedFiles(files: MutableState<List<File>>) {
    // On cancel the list is left untouched, so no state change or file update is triggered.
    val picked = pickFiles() ?: return
    // Existing entries come first and duplicates keep their first position; for example, [a.txt]
    // plus [a.txt, b.txt] gives [a.txt, b.txt].
    files.value = (files.value + picked).distinctBy { it.absolutePath }
}

// endregion
