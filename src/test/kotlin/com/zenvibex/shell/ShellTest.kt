package com.zenvibex.shell

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenvibex.desktop.AutoReportPreferences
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
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import zenvibex.standin.ProductStandIn

/** 启动外壳：单实例转发、购买窗口、崩溃记录上报，均经程序自己的代码访问进程内的本地测试服务器。 */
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
            System.setProperty("app.versionCode", (free - SingleInstanceGuard.port).toString())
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
        assertEquals(song, StatusHolder.status.value)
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
    fun crashIsWrittenThenUploadedOnlyWithAutoReportOn() = runBlocking {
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
            CrashReporter.uploadPending()
            assertEquals(0, crashDir.listFiles()!!.size)
            val reports = File(data, "reports").listFiles()!!.map { it.readText() }
            assertTrue(reports.any { "boom-in-worker" in it && "\"crash\"" in it })
            assertTrue(reports.any { "异常退出" in it })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
