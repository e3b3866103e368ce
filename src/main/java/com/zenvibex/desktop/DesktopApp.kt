/*
 * Builds the desktop app's root Compose shell. It shows a Scaffold with a top bar, a bottom
 * navigation bar on narrow windows or a left rail on wide ones, and a NavHost with four tabs plus
 * a medley editor route. On first composition it hands five boot steps to a Bootstrapper. Three of
 * those steps write into MutableState holders that the shell watches: the startup result feeds the
 * top banner, while an available update or an invite message each opens a dialog. The invite step
 * reads clipboard text, extracts a ref, skips the user's own or already-claimed ref, calls the
 * marketing API and records the ref it claimed.
 */
package com.zenvibex.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.savedstate.read
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.compose.currentBackStackEntryAsState

import com.zenvibex.audio.svc.DesktopSvcConversionQueue
import com.zenvibex.audio.svc.DesktopVoiceProfileStore
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.desktop.download.UpdateCheckResult
import com.zenvibex.desktop.download.UpdateFoundDialog
import com.zenvibex.desktop.onboarding.OnboardingHost
import com.zenvibex.desktop.screens.DesktopSettingsScreen
import com.zenvibex.desktop.screens.DesktopShareScreen
import com.zenvibex.desktop.screens.DesktopStageScreen
import com.zenvibex.desktop.screens.MedleyEditorScreen
import com.zenvibex.desktop.screens.PlaylistWindowState
import com.zenvibex.desktop.screens.ToolboxScreen
import com.zenvibex.kit.appkit.boot.BootStep
import com.zenvibex.kit.appkit.boot.Bootstrapper
import com.zenvibex.kit.appkit.boot.SerialBootstrapper
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import com.zenvibex.marketing.InviteOutcome
import com.zenvibex.update.UpdateInfo

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext

/** 匹配 URL 中的 ref= 参数。 */
private val REF_URL_PATTERN = Regex("ref=([A-Za-z0-9-]{6,64})")

/** 裸 ref 码（UUID 形式）的格式校验。 */
private val REF_UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/** 从文本中提取邀请 ref：优先取 URL 中的 ref= 参数，否则接受 UUID 形式的裸码。 */
private fun parseInviteRef(text: String): String? {
    // Text longer than 4096 characters after trimming is rejected before any regex runs, so large
    // clipboard contents are never scanned.
    val trimmed = text.trim()
    if (trimmed.isEmpty() || trimmed.length > 4096) return null
    val fromUrl = REF_URL_PATTERN.find(trimmed)?.groupValues?.get(1)
    if (fromUrl != null) return fromUrl
    // A bare code must be the whole trimmed text in 8-4-4-4-12 hex form (36 characters); it is
    // returned as-is, case unchanged.
    if (REF_UUID_PATTERN.matches(trimmed)) return trimmed
    return null
}

/**
 * Root composable; fullscreen, theme and onboarding visibility are owned by the caller, which
 * passes them in with callbacks, and this function only reads them and reports changes.
 */
@Composable
internal fun DesktopApp(
    playlistState: PlaylistWindowState,
    backfillState: BackfillState,
    scanner: LibraryScanner,
    albumSeparationManager: AlbumSeparationManager,
    voiceConversionQueue: DesktopSvcConversionQueue,
    voiceProfileStore: DesktopVoiceProfileStore,
    isFullscreen: Boolean = false,
    onToggleFullscreen: () -> Unit = {},
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    onThemeModeChange: (ThemeMode) -> Unit = {},
    onShowOnboarding: () -> Unit = {},
    showOnboarding: Boolean = false,
    onDismissOnboarding: () -> Unit = {},
) {
    val navController = rememberNavController()
    // Route strings here must equal the routes registered in the NavHost below, and the list order
    // is the display order in both the bottom bar and the rail.
    val navItems = listOf(
        DesktopNavItem("stage_tab", "演唱台", Icons.Default.MusicNote),
        DesktopNavItem("toolbox", "工具箱", Icons.Default.Build),
        DesktopNavItem("share", "分享", Icons.Default.Share),
        DesktopNavItem("settings", "设置", Icons.Default.Settings),
    )
    // 启动检查结果——由 [StartupCheckStep] 写入。
    val startupState = remember { mutableStateOf<StartupState>(StartupState.Idle) }
    // 更新检查可用版本 —— 由 [DailyUpdateCheckStep] 写入，非 null 时触发更新对话框
    val availableUpdate = remember { mutableStateOf<UpdateInfo?>(null) }
    // 剪贴板邀请归因结果 —— 由 [ClipboardInviteStep] 写入，非 null 时触发对话框
    val clipboardInviteMessage = remember { mutableStateOf<String?>(null) }
    // 从 Koin root scope 取 Bootstrapper，未注册时回退到 SerialBootstrapper。
    val bootstrapper: Bootstrapper = remember {
        // getOrNull on GlobalContext yields null when Koin has not been started, which also leads
        // to the SerialBootstrapper fallback.
        GlobalContext.getOrNull()?.scopeRegistry?.rootScope?.getOrNull<Bootstrapper>()
            ?: SerialBootstrapper()
    }
    // Keyed on Unit, so the steps are handed over once while DesktopApp stays in composition; how
    // they are scheduled relative to each other is decided by the Bootstrapper.
    LaunchedEffect(Unit) {
        bootstrapper.boot(
            listOf(
                StartupCheckStep(name = "startup_check", state = startupState),
                CrashPendingUploadStep(name = "crash_pending_upload"),
                SelfCheckStep(name = "self_check"),
                ClipboardInviteStep(name = "clipboard_invite_attribution", messageState = clipboardInviteMessage),
                DailyUpdateCheckStep(name = "daily_update_check", updateState = availableUpdate),
            ),
        )
    }

    // 根节点先取得焦点，F11/Esc 在没有别的控件获得焦点时也能送到下面的按键处理。
    val rootFocus = remember { FocusRequester() }
    // Requested after the first composition, once the focusRequester modifier below is attached.
    LaunchedEffect(Unit) { rootFocus.requestFocus() }
    BoxWithConstraints(
        modifier = Modifier.onPreviewKeyEvent { event ->
            when {
                // Reacting only to KeyUp gives one toggle per press; returning true consumes the
                // key so children never see it.
                event.type == KeyEventType.KeyUp && event.key == Key.F11 -> {
                    onToggleFullscreen(); true
                }
                // Escape is consumed only while fullscreen; otherwise it falls to the else branch
                // and reaches children normally.
                event.type == KeyEventType.KeyUp && isFullscreen && event.key == Key.Escape -> {
                    onToggleFullscreen(); true
                }
                else -> false
            }
        }.focusRequester(rootFocus).focusable(),
    ) {
        // 宽度 ≥ WIDE_LAYOUT_MIN_WIDTH 时使用宽屏布局。
        val isWideLayout = maxWidth >= WIDE_LAYOUT_MIN_WIDTH
        // Observed as state so the selected highlight in the bar or rail recomposes after every
        // navigation.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination

        // The bottom bar slot is always supplied, but BottomBar draws nothing on wide layouts, so
        // the content padding then has no bottom bar height to account for.
        Scaffold(
            topBar = { TopBar(isFullscreen, onToggleFullscreen, startupState) },
            bottomBar = { BottomBar(isWideLayout, navItems, navController, currentDestination) },
        ) { padding ->
            MainContent(
                isWideLayout = isWideLayout,
                navController = navController,
                playlistState = playlistState,
                backfillState = backfillState,
                scanner = scanner,
                themeMode = themeMode,
                onThemeModeChange = onThemeModeChange,
                onShowOnboarding = onShowOnboarding,
                albumSeparationManager = albumSeparationManager,
                voiceConversionQueue = voiceConversionQueue,
                voiceProfileStore = voiceProfileStore,
                navItems = navItems,
                currentDestination = currentDestination,
                modifier = Modifier.padding(padding),
            )
        }
        // 自动更新检查对话框。
        availableUpdate.value?.let { updateInfo ->
            UpdateFoundDialog(
                info = updateInfo,
                onDismiss = { availableUpdate.value = null },
            )
        }
        // 剪贴板邀请归因结果对话框。
        clipboardInviteMessage.value?.let { msg ->
            AlertDialog(
                onDismissRequest = { clipboardInviteMessage.value = null },
                confirmButton = { TextButton(onClick = { clipboardInviteMessage.value = null }) { Text("知道了") } },
                title = { Text("好友邀请") },
                text = { Text(msg) },
            )
        }
        // 首次引导向导。
        if (showOnboarding) {
            // Wizard jumps go through the same top-level navigation as tab clicks, so they pop to
            // the start destination and keep each tab's saved state.
            OnboardingHost(
                onDismiss = onDismissOnboarding,
                onNavigate = { route -> navigateToTopLevel(navController, route) },
            )
        }
        // 右下角浮动操作按钮。
        Surface(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(
                    end = 20.dp,
                    bottom = if (isWideLayout) 24.dp else 96.dp,
                ),
            shape = CircleShape,
            tonalElevation = 6.dp,
            shadowElevation = 8.dp,
            border = BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary),
        ) {
            // The surrounding Surface uses 96 dp bottom padding on narrow layouts, where the
            // bottom NavigationBar is shown, and 24 dp on wide layouts, which have no bottom bar.
            FloatingActions(playlistState)
        }
    }
}

@androidx.compose.runtime.Composable
private fun FullScreenIconButton(isFullscreen: Boolean, onToggle: () -> Unit) {
    // The icon and its content description both flip with isFullscreen, so they always describe
    // the action a click will perform.
    IconButton(onClick = onToggle) {
        Icon(
            imageVector = if (isFullscreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
            contentDescription = if (isFullscreen) "退出全屏" else "全屏",
        )
    }
}

/** 当前目的地是否属于 [route]；串烧编辑页归属「工具箱」。 */
private fun isRouteSelected(destination: NavDestination?, route: String): Boolean =
    destination?.hierarchy?.any { it.route == route } == true ||
        (route == "toolbox" && destination?.route == "medley/editor?sequenceId={sequenceId}")

/** 导航到顶层路由：弹回起始目的地并保存/恢复状态，避免重复入栈。 */
private fun navigateToTopLevel(navController: NavHostController, route: String) {
    // Example: on toolbox with the medley editor open, tapping Share pops back to stage_tab while
    // saving the toolbox stack, then pushes share; tapping Toolbox later restores toolbox with the
    // editor still on top.
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * A window 899 dp wide gets the bottom bar; at 900 dp and above the left rail is used instead.
 */
private val WIDE_LAYOUT_MIN_WIDTH = 900.dp

/** 自动更新检查延迟（毫秒）。 */
private const val AUTO_UPDATE_CHECK_DELAY_MS = 10_000L

/**
 * 检查剪贴板中是否有好友邀请链接，并认领邀请。
 *
 * 流程：
 * 1. 读剪贴板，匹配 URL 中的 ref= 参数或裸 ref 码
 * 2. 跳过与自身身份 ID 相同或已认领过的
 * 3. 调 claim-invite 接口
 * 4. 根据结果构造用户可见提示文案；Rejected 也记为已认领，Unreachable 不记
 *
 * headless 环境下直接返回 null。
 */
private suspend fun checkClipboardInviteAttribution(): String? {
    // Without a display there is no system clipboard to read, so attribution is skipped entirely.
    if (GraphicsEnvironment.isHeadless()) return null
    // 读剪贴板失败时视为无内容。
    val text = try {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        val content = clipboard.getContents(null)
        content?.getTransferData(DataFlavor.stringFlavor) as? String
    } catch (_: Throwable) {
        null
    } ?: return null
    // parseInviteRef rejects empty or oversized text, so the code reaches the network only for
    // text that looks like an invite.
    val ref = parseInviteRef(text) ?: return null

    // 跳过与自身邀请码相同或已归因的。
    val myCode = DesktopLicenseManager.getMarketingIdentityId() ?: return null
    // Only the single stored last-claimed ref is compared, so a different ref still gets a claim
    // attempt after an earlier one was recorded.
    if (ref == myCode || ref == DesktopLicenseManager.getClaimedInviteRef()) return null

    // 调 marketing 完成归因。API base 由购买页 URL 推导。
    val buyUrl = BuyUrlConfig.resolve() ?: return null
    // If either the buy URL or the derived API base is missing, the function returns without
    // storing anything, so the same ref is tried again on a later launch.
    val base = DeviceActivationClient.apiBaseFromBuyUrl(buyUrl) ?: return null
    val outcome = MarketingApiClient.claimInvite(base, myCode, ref)

    // The when covers all three outcomes and returns a message only for Ok; the other two return
    // null, which leaves the dialog state untouched.
    return when (outcome) {
        is InviteOutcome.Ok -> {
            // The ref is stored before the message is built, so the check at the top skips this
            // ref on later launches.
            DesktopLicenseManager.setClaimedInviteRef(ref)
            "检测到剪贴板中的好友邀请码：${outcome.message}（+${outcome.points} 积分）"
        }
        is InviteOutcome.Rejected -> {
            // 标记已尝试，下次不重试。
            DesktopLicenseManager.setClaimedInviteRef(ref)
            // A rejected claim shows no dialog.
            null
        }
        is InviteOutcome.Unreachable -> null
    }
}

/** 顶栏：启动检查通知栏，右侧全屏切换按钮。 */
@Composable
private fun TopBar(isFullscreen: Boolean, onToggleFullscreen: () -> Unit, startupState: MutableState<StartupState>) {
    // The banner's 48 dp end padding leaves room for the fullscreen button aligned at TopEnd, so
    // the two do not overlap.
    Box(Modifier.fillMaxWidth()) {
        StartupCheckBanner(startupState.value, modifier = Modifier.padding(end = 48.dp))
        Box(Modifier.align(Alignment.TopEnd)) { FullScreenIconButton(isFullscreen, onToggleFullscreen) }
    }
}

/** 窄屏时的底部导航栏；宽屏改用左侧导航栏（见 [MainContent]）。 */
@Composable
private fun BottomBar(
    isWideLayout: Boolean,
    navItems: List<DesktopNavItem>,
    navController: NavHostController,
    currentDestination: NavDestination?,
) {
    // On wide layouts nothing is emitted; the rail in MainContent takes over navigation.
    if (isWideLayout) return
    NavigationBar {
        navItems.forEach { item ->
            NavigationBarItem(
                selected = isRouteSelected(currentDestination, item.route),
                onClick = { navigateToTopLevel(navController, item.route) },
                icon = { Icon(item.icon, contentDescription = item.label) },
                label = { Text(item.label) },
            )
        }
    }
}

/** 主体：宽屏时左侧导航栏 + 各标签页的导航图，起始页为演唱台。 */
@Composable
private fun MainContent(
    isWideLayout: Boolean,
    navController: NavHostController,
    playlistState: PlaylistWindowState,
    backfillState: BackfillState,
    scanner: LibraryScanner,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onShowOnboarding: () -> Unit,
    albumSeparationManager: AlbumSeparationManager,
    voiceConversionQueue: DesktopSvcConversionQueue,
    voiceProfileStore: DesktopVoiceProfileStore,
    navItems: List<DesktopNavItem>,
    currentDestination: NavDestination?,
    modifier: Modifier = Modifier,
) {
    // The rail sits first in the Row, and the NavHost's weight(1f) gives it all remaining width.
    Row(modifier.fillMaxSize()) {
        if (isWideLayout) {
            NavigationRail {
                navItems.forEach { item ->
                    NavigationRailItem(
                        selected = isRouteSelected(currentDestination, item.route),
                        onClick = { navigateToTopLevel(navController, item.route) },
                        icon = { Icon(item.icon, contentDescription = item.label) },
                        label = { Text(item.label) },
                    )
                }
            }
        }
        // startDestination must name one of the routes registered below, and navigateToTopLevel
        // pops back to it.
        NavHost(navController, startDestination = "stage_tab", modifier = Modifier.weight(1f).fillMaxHeight()) {
            composable("stage_tab") { DesktopStageScreen(playlistState, backfillState, scanner, isWideLayout) }
            composable("toolbox") { ToolboxScreen(navController, playlistState, albumSeparationManager, voiceConversionQueue, voiceProfileStore) }
            composable("share") { DesktopShareScreen() }
            composable("settings") { DesktopSettingsScreen(themeMode, onThemeModeChange, onShowOnboarding) }
            // sequenceId is an optional nullable query argument: "medley/editor?sequenceId=abc"
            // passes "abc", while plain "medley/editor" passes null. The route string must stay
            // identical to the literal in isRouteSelected, or the Toolbox item loses its highlight
            // while the editor is open.
            composable(
                "medley/editor?sequenceId={sequenceId}",
                arguments = listOf(navArgument("sequenceId") { type = NavType.StringType; nullable = true }),
            ) { MedleyEditorScreen(it.arguments?.read { getStringOrNull("sequenceId") }, onBack = { navController.popBackStack() }) }
        }
    }
}

/** 右下角圆形按钮：显示/隐藏播放列表窗口。 */
@Composable
private fun FloatingActions(playlistState: PlaylistWindowState) {
    // Never takes keyboard focus, so after a click Space and the other keys still reach the stage.
    IconButton(
        onClick = { playlistState.windowVisible = !playlistState.windowVisible },
        modifier = Modifier.focusProperties { canFocus = false },
    ) {
        // The description switches between hide and show wording according to the current
        // windowVisible value.
        Icon(
            Icons.AutoMirrored.Filled.QueueMusic,
            contentDescription = if (playlistState.windowVisible) "隐藏播放列表" else "播放列表",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}

/** 启动检查：在 IO 线程跑 [StartupChecker]，结果写入 [state] 给顶部通知栏。 */
internal class StartupCheckStep(override val name: String, private val state: MutableState<StartupState>) : BootStep {
    /**
     * Collection runs on the IO dispatcher; the state write happens after withContext returns, so
     * the banner keeps showing Idle until all issues are gathered.
     */
    override suspend fun run() {
        state.value = StartupState.Done(withContext(Dispatchers.IO) { StartupChecker.collectIssues() })
    }
}

/** 上传上次留下的崩溃记录。 */
internal class CrashPendingUploadStep(override val name: String) : BootStep {
    /**
     * Delegates directly to CrashReporter.uploadPending, which decides what counts as pending and
     * how it is uploaded.
     */
    override suspend fun run() = CrashReporter.uploadPending()
}

/** 时间异常自检。 */
internal class SelfCheckStep(override val name: String) : BootStep {
    /**
     * Delegates directly to ClockSkewCheck.checkClockSkew; nothing is written to UI state here.
     */
    override suspend fun run() = ClockSkewCheck.checkClockSkew()
}

/** 剪贴板邀请归因：有结果时写入 [messageState]，弹出提示。 */
internal class ClipboardInviteStep(override val name: String, private val messageState: MutableState<String?>) : BootStep {
    override suspend fun run() {
        // Only a non-null result is written, so a run without a claimed invite leaves the dialog
        // state as it was.
        checkClipboardInviteAttribution()?.let { messageState.value = it }
    }
}

/** 每日更新检查：启动后稍等再查，有新版本时写入 [updateState]，弹出更新对话框。 */
internal class DailyUpdateCheckStep(override val name: String, private val updateState: MutableState<UpdateInfo?>) : BootStep {
    override suspend fun run() {
        // The wait is measured from when this step starts running, not from app launch. Results
        // other than UpdateAvailable are dropped, so updateState stays null and no dialog appears.
        delay(AUTO_UPDATE_CHECK_DELAY_MS)
        val result = DesktopUpdateManager.checkForUpdate()
        if (result is UpdateCheckResult.UpdateAvailable) updateState.value = result.info
    }
}
