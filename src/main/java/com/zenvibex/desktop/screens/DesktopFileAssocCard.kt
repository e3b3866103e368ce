/*
 * Adds or removes this app as a Windows "Open with" handler for four audio extensions by running
 * reg.exe against the current user's Classes key. After every change, the switch reads its state
 * back from the registry instead of trusting the user's choice. A helper found beside the running
 * executable handles removal and opens the default-player dialog. Without the helper, removal
 * deletes the keys directly and the button is disabled.
 */
package com.zenvibex.desktop.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenvibex.desktop.screens.components.DefaultPlayerButtonLabel
import java.io.File

/**
 * Registration and removal share this list, so both touch the same OpenWithProgids entries.
 */
private val AudioExtensions = listOf(".mp3", ".wav", ".flac", ".m4a")

private const val FileProgId = "ZenviBex.Audio"

/**
 * Returns true only for exit code 0. A failure to start is caught and returned as false. The
 * caller blocks until the process exits.
 */
private fun runCommand(cmd: List<String>): Boolean = runCatching {
    ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor() == 0
}.getOrDefault(false)

/**
 * Checks only the ProgID's default value, not the per-extension entries, so a partial registration
 * still counts as enabled.
 */
private fun isAssociationRegistered(): Boolean = runCommand(
    listOf("reg", "query", "HKCU\\Software\\Classes\\$FileProgId", "/ve")
)

private fun findAppExecutable(): File? {
    val exe = ProcessHandle.current().info().command().orElse(null) ?: return null
    val file = File(exe)
    // Any other executable name, such as a JVM launcher during development, gives null, and
    // callers treat that as not installed.
    return if (file.name.equals("ZenviBex.exe", ignoreCase = true)) file else null
}

private fun findUninstaller(): File? {
    val app = findAppExecutable() ?: return null
    val uninstaller = File(app.parentFile, "uninstall.exe")
    return if (uninstaller.isFile) uninstaller else null
}

// Registers the app under HKCU as an "Open with" handler for the audio extensions.
private fun registerFileAssociation() {
    // When the executable isn't found, the registry gets the bare file name instead of a full
    // path.
    val exe = findAppExecutable()?.absolutePath ?: "ZenviBex.exe"
    runCommand(listOf("reg", "add", "HKCU\\Software\\Classes\\$FileProgId", "/ve", "/d", "ZenviBex 音频", "/f"))
    runCommand(listOf("reg", "add", "HKCU\\Software\\Classes\\$FileProgId\\DefaultIcon", "/ve", "/d", "$exe,0", "/f"))
    // Windows replaces the quoted "%1" with the opened file, which the app receives as its first
    // argument.
    runCommand(listOf("reg", "add", "HKCU\\Software\\Classes\\$FileProgId\\shell\\open\\command", "/ve", "/d", "\"$exe\" \"%1\"", "/f"))
    for (ext in AudioExtensions) {
        // Each extension gets only a value naming the ProgID, which lists the app as a candidate
        // without changing the current default.
        runCommand(listOf("reg", "add", "HKCU\\Software\\Classes\\$ext\\OpenWithProgids", "/v", FileProgId, "/t", "REG_SZ", "/d", "", "/f"))
    }
}

// With an installed helper the cleanup is delegated to it; otherwise the registry keys are removed directly.
private fun unregisterFileAssociation(uninstaller: File?) {
    if (uninstaller != null) {
        runCatching {
            // The helper is waited for, so the re-query that follows sees the keys it removed.
            ProcessBuilder(listOf(uninstaller.absolutePath, "--clear-association")).start().waitFor()
        }
    } else {
        runCommand(listOf("reg", "delete", "HKCU\\Software\\Classes\\$FileProgId", "/f"))
        for (ext in AudioExtensions) {
            // Only this app's value is removed, so other handlers listed for the extension stay.
            runCommand(listOf("reg", "delete", "HKCU\\Software\\Classes\\$ext\\OpenWithProgids", "/v", FileProgId, "/f"))
        }
    }
}

@Composable
fun FileAssociationCard() {
    // The registry query runs once, when the card first enters composition.
    var enabled by remember { mutableStateOf(isAssociationRegistered()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Remembered so the lookup isn't repeated on recomposition. It decides both how removal works
    // and whether the button is enabled.
    val uninstaller = remember { findUninstaller() }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.MusicNote,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "文件关联",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Switch(checked = enabled, onCheckedChange = { wantOn ->
                    if (wantOn) registerFileAssociation() else unregisterFileAssociation(uninstaller)
                    enabled = isAssociationRegistered()
                    message = when {
                        // A removal that leaves the key in place (enabled and not wantOn) falls to
                        // else and clears the message.
                        enabled && wantOn -> "已注册为 mp3/wav/flac/m4a 的打开方式"
                        !enabled && !wantOn -> "已移除本机的文件关联注册"
                        !enabled && wantOn -> "注册失败，请查看日志"
                        else -> null
                    }
                })
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "开启后 ZenviBex 出现在音频文件的「打开方式」列表中；双击音频文件即可用 ZenviBex 播放。要把它设为系统默认播放器，点下方按钮在系统弹窗里确认。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The default-player button appears only while the association is registered.
            if (enabled) {
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        if (uninstaller != null) {
                            try {
                                // Started without waiting, because it opens a system dialog the
                                // user must answer. The message confirms only the launch.
                                ProcessBuilder(listOf(uninstaller.absolutePath, "--set-default", ".mp3")).start()
                                message = "请在系统弹窗中选择 ZenviBex 并勾选「始终」"
                            } catch (t: Throwable) {
                                message = "打开系统弹窗失败：${t.message}"
                            }
                        } else {
                            message = "开发环境未部署辅助程序，此功能仅在安装版可用"
                        }
                    },
                    enabled = uninstaller != null,
                ) { DefaultPlayerButtonLabel() }
            }
            // The message stays until the next toggle or button click replaces it.
            message?.let { msg ->
                Spacer(modifier = Modifier.height(6.dp))
                Text(msg, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
