package com.zenvibex.shell

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import com.zenvibex.audio.platform.VoiceEngineKind
import com.zenvibex.audio.platform.createVocalSeparator
import com.zenvibex.audio.platform.createVoiceConverter
import com.zenvibex.audio.svc.DesktopSvcConversionQueue
import com.zenvibex.audio.svc.DesktopVoiceProfileStore
import com.zenvibex.audio.svc.SvcCoverPipeline
import com.zenvibex.desktop.AlbumSeparationManager
import com.zenvibex.desktop.AutoReportPreferences
import com.zenvibex.desktop.CrashPendingUploadStep
import com.zenvibex.desktop.EulaPreferences
import com.zenvibex.desktop.LibraryScanner
import com.zenvibex.desktop.MainContent
import com.zenvibex.desktop.PreprocessManager
import com.zenvibex.desktop.StartupCheckStep
import com.zenvibex.desktop.StartupState
import com.zenvibex.desktop.ThemeMode
import com.zenvibex.desktop.screens.PlaylistWindowState
import com.zenvibex.kit.appkit.boot.BootStep
import com.zenvibex.kit.appkit.boot.SerialBootstrapper
import com.zenvibex.desktop.CrashReporter
import com.zenvibex.desktop.SingleInstanceGuard
import com.zenvibex.desktop.StatusHolder
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DesktopLicenseManager.LicenseState
import com.zenvibex.kit.monetize.PaymentContent
import com.zenvibex.desktop.MarketingApiClient
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import zenvibex.standin.ProductStandIn

/** 启动外壳：单实例转发、购买窗口、启动步骤与崩溃上报、EULA → 主界面，均经程序自己的代码访问进程内的本地测试服务器。 */
class ShellTest {
    companion object {
        private val home = createTempDirectory("shell-home").toFile()
        private val data = File(home, "standin")
        private lateinit var server: ProductStandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            System.setProperty("user.home", home.path)
            server = ProductStandIn.start(0, data)
            System.setProperty("zenvibex.server", server.base())
            // 单实例锁端口 = 57100 + 版本号：取一个空闲端口反推版本号
            val free = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            System.setProperty("app.versionCode", (free - SingleInstanceGuard.BASE_PORT).toString())
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            server.stop()
            System.clearProperty("zenvibex.server")
        }
    }

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun secondStartForwardsItsFileToTheFirstInstance() {
        assertTrue(SingleInstanceGuard.tryAcquire(null))
        val focused = CountDownLatch(1)
        SingleInstanceGuard.onFocusRequest = { focused.countDown() }
        val song = File(home, "歌 1.mp3").absolutePath
        assertFalse(SingleInstanceGuard.tryAcquire(null, song))
        assertTrue(focused.await(10, TimeUnit.SECONDS))
        assertEquals(song, StatusHolder.openRequest.value)
    }

    @Test
    fun paidButUnconfirmedOrderStaysPendingAndNeverUnlocks() {
        DesktopLicenseManager.startTrial()
        var succeeded = false
        compose.setContent {
            PaymentContent(
                onDismiss = {},
                onSuccess = { succeeded = true },
                fetchBalance = { t, v -> MarketingApiClient.fetchBalance(t, v) },
                checkIn = { t, v -> MarketingApiClient.checkIn(t, v) },
                redeemBonus = { t, c, v -> MarketingApiClient.redeemBonus(t, c, v) },
                fetchShareLink = { t, f -> MarketingApiClient.fetchShareLink(t, f) },
            )
        }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("order-42")
        fields[1].performTextInput("me@example.com")
        compose.onNodeWithText("我已付款").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("暂未查到", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("order-42" to "me@example.com", DesktopLicenseManager.pendingActivation)
        assertFalse(succeeded)
        assertEquals(LicenseState.TRIAL, DesktopLicenseManager.getLicenseState())
    }

    @Test
    fun bootStepsRunInOrderPastAFailureAndUploadTheCrashes() = runBlocking {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            CrashReporter.installUncaughtHandler()
            Thread { throw IllegalStateException("boom-in-worker") }.apply { start(); join() }
            // 上次会话没清标记 → 记一条异常退出
            CrashReporter.startSessionTracker()
            CrashReporter.startSessionTracker()
            CrashReporter.clearSessionMarker()
            val crashDir = File(home, ".zenvibex/crash")
            assertEquals(2, crashDir.listFiles()!!.size)

            AutoReportPreferences.setAutoReportEnabled(false)
            CrashReporter.uploadPending()
            assertEquals(2, crashDir.listFiles()!!.size)

            AutoReportPreferences.setAutoReportEnabled(true)
            val startup = mutableStateOf<StartupState>(StartupState.Idle)
            var checkDoneBefore = false
            SerialBootstrapper().boot(
                listOf(
                    StartupCheckStep(name = "startup_check", state = startup),
                    object : BootStep {
                        override val name = "broken"
                        override suspend fun run() {
                            checkDoneBefore = startup.value is StartupState.Done
                            error("步骤失败")
                        }
                    },
                    CrashPendingUploadStep(name = "crash_pending_upload"),
                ),
            )
            assertTrue(checkDoneBefore)
            assertFalse((startup.value as StartupState.Done).result.issues.any { "ONNX" in it.title })
            assertEquals(0, crashDir.listFiles()!!.size)
            val reports = File(data, "reports").listFiles()!!.map { it.readText() }
            assertTrue(reports.any { "boom-in-worker" in it && "\"crash\"" in it })
            assertTrue(reports.any { "异常退出" in it })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun eulaAcceptanceOpensTheShellWithOnboardingAndTheAutoReportToast() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val playlist = PlaylistWindowState()
        val manager = PreprocessManager(scope)
        val scanner = LibraryScanner(scope, playlist, manager, File(home, "scan-tasks.txt"))
        val profiles = DesktopVoiceProfileStore()
        val queue = DesktopSvcConversionQueue(scope, SvcCoverPipeline(createVocalSeparator(), { createVoiceConverter(VoiceEngineKind.SOULX) }), profiles)
        lateinit var awtWindow: ComposeWindow
        SwingUtilities.invokeAndWait { awtWindow = ComposeWindow() }
        val windowScope = object : FrameWindowScope { override val window = awtWindow }
        var accepted by mutableStateOf(false)
        var toast by mutableStateOf(false)
        // 演唱台首次扫描的提示当作已答过：这里只看 EULA 与引导的「跳过」。
        com.zenvibex.desktop.screens.DesktopPreferences.setPreference("stageScanPrompted", "true")
        compose.setContent {
            with(windowScope) {
                MainContent(
                    log = null, startNanos = 0L, darkTheme = false, isMaximized = false, onMaximizedChange = {},
                    anchorSuspended = false, onAnchorSuspendedChange = {}, isCompanionMinimizedOrMaximized = { false },
                    playlistState = playlist, onExit = {}, eulaAccepted = accepted, onEulaAcceptedChange = { accepted = it },
                    preprocessManager = manager, libraryScanner = scanner,
                    albumSeparationManager = AlbumSeparationManager(scope, manager), svcQueue = queue, voiceProfileStore = profiles,
                    themeMode = ThemeMode.LIGHT, onThemeModeChange = {}, showToast = toast, onShowToastChange = { toast = it },
                )
            }
        }
        compose.onNodeWithText("出错时自动上报诊断信息", substring = true).performClick()
        compose.onNodeWithText("同意").performClick()
        assertTrue(accepted && EulaPreferences.isEulaAccepted())
        compose.onNodeWithText("欢迎使用 ZenviBex").assertExists()
        compose.onNodeWithText("跳过").performClick()
        compose.onNodeWithText("工具箱").assertExists()
        compose.onNodeWithText("开启").performClick()
        assertTrue(AutoReportPreferences.isAutoReportEnabled())
        assertFalse(toast)
        scope.cancel()
    }
}
