/*
 * Hosts the main window's content and its AWT-level wiring. Until the EULA is accepted, only an
 * agreement dialog that cannot be dismissed is composed. Accepting stores the acceptance and the
 * auto-report choice; declining calls onExit. After acceptance it shows DesktopApp with optional
 * onboarding, plus a toast at the bottom that offers to turn on auto-report. A DisposableEffect
 * keyed on the window registers the single-instance focus callback and the window and component
 * listeners. These feed the maximized state, the last normal bounds used when restoring, and
 * whether companion anchoring is suspended.
 */
package com.zenvibex.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.FrameWindowScope
import com.zenvibex.audio.svc.DesktopSvcConversionQueue
import com.zenvibex.audio.svc.DesktopVoiceProfileStore
import com.zenvibex.desktop.onboarding.DemoPreferences
import com.zenvibex.desktop.screens.PlaylistWindowState
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Rectangle
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlin.jvm.internal.Ref
import org.slf4j.Logger

/** EULA 正文（版本见 [EulaPreferences.EULA_VERSION]）。 */
private val EULA_TEXT = """
    欢迎使用 ZenviBex 桌面版。使用本软件前，请阅读并同意以下条款：

    1. 许可范围：本软件授权你在个人设备上使用，不得出租、转售或破解许可与试用限制。
    2. 试用与付费：同意本协议后开始免费试用，每天可免费演唱 5 首；无限演唱、AI 伴唱与导出需购买激活。
    3. 你的内容：导入的歌曲、分离出的伴奏与歌词都在本机处理和保存，软件不会上传你的歌曲；请只处理你有权使用的音频。
    4. 诊断数据：程序出错时可自动上报诊断信息（不含你的歌曲），用于修复问题；可随时在「设置」中关闭；使用统计只记录会话时长与版本。
    5. 免责：软件按现状提供；因使用本软件造成的间接损失，开发者在法律允许的范围内不承担责任。
""".trimIndent()

/**
 * 主窗口内容：主题；未同意 EULA 时只显示协议对话框（拒绝即退出），同意后显示 [DesktopApp]、
 * 首次引导与自动上报提示条。另负责主窗口的监听：最大化状态、单实例唤起、最小化时暂停副窗口磁吸。
 */
@Composable
internal fun FrameWindowScope.MainContent(
    log: Logger?,
    startNanos: Long,
    darkTheme: Boolean,
    isMaximized: Boolean,
    onMaximizedChange: (Boolean) -> Unit,
    anchorSuspended: Boolean,
    onAnchorSuspendedChange: (Boolean) -> Unit,
    isCompanionMinimizedOrMaximized: () -> Boolean,
    playlistState: PlaylistWindowState,
    onExit: () -> Unit,
    eulaAccepted: Boolean,
    onEulaAcceptedChange: (Boolean) -> Unit,
    preprocessManager: PreprocessManager,
    libraryScanner: LibraryScanner,
    albumSeparationManager: AlbumSeparationManager,
    svcQueue: DesktopSvcConversionQueue,
    voiceProfileStore: DesktopVoiceProfileStore,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    showToast: Boolean,
    onShowToastChange: (Boolean) -> Unit,
) {
    // A local copy seeded from the parameter; the component listener gets this state, and the
    // effect below reports each change to the caller.
    val maximized = remember { mutableStateOf(isMaximized) }
    LaunchedEffect(maximized.value) { onMaximizedChange(maximized.value) }
    // 最近一次非最大化时的窗口位置与大小，还原时用
    val normalBounds = remember(window) { Ref.ObjectRef<Rectangle>().apply { element = window.bounds } }
    // The listeners are created once per window, so they read the anchor state and callbacks
    // through these updated references instead of values captured at creation.
    val suspended by rememberUpdatedState(anchorSuspended)
    val onSuspendChange by rememberUpdatedState(onAnchorSuspendedChange)
    val companionMinOrMax by rememberUpdatedState(isCompanionMinimizedOrMaximized)

    // Keyed on the window: registration happens once per window, and the returned disposable is
    // what Compose runs when the window changes or leaves composition.
    DisposableEffect(window) {
        // 第二个实例启动时由单实例守卫在其线程上回调：切回界面线程把主窗口还原并置前
        SingleInstanceGuard.onFocusRequest = {
            EventQueue.invokeLater {
                // Only the iconified bit is cleared, so a window minimized while maximized comes
                // back maximized.
                if (window.extendedState and Frame.ICONIFIED != 0) window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
                window.isVisible = true
                window.toFront()
                window.requestFocus()
            }
        }
        // 主窗口最小化时副窗口停在原处；还原后恢复跟随（副窗口自己最小化/最大化时仍不跟随）
        val windowListener = object : WindowAdapter() {
            override fun windowIconified(e: WindowEvent) {
                // Suspension is not reported again if it is already set.
                if (!suspended) onSuspendChange(true)
            }

            override fun windowDeiconified(e: WindowEvent) {
                // On restore, anchoring stays suspended only if the companion window is itself
                // minimized or maximized.
                onSuspendChange(companionMinOrMax())
            }
        }
        val componentListener = WindowBoundsListener(window, normalBounds, maximized)
        window.addWindowListener(windowListener)
        window.addComponentListener(componentListener)
        WindowListenersDisposable(window, windowListener, componentListener)
    }
    LaunchedEffect(Unit) {
        // Logs the time since startNanos in ms; for example, 1500000000 ns logs 1500.
        // LaunchedEffect(Unit) logs once each time this content enters composition.
        log?.info("主窗口内容已组合 t+{}ms", (System.nanoTime() - startNanos) / 1_000_000)
    }

    AppTheme(darkTheme) {
        Surface(Modifier.fillMaxSize()) {
            // The early return from Surface means nothing else, DesktopApp included, is composed
            // until the agreement is accepted.
            if (!eulaAccepted) {
                // Acceptance is stored before the flag flips, and the toast is turned on when the
                // user unticked auto-report.
                EulaDialog(
                    onAccept = { autoReport ->
                        EulaPreferences.saveEulaAcceptance()
                        AutoReportPreferences.setAutoReportEnabled(autoReport)
                        onShowToastChange(!autoReport)
                        log?.info("EULA 已同意（自动上报={}）", autoReport)
                        onEulaAcceptedChange(true)
                    },
                    onDecline = onExit,
                )
                return@Surface
            }
            // The initial value comes from the stored demo flag; it is remembered only after the
            // EULA gate has been passed.
            var showOnboarding by remember { mutableStateOf(!DemoPreferences.hasSeenDemo()) }
            Box(Modifier.fillMaxSize()) {
                // isFullscreen takes the isMaximized parameter, not the local state. The theme
                // callback stores the mode before passing it on, and dismissing onboarding marks
                // the demo as seen.
                DesktopApp(
                    playlistState = playlistState,
                    backfillState = preprocessManager,
                    scanner = libraryScanner,
                    albumSeparationManager = albumSeparationManager,
                    voiceConversionQueue = svcQueue,
                    voiceProfileStore = voiceProfileStore,
                    isFullscreen = isMaximized,
                    onToggleFullscreen = { toggleMaximized(window, normalBounds) },
                    themeMode = themeMode,
                    onThemeModeChange = { mode ->
                        ThemePreferences.writeTheme(mode)
                        onThemeModeChange(mode)
                    },
                    onShowOnboarding = { showOnboarding = true },
                    showOnboarding = showOnboarding,
                    onDismissOnboarding = {
                        DemoPreferences.markDemoSeen()
                        showOnboarding = false
                    },
                )
                // Shown while the caller's showToast is true; both buttons hide it, and enabling
                // also stores the preference.
                if (showToast) {
                    AutoReportToast(
                        onEnable = {
                            AutoReportPreferences.setAutoReportEnabled(true)
                            onShowToastChange(false)
                        },
                        onDismiss = { onShowToastChange(false) },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp),
                    )
                }
            }
        }
    }
}

/** 读取窗口当前是否最大化，写入 [state]。 */
internal fun updateMaximized(window: ComposeWindow, state: MutableState<Boolean>) {
    // MAXIMIZED_BOTH is the horizontal and vertical bits together, so a window maximized on one
    // axis only counts as not maximized.
    state.value = window.extendedState and Frame.MAXIMIZED_BOTH == Frame.MAXIMIZED_BOTH
}

/** F11 / 全屏按钮：最大化与还原之间切换；还原时回到最近一次记下的普通位置与大小。 */
private fun toggleMaximized(window: ComposeWindow, normalBounds: Ref.ObjectRef<Rectangle>) {
    if (window.extendedState and Frame.MAXIMIZED_BOTH == Frame.MAXIMIZED_BOTH) {
        // NORMAL clears every other state bit as well; when saved bounds exist, they put the
        // window back where it was.
        window.extendedState = Frame.NORMAL
        normalBounds.element?.let { window.bounds = it }
    } else {
        // The OR adds both maximize bits and keeps the other state bits.
        window.extendedState = window.extendedState or Frame.MAXIMIZED_BOTH
    }
}

@Composable
private fun EulaDialog(onAccept: (autoReport: Boolean) -> Unit, onDecline: () -> Unit) {
    // The auto-report box starts ticked.
    var autoReport by remember { mutableStateOf(true) }
    // The empty onDismissRequest and the disabled back-press and outside-click dismissal leave the
    // two buttons as the only way out.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("用户许可协议") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The text is capped at 320 dp high and scrolls on its own, so long terms do not
                // grow the dialog.
                Text(
                    EULA_TEXT,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.heightIn(max = 320.dp).widthIn(max = 520.dp).verticalScroll(rememberScrollState()),
                )
                // The whole row is toggleable and the Checkbox has a null callback, so a click
                // anywhere on the row toggles the value once and the box only shows it.
                Row(
                    modifier = Modifier.toggleable(value = autoReport, onValueChange = { autoReport = it }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = autoReport, onCheckedChange = null)
                    Text("出错时自动上报诊断信息（可在设置中关闭）", modifier = Modifier.padding(start = 8.dp))
                }
            }
        },
        confirmButton = { Button(onClick = { onAccept(autoReport) }) { Text("同意") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("拒绝并退出") } },
    )
}

/** 自动上报关闭时的提示条：可一键开启。 */
@Composable
private fun AutoReportToast(onEnable: () -> Unit, onDismiss: () -> Unit, modifier: Modifier) {
    // An elevated surface drawn above DesktopApp, at the position set by the caller's modifier.
    Surface(modifier = modifier, shape = MaterialTheme.shapes.medium, tonalElevation = 6.dp, shadowElevation = 6.dp) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The message is capped at 420 dp wide so it wraps beside the buttons.
            Text("自动诊断上报已关闭；开启后出错时会自动发送诊断信息，帮助更快修复问题。", modifier = Modifier.widthIn(max = 420.dp))
            TextButton(onClick = onEnable) { Text("开启") }
            TextButton(onClick = onDismiss) { Text("不用了") }
        }
    }
}
