/*
 * Starts the desktop app and keeps its windows aligned. It first installs crash and resource
 * guards, then lets only one instance run, then tries a time-limited license activation and
 * registers a shutdown hook that reports session telemetry. After that it runs a Compose
 * application that builds the app-wide managers once and shows a main window, plus a playlist
 * window when one is visible. The main AWT window, density, companion window and anchor-suspended
 * flag are held in shared MutableState refs, which syncWindowBounds and the move/resize listener
 * read to snap the companion to the main window's right edge. The order matters: session tracking
 * starts only after the single-instance check, and Koin starts before any GlobalContext lookup.
 */
package com.zenvibex.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.zenvibex.audio.platform.VoiceEngineKind
import com.zenvibex.audio.platform.createVocalSeparator
import com.zenvibex.audio.platform.createVoiceConverter
import com.zenvibex.audio.svc.DesktopSvcConversionQueue
import com.zenvibex.audio.svc.DesktopVoiceProfileStore
import com.zenvibex.audio.svc.SvcCoverPipeline
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.desktop.di.KoinModules
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.desktop.AutoReportPreferences
import com.zenvibex.desktop.screens.PlaylistWindowState
import com.zenvibex.desktop.screens.startAutoSave
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.monetize.BuyUrlConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.context.GlobalContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window as AwtWindow
import java.io.File

/**
 * 用当前屏幕分辨率夹紧窗口尺寸，上限取逻辑屏幕尺寸的 90%。
 *
 * 取不到屏幕尺寸或分辨率时（如 headless 环境）直接返回传入尺寸。
 */
private fun clampToScreen(width: Dp, height: Dp): DpSize {
    // Each toolkit query is wrapped in runCatching, so a thrown exception means the same as a
    // missing value: the requested size comes back unchanged.
    val screen = runCatching { Toolkit.getDefaultToolkit().screenSize }.getOrNull()
        ?: return DpSize(width, height)
    val dpi = runCatching { Toolkit.getDefaultToolkit().screenResolution }.getOrNull()
        ?: return DpSize(width, height)
    // Screen pixels become dp by scaling with 96/dpi and keeping 90%. For example, 1920 px at 144
    // dpi gives 1280 dp, and 90% of that is 1152 dp, so a 1080 dp width passes. At 192 dpi the
    // limit is 864 dp, so the width is clamped.
    val availableWidth = (screen.width * 96.0 / dpi * 0.90f).dp
    val availableHeight = (screen.height * 96.0 / dpi * 0.90f).dp
    // minOf only ever shrinks the requested size; a screen larger than the request never enlarges
    // the window.
    return DpSize(minOf(width, availableWidth), minOf(height, availableHeight))
}

/** 补激活兜底的查询上限（毫秒），超时即放弃本轮兜底。 */
private const val SUPPLEMENT_ACTIVATION_TIMEOUT_MS = 8_000L

/**
 * 补激活兜底：未解锁且存有待补记录时，限时查询激活码并自动激活。
 * 取不到激活码（未发卡或超时）或激活码无效时保留记录，下次启动再试；激活成功则清除记录。
 */
private fun supplementActivation() {
    // An unlocked license, or no pending record, ends the method before any query is made, so
    // normal launches skip the network call.
    if (DesktopLicenseManager.isUnlocked()) return
    val pending = DesktopLicenseManager.pendingActivation ?: return
    val (orderId, contactEmail) = pending
    val logger = runCatching { LoggerFactory.getLogger("ZenviBex") }.getOrNull()
    // runBlocking holds the main thread for up to 8 seconds before the UI appears.
    // withTimeoutOrNull turns a timeout into null, the same result as an order with no code yet.
    val activationCode = runBlocking {
        withTimeoutOrNull(SUPPLEMENT_ACTIVATION_TIMEOUT_MS) {
            queryActivationCodeByPurchase(orderId, contactEmail)
        }
    }
    if (activationCode == null) {
        logger?.info("补激活兜底：订单未发卡或查询超时，保留待补记录下次启动再试")
        return
    }
    // Only a Valid result clears the pending record. Invalid leaves it, so the same order is
    // queried again on the next launch.
    when (DesktopLicenseManager.activate(activationCode)) {
        is DesktopLicenseManager.VerificationResult.Valid -> {
            DesktopLicenseManager.clearPendingActivation()
            logger?.info("补激活兜底成功：上次订单的激活码已自动激活")
        }
        is DesktopLicenseManager.VerificationResult.Invalid ->
            logger?.warn("补激活兜底：取到的激活码无效，保留待补记录")
    }
}

fun main(args: Array<String>) {
    // 取第一个是真实文件的启动参数作为待打开文件；单实例守护转发给已有实例时要带上它。
    val pendingFilePath: String? = args.firstOrNull { arg -> runCatching { File(arg).isFile }.getOrDefault(false) }

    // mainStart is the baseline for every t+ value in the startup logs and for the uptime printed
    // by the shutdown hook.
    val mainStart = System.nanoTime()
    // The logger may be null, so every log call below uses a safe call and logging can never stop
    // startup.
    val log = runCatching { LoggerFactory.getLogger("ZenviBex") }.getOrNull()

    // 进程身份：命令行、参数与工作目录
    runCatching {
        val info = ProcessHandle.current().info()
        log?.info(
            "main() 入口 t+{}: command={} args=[{}] user.dir={}",
            mainStart.elapsedMs(),
            info.command().orElse("?"),
            info.arguments().orElse(emptyArray()).joinToString(" "),
            System.getProperty("user.dir"),
        )
    }

    // Everything from here to the end of the application runs inside this try, so a fatal
    // throwable from any stage is logged before it propagates.
    try {
        // 最早安装全局拦截器，保护后续所有组件初始化流程
        CrashGuard.install()
        log?.info("CrashGuard 已安装 t+{}", mainStart.elapsedMs())
        CrashReporter.installUncaughtHandler()
        ResourceFailureReporter.install()

        // 单实例守护：已有实例时通知其激活主窗口（并转发待打开文件），本进程退出
        val openRequest = pendingFilePath?.let { File(it).absolutePath }
        // When the guard is not acquired, the running instance is told to activate and receives
        // openRequest. Returning here means this process composes no UI and never registers the
        // shutdown hook.
        if (!SingleInstanceGuard.tryAcquire(log, openRequest)) {
            log?.info("单实例守护：已有实例运行，通知其激活主窗口后本进程退出 t+{}", mainStart.elapsedMs())
            return
        }
        // 本实例就是主实例：启动参数里的文件同样交给演唱台打开
        openRequest?.let { StatusHolder.openRequest.value = it }

        // 必须在单例守护之后：被转发退出的进程不启动会话跟踪
        CrashReporter.startSessionTracker()

        // Any exception from the activation attempt is logged and dropped, so licensing problems
        // never block the window from opening.
        runCatching { supplementActivation() }.onFailure {
            log?.warn("补激活兜底异常（忽略，不阻塞启动）：${it.message}")
        }

        // 启动时打一条环境标头：版本、系统、架构、Java 版本与工作目录
        runCatching {
            log?.info(
                "ZenviBex 启动 t+{}: version={} os={} arch={} java={} user.dir={}",
                mainStart.elapsedMs(),
                runCatching { DesktopUpdateManager.getAppVersion() }.getOrDefault("unknown"),
                System.getProperty("os.name"),
                System.getProperty("os.arch") + "/" + System.getenv("PROCESSOR_ARCHITEW6432"),
                System.getProperty("java.version"),
                System.getProperty("user.dir"),
            )
        }

        TelemetryClient.markSessionStart()
        // The hook runs at JVM shutdown. Logging and marker clearing are each wrapped in
        // runCatching so a failure there still lets the exit report run. The uptime is whole
        // seconds, using integer division of nanoseconds.
        Runtime.getRuntime().addShutdownHook(Thread({
            runCatching {
                log?.info(
                    "进程退出 hook: version={} t+{}s",
                    runCatching { DesktopUpdateManager.getAppVersion() }.getOrDefault("unknown"),
                    (System.nanoTime() - mainStart) / 1_000_000_000,
                )
            }
            // 正常退出：清掉会话标记
            runCatching { CrashReporter.clearSessionMarker() }
            // This is null when no buy URL resolves, and it is passed to the exit report as is.
            val deviceApiBase = BuyUrlConfig.resolve()?.let(DeviceActivationClient::apiBaseFromBuyUrl)
            TelemetryClient.reportSessionOnExit(
                baseUrl = deviceApiBase,
                appVersion = DesktopUpdateManager.getAppVersion(),
            )
        }, "telemetry-shutdown"))

        // With exitProcessOnExit = false, closing the application returns control to main instead
        // of ending the process from inside Compose.
        application(exitProcessOnExit = false) {
            // Koin 只初始化一次：放在 remember 里，避免重组时重复执行
            remember {
                // Wrapping this in remember makes it run on the first composition only. Every
                // later GlobalContext lookup depends on this having already run.
                KoinModules.start()
                log?.info("Koin 初始化完成 t+{}", mainStart.elapsedMs())
            }

            // 应用级状态
            val playlistState = remember { PlaylistWindowState().also { it.loadFromDisk() } }
            // This one scope is shared by every manager below. SupervisorJob keeps a failing child
            // from cancelling its siblings.
            val appScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

            // The runner is fetched from Koin on each request rather than at construction time, so
            // each run resolves whatever Koin currently provides.
            val preprocessManager = remember {
                val koin = GlobalContext.get()
                PreprocessManager(
                    appScope,
                    preprocessRunnerFor = { request -> koin.get<PreprocessRunner>().run(request) },
                ).also { it.start() }
            }
            // This is built after preprocessManager, which it takes as a dependency. Its worker is
            // started as soon as it is built.
            val albumSeparationManager = remember { AlbumSeparationManager(appScope, preprocessManager).also { it.startWorker() } }
            val voiceProfileStore = remember { DesktopVoiceProfileStore() }
            // converterProvider is a lambda, so the voice converter is created only when the
            // pipeline asks for one, not when the queue is built.
            val svcQueue = remember {
                DesktopSvcConversionQueue(
                    appScope = appScope,
                    pipeline = SvcCoverPipeline(
                        separator = createVocalSeparator(),
                        converterProvider = { createVoiceConverter(VoiceEngineKind.SOULX) },
                    ),
                    profileStore = voiceProfileStore,
                ).also { it.start() }
            }

            // 音乐库仓库从 Koin 取，取不到时为 null
            val libraryScanner = remember {
                // Each step of this chain is null-safe, so a missing Koin context, root scope or
                // binding all give a null repository.
                val musicRepository = GlobalContext.getOrNull()?.scopeRegistry?.rootScope?.getOrNull<MusicRepository>()
                // 上次没扫完的目录（重启恢复的任务）随即继续扫描
                LibraryScanner(appScope, playlistState, preprocessManager, repository = musicRepository).also { it.scheduleScan() }
            }

            // Keyed on Unit, this effect runs once for the composition's lifetime and starts
            // autosave on the app scope.
            LaunchedEffect(Unit) {
                playlistState.startAutoSave(appScope)
            }
            // These steps run in sequence inside one effect: the preprocess sync comes first, then
            // the backfill and preload launchers. Each launcher given `this` receives the effect's
            // coroutine scope.
            LaunchedEffect(Unit) {
                preprocessManager.syncWith(playlistState, appScope)
                AutoTagBackfillLauncher(appScope, playlistState, preprocessManager)()
                NonMusicBackfillLauncher(appScope, playlistState)(this)
                PreloadFileChooserLauncher()(this)
            }

            // The refs are kept as MutableState objects as well as delegated vars. The listener
            // and syncWindowBounds read .value outside composition, while composable code uses the
            // delegates.
            val mainWindowRef = remember { mutableStateOf<AwtWindow?>(null) }
            var mainWindow by mainWindowRef
            val composeDensityRef = remember { mutableStateOf<Density?>(null) }
            var composeDensity by composeDensityRef
            var isMaximized by remember { mutableStateOf(false) }
            // 为 true 时副窗口不再跟随主窗口磁吸对齐
            val anchorSuspendedRef = remember { mutableStateOf(false) }
            var anchorSuspended by anchorSuspendedRef
            val playlistAwtWindowRef = remember { mutableStateOf<AwtWindow?>(null) }
            var playlistAwtWindow by playlistAwtWindowRef
            val playlistWindowState = rememberWindowState(width = 380.dp, height = 600.dp)
            // rememberWindowState keeps its first state, so in practice only the clamped size from
            // the first composition is used.
            val mainWindowSize = clampToScreen(1080.dp, 700.dp)
            val mainWindowState = rememberWindowState(width = mainWindowSize.width, height = mainWindowSize.height)

            var themeMode by remember { mutableStateOf(ThemePreferences.readTheme()) }
            var eulaAccepted by remember { mutableStateOf(EulaPreferences.isEulaAccepted()) }
            // 已同意 EULA 且授权状态未知时开始试用
            LaunchedEffect(eulaAccepted) {
                if (EulaPreferences.isEulaAccepted() &&
                    DesktopLicenseManager.getLicenseState() == DesktopLicenseManager.LicenseState.UNKNOWN) {
                    DesktopLicenseManager.startTrial()
                }
            }
            // The toast starts visible only when the EULA is already accepted and auto-report is
            // disabled.
            var showToast by remember { mutableStateOf(EulaPreferences.isEulaAccepted() && !AutoReportPreferences.isAutoReportEnabled()) }

            // SYSTEM follows the OS theme and is recomputed on each recomposition; the other two
            // modes are fixed.
            val effectiveDarkMode = when (themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }

            // 副窗口已最小化或最大化
            fun companionMinimizedOrMaximized(): Boolean {
                val window = playlistAwtWindow ?: return false
                // A bitmask test: either the ICONIFIED or the MAXIMIZED_BOTH bit being set counts.
                // A window that is not a Frame always counts as false.
                return window is Frame && (window.extendedState and (Frame.ICONIFIED or Frame.MAXIMIZED_BOTH)) != 0
            }

            // 磁吸：副窗口贴主窗口右沿（见 [syncWindowBounds]）
            fun alignCompanionWindow() =
                syncWindowBounds(mainWindowRef, composeDensityRef, playlistAwtWindowRef, anchorSuspendedRef, playlistWindowState, log)

            // This is called on every recomposition of the application body. It does nothing until
            // the main window and density have been stored by the effect below.
            alignCompanionWindow()

            Window(
                onCloseRequest = ::exitApplication,
                state = mainWindowState,
                title = "ZenviBex 桌面版",
            ) {
                val density = LocalDensity.current
                // This is keyed on both window and density, so a density change (for example
                // moving to another monitor) updates the ref used for the dp conversions.
                LaunchedEffect(window, density) {
                    mainWindow = window
                    com.zenvibex.desktop.screens.AppWindows.register(window)
                    composeDensity = density
                }
                // 主窗口移动或改变大小时副窗口随之对齐
                DisposableEffect(window) {
                    val listener = WindowMoveResizeListener(
                        mainWindowRef, composeDensityRef, playlistAwtWindowRef, anchorSuspendedRef, playlistWindowState, log,
                    )
                    window.addComponentListener(listener)
                    onDispose { window.removeComponentListener(listener) }
                }
                MainContent(
                    log = log,
                    startNanos = mainStart,
                    darkTheme = effectiveDarkMode,
                    isMaximized = isMaximized,
                    onMaximizedChange = { isMaximized = it },
                    anchorSuspended = anchorSuspended,
                    onAnchorSuspendedChange = { anchorSuspended = it },
                    isCompanionMinimizedOrMaximized = ::companionMinimizedOrMaximized,
                    playlistState = playlistState,
                    onExit = ::exitApplication,
                    eulaAccepted = eulaAccepted,
                    onEulaAcceptedChange = { eulaAccepted = it },
                    preprocessManager = preprocessManager,
                    libraryScanner = libraryScanner,
                    albumSeparationManager = albumSeparationManager,
                    svcQueue = svcQueue,
                    voiceProfileStore = voiceProfileStore,
                    themeMode = themeMode,
                    onThemeModeChange = { themeMode = it },
                    showToast = showToast,
                    onShowToastChange = { showToast = it },
                )
            }
            // 播放列表窗口：仅在可见且已同意 EULA 时组合
            if (playlistState.windowVisible && eulaAccepted) {
                // Closing only clears windowVisible. The if above then drops this window from
                // composition, and the playlist state itself stays intact.
                Window(
                    onCloseRequest = { playlistState.windowVisible = false },
                    state = playlistWindowState,
                    title = "播放列表",
                ) {
                    // Once the companion window exists, it is aligned right away instead of
                    // waiting for the main window to move.
                    LaunchedEffect(window) {
                        playlistAwtWindow = window
                        alignCompanionWindow()
                    }
                    PlaylistWindowContent(
                        darkTheme = effectiveDarkMode,
                        playlistState = playlistState,
                        preprocessManager = preprocessManager,
                        libraryScanner = libraryScanner,
                    )
                }
            }
        }
    } catch (e: Throwable) {
        // 任一阶段的致命异常都先落日志再抛出
        runCatching {
            log?.error("main() 致命异常 t+{}: {}", mainStart.elapsedMs(), e.stackTraceToString())
        }
        // Rethrowing after the log keeps the failure visible to the JVM and to the
        // uncaught-exception handler.
        throw e
    }
}

// 磁吸：副窗口贴主窗口右沿；主窗口最大化时贴工作区右沿、占满工作区高度
internal fun syncWindowBounds(
    mainWindowRef: MutableState<AwtWindow?>,
    density: MutableState<Density?>,
    companionWindowRef: MutableState<AwtWindow?>,
    anchorSuspendedRef: MutableState<Boolean>,
    windowState: WindowState,
    logger: Logger?,
) {
    // The method returns early, changing nothing, until both the main window and density are
    // known.
    val mainAwt = mainWindowRef.value ?: return
    val density = density.value ?: return
    val companion = companionWindowRef.value
    // If the user has minimized or maximized the companion, alignment is skipped so their choice
    // is not undone.
    if (companion is Frame && (companion.extendedState and (Frame.ICONIFIED or Frame.MAXIMIZED_BOTH)) != 0) return
    val mainFrame = mainAwt as? Frame
    if (mainFrame != null && (mainFrame.extendedState and Frame.ICONIFIED) != 0) return
    // A main window with zero size is not laid out yet, and aligning to it would place the
    // companion at a bogus edge.
    if (mainAwt.width <= 0 || mainAwt.height <= 0) return
    if (anchorSuspendedRef.value) return
    val mainMaximized = mainAwt is Frame && (mainAwt.extendedState and Frame.MAXIMIZED_BOTH) != 0
    val graphicsConfiguration = mainAwt.graphicsConfiguration
    // The work area is the screen bounds minus its insets, such as a taskbar. When there is no
    // graphics configuration, the environment's maximum window bounds are used instead.
    val workArea = if (graphicsConfiguration != null) {
        val bounds = graphicsConfiguration.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration)
        Rectangle(
            bounds.x + insets.left,
            bounds.y + insets.top,
            bounds.width - insets.left - insets.right,
            bounds.height - insets.top - insets.bottom,
        )
    } else {
        GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    }
    // For example, at density 1.5 with the main window at x=100, y=50, width 1200 px and height
    // 900 px: the position is x = 1300/1.5 - 14 ≈ 852.7 dp and y ≈ 33.3 dp, and the size is 380 ×
    // 600 dp, overlapping the main window by 14 dp. When the main window is maximized, the
    // companion sits flush against the work area's right edge instead.
    val (size, position) = with(density) {
        if (mainMaximized) {
            DpSize(380.dp, workArea.height.toDp()) to
                WindowPosition((workArea.x + workArea.width).toDp() - 380.dp, workArea.y.toDp())
        } else {
            DpSize(380.dp, mainAwt.height.toDp()) to
                WindowPosition((mainAwt.x + mainAwt.width).toDp() - 14.dp, mainAwt.y.toDp())
        }
    }
    // State is written only when it changes, so repeated calls on recomposition cause no redundant
    // updates. Only a change of position is logged.
    if (windowState.size != size) {
        windowState.size = size
    }
    if (windowState.position != position) {
        windowState.position = position
        logger?.info(
            "磁吸: 副窗口对齐 pos={} size={} (main={}x{} max={})",
            position,
            size,
            mainAwt.width,
            mainAwt.height,
            mainMaximized,
        )
    }
}

/** 自进程启动（nanoTime 基准）起的毫秒数，用作启动日志的统一时钟。 */
private fun Long.elapsedMs(): String = "${(System.nanoTime() - this) / 1_000_000}ms"
