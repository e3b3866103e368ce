/*
 * Runs the app's own network clients against an in-process ProductStandIn server started once per
 * class on a free port, with user.home and the zenvibex.server property pointing at temporary
 * locations. The tests cover marketing points, bug reports with attachments and a silent
 * clock-skew report, an update check with resumable chunked download, licence activation and trial
 * limits, quick-share over loopback with HTTP Range, and telemetry. Most checks compare client
 * results with files the server writes under its data directory, such as reports, requests.log and
 * telemetry.log. The down URL gives a just-closed port for the unreachable cases, and
 * java.io.tmpdir is restored after each test because the download test changes it.
 */
package com.zenvibex.productapi

import com.zenvibex.core.data.network.sharedHttpClient
import com.zenvibex.desktop.BugReportApiClient
import com.zenvibex.desktop.BugReportApiClient.AttachResult
import com.zenvibex.desktop.BugReportApiClient.ReportResult
import com.zenvibex.desktop.ClockSkewCheck
import com.zenvibex.desktop.MarketingApiClient
import com.zenvibex.desktop.MarketingClient
import com.zenvibex.desktop.TelemetryClient
import com.zenvibex.desktop.download.DesktopUpdateManager
import com.zenvibex.desktop.download.DownloadPhase
import com.zenvibex.desktop.download.UpdateCheckResult
import com.zenvibex.desktop.download.UpdateDownloadManager
import com.zenvibex.desktop.queryActivationCodeByPurchase
import com.zenvibex.desktop.screens.DesktopPreferences
import com.zenvibex.kit.license.DesktopLicenseManager
import com.zenvibex.kit.license.DesktopLicenseManager.LicenseState
import com.zenvibex.kit.license.DesktopLicenseManager.VerificationResult
import com.zenvibex.marketing.InviteOutcome
import com.zenvibex.marketing.MarketingApiContract
import com.zenvibex.marketing.MarketingOutcome
import com.zenvibex.marketing.PointsRedeemOutcome
import com.zenvibex.marketing.PointsSpinOutcome
import com.zenvibex.quickshare.QuickShareQr
import com.zenvibex.quickshare.QuickShareServer
import com.zenvibex.quickshare.QuickShareSession
import com.zenvibex.update.DownloadUrls
import com.zenvibex.update.PromotionFetcher
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvibex.standin.ProductStandIn

/** 各联网功能经程序自己的客户端访问进程内的本地测试服务器。 */
class ProductApiTest {
    /**
     * Kept in the companion so one server and one home serve every test instance in the class.
     */
    companion object {
        private val home = createTempDirectory("api-home").toFile()
        private val data = File(home, "standin")
        /**
         * Set only in startStandIn, which JUnit runs before any test.
         */
        private lateinit var server: ProductStandIn
        private lateinit var base: String

        /** 刚关闭的本机端口：连接被拒绝。 */
        private val down: String by lazy { "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort } }

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            // Set before the server starts and before any client reads settings or writes
            // license.properties.
            System.setProperty("user.home", home.path)
            // Port 0 lets the system pick a free port; base() gives the URL the tests pass to the
            // clients.
            server = ProductStandIn.start(0, data)
            base = server.base()
            // The update, licence and clock-skew calls below take no base URL; the tests expect
            // them to reach this server through this property.
            System.setProperty("zenvibex.server", base)
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            server.stop()
            // Cleared so later test classes do not inherit the server address.
            System.clearProperty("zenvibex.server")
        }
    }

    /**
     * Read when the instance is created, before the download test redirects it.
     */
    private val tmpdir = System.getProperty("java.io.tmpdir")

    @AfterTest
    fun restoreTmpdir() {
        System.setProperty("java.io.tmpdir", tmpdir)
    }

    @Test
    fun marketingKeepsPointsPerIdentityWithRejectionsAndUnreachable() = runBlocking {
        // Fresh random identities keep this test independent of other state on the shared server.
        val me = UUID.randomUUID().toString()
        val friend = UUID.randomUUID().toString()
        assertIs<MarketingOutcome.Ok>(MarketingClient.checkIn(base, me))
        assertEquals(MarketingOutcome.Rejected("今天已签到"), MarketingClient.checkIn(base, me))
        // The code is sent with spaces around it and still accepted, giving 20 points.
        assertEquals(InviteOutcome.Ok("好友邀请已生效", 20), MarketingClient.submitInviteCode(base, friend, " $me "))
        assertIs<InviteOutcome.Ok>(MarketingClient.submitInviteCode(base, UUID.randomUUID().toString(), me))
        // The same friend cannot claim twice, and no one can invite themselves.
        assertIs<InviteOutcome.Rejected>(MarketingApiClient.claimInvite(base, friend, me))
        assertIs<InviteOutcome.Rejected>(MarketingApiClient.claimInvite(base, me, me))
        val balance = MarketingApiClient.fetchBalance(base, me)!!
        // Two accepted invites at 20 each give 40 points; the check-in adds a one-day streak but
        // no points, as the ledger below shows.
        assertEquals(listOf(40, 1, 2, 1), listOf(balance.points, balance.streakDays, balance.inviteCount, balance.dailyQuota))
        assertTrue(balance.checkedInToday)

        // Redeeming costs 30 points, leaving 10, too few for the second redeem.
        assertEquals(PointsRedeemOutcome.Ok("兑换成功", 1, 10), MarketingClient.redeemQuota(base, me))
        assertIs<PointsRedeemOutcome.Rejected>(MarketingClient.redeemQuota(base, me))
        val spin = assertIs<PointsSpinOutcome.Ok>(MarketingApiClient.spinPoints(base, friend))
        assertEquals(10, spin.pointsLeft)
        // A spin code is tied to the identity that spun; only that identity can redeem it, and
        // only once.
        assertIs<MarketingOutcome.Rejected>(MarketingApiClient.redeemBonus(base, me, spin.code))
        assertIs<MarketingOutcome.Ok>(MarketingApiClient.redeemBonus(base, friend, spin.code))
        assertIs<MarketingOutcome.Rejected>(MarketingApiClient.redeemBonus(base, friend, spin.code))
        assertEquals(spin.amount, MarketingApiClient.fetchBalance(base, friend)!!.dailyQuota)
        // Newest first: the −30 redeem, then the two +20 invites.
        assertEquals(listOf(-30, 20, 20), MarketingApiClient.fetchPointsLedger(base, me)!!.map { it.delta })
        assertEquals("$base/i?ref=$me", MarketingApiClient.fetchShareLink(base, me))
        assertEquals("示例应用", PromotionFetcher.fetch(base).single().name)

        // A non-JSON error body is turned into a rejection naming the HTTP status.
        assertEquals(MarketingOutcome.Rejected("HTTP 502"), MarketingApiContract.parseMarketingOutcome(502, "<html>"))
        // Against a closed port, checkIn reports Unreachable and fetchBalance returns null.
        assertIs<MarketingOutcome.Unreachable>(MarketingClient.checkIn(down, me))
        assertNull(MarketingApiClient.fetchBalance(down, me))
    }

    @Test
    fun bugReportWithPngAttachmentAndSilentClockSkewReport() = runBlocking {
        // A real 4×4 PNG, so the server's PNG check passes.
        val png = File(home, "shot.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        val report = assertIs<ReportResult.ReportOk>(
            BugReportApiClient.submitReport(base, type = "feedback", description = "歌词不同步", platform = "Desktop", os = "Linux", version = "1.0.0"),
        )
        assertEquals(AttachResult.AttachUploaded, BugReportApiClient.uploadAttachment(base, report.reportId, png))
        // The server stores the upload byte for byte under reports/<reportId>.png.
        assertContentEquals(png.readBytes(), File(data, "reports/${report.reportId}.png").readBytes())
        val text = File(home, "notes.txt").apply { writeText("not a png") }
        assertEquals(AttachResult.AttachRejected("截图不是 PNG"), BugReportApiClient.uploadAttachment(base, report.reportId, text))
        // Upload to a report id the server never issued.
        assertEquals(AttachResult.AttachRejected("报告不存在"), BugReportApiClient.uploadAttachment(base, "BR-0-0", png))
        // A description of only a space counts as empty.
        assertEquals(
            ReportResult.ReportRejected("问题描述不能为空"),
            BugReportApiClient.submitReport(base, description = " ", platform = "Desktop", os = "Linux", version = "1.0.0"),
        )
        assertEquals(
            ReportResult.ReportUnreachable,
            BugReportApiClient.submitReport(down, description = "x", platform = "Desktop", os = "Linux", version = "1.0.0"),
        )

        // 基线记开机以来的秒数：程序重启、两者同走 100 秒 → 不报；墙钟前跳 100 秒而开机时间几乎没走 → 静默上报一条时间异常。
        val uptime = System.nanoTime() / 1_000_000_000L
        // Each round sets the wall-clock baseline 100 s back and the uptime baseline elapsed
        // seconds back, so the first round moves both by 100 s and the second moves only the wall
        // clock.
        for (elapsed in listOf(100L, 0L)) {
            DesktopPreferences.setPreference("selfcheck_last_wall", (System.currentTimeMillis() / 1000 - 100).toString())
            DesktopPreferences.setPreference("selfcheck_last_uptime_s", (uptime - elapsed).toString())
            ClockSkewCheck.checkClockSkew()
        }
        // single() means exactly one silent report, so the first round must not have reported.
        val silent = File(data, "reports").listFiles()!!.map { it.readText() }.single { "\"severity\":\"silent\"" in it }
        assertTrue("时间异常调整" in silent && "\"platform\":\"Desktop\"" in silent, silent)
    }

    @Test
    fun updateCheckThenChunkedDownloadFallsBackToOneStreamWhenChunksFail() {
        // The downloaded installer is written under this directory, as the file path check below
        // shows.
        System.setProperty("java.io.tmpdir", File(home, "tmp").apply { mkdirs() }.path)
        // force = true makes the check reach the server, which offers 9.9.9.
        val available = assertIs<UpdateCheckResult.UpdateAvailable>(runBlocking { DesktopUpdateManager.checkForUpdate(force = true) })
        assertEquals("9.9.9", available.info.latestVersion)
        // The unforced call straight after reports UpToDate.
        assertEquals(UpdateCheckResult.UpToDate, runBlocking { DesktopUpdateManager.checkForUpdate() })
        // Only download URLs that pass sanitize are accepted; a file URL throws.
        assertFailsWith<IllegalArgumentException> { DownloadUrls.sanitize("file:///etc/passwd") }

        // 4 块各 3 次都被截断（每次从已下字节续传），之后整包单流下载。
        server.failChunks = 12
        UpdateDownloadManager.startDownload(available.info)
        val task = runBlocking {
            // Waits up to 90 s for the single task to leave the downloading phase.
            withTimeout(90_000) { UpdateDownloadManager.tasks.first { it.single().phase != DownloadPhase.DOWNLOADING } }
        }.single()
        assertEquals(DownloadPhase.DONE, task.phase)
        assertEquals(File(home, "tmp/ZenviBex-9.9.9.msi"), task.file)
        // The result must match the server's file exactly, despite the resumed and restarted
        // transfers.
        assertContentEquals(File(data, "ZenviBex-9.9.9.msi").readBytes(), task.file!!.readBytes())
        val downloads = File(data, "requests.log").readLines().filter { "/download/" in it }
        // The 12 truncated partial requests appear in the server log; the last download request is
        // the full 200 stream.
        assertEquals(12, downloads.count { it.contains(" -206 bytes=") })
        assertTrue(downloads.last().endsWith(" 200"), downloads.last())
    }

    @Test
    fun activationIsRefusedAndTheTrialKeepsItsLimits() {
        DesktopLicenseManager.startTrial()
        assertEquals(LicenseState.TRIAL, DesktopLicenseManager.licenseState)
        // The identity must parse as a UUID; toString() gives its normal form for the file check
        // below.
        val identity = UUID.fromString(DesktopLicenseManager.getMarketingIdentityId()!!).toString()
        repeat(DesktopLicenseManager.remainingDailySongs) { DesktopLicenseManager.recordSongPlayed() }
        // The trial allowed five songs today, and none remain.
        assertEquals(5, DesktopLicenseManager.dailySongsPlayed)
        assertFalse(DesktopLicenseManager.canPlaySong())
        assertFalse(DesktopLicenseManager.canExport())

        // The server refuses every code, so the state stays TRIAL.
        assertEquals(VerificationResult.Invalid("本地测试服务器不发放许可"), DesktopLicenseManager.activate("ANY-CODE"))
        assertEquals(LicenseState.TRIAL, DesktopLicenseManager.getLicenseState())
        DesktopLicenseManager.setPendingActivation("order-1", "a@example.com")
        // The purchase lookup returns no code, and the pending purchase is kept for a later try.
        assertNull(runBlocking { queryActivationCodeByPurchase("order-1", "a@example.com") })
        assertEquals("order-1" to "a@example.com", DesktopLicenseManager.pendingActivation)
        // The licence file under the temporary home must hold both the identity and the trial
        // state.
        val stored = File(home, ".zenvibex/settings/license.properties").readText()
        assertTrue("identity=$identity" in stored && "state=TRIAL" in stored, stored)
    }

    @Test
    fun quickShareServesFilesWithRangeOnLoopback() {
        val renders = File(home, "renders").apply { mkdirs() }
        // Byte i holds i.toByte(), so any range can be checked against its offsets.
        File(renders, "晴天.wav").writeBytes(ByteArray(1000) { it.toByte() })
        // The text file is expected to be left off the share page.
        File(renders, "notes.txt").writeText("x")
        // Every shareable entry's id gets the prefix "r-", which the URLs below use.
        val session = QuickShareSession("invite-1") { QuickShareServer.listShareable(renders).map { ("r-" + it.first) to it.second } }
        val url = session.start(InetAddress.getLoopbackAddress()).url
        // The session is stopped even when an assertion fails, freeing its port.
        try {
            assertTrue(url.startsWith("http://127.0.0.1:"), url)
            fun get(path: String, range: String? = null): HttpResponse<ByteArray> {
                val request = HttpRequest.newBuilder(URI.create(url + path))
                // The Range header is only sent when a range is given.
                if (range != null) request.header("Range", range)
                return sharedHttpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
            }
            val page = String(get("").body())
            assertTrue("/f/r-%E6%99%B4%E5%A4%A9" in page && "notes.txt" !in page && "invite-1" in page, page)
            // Range 10–19 is inclusive, so 10 bytes come back with status 206.
            val part = get("f/r-%E6%99%B4%E5%A4%A9", "bytes=10-19")
            assertEquals(206, part.statusCode())
            assertEquals("bytes 10-19/1000", part.headers().firstValue("Content-Range").get())
            assertContentEquals(ByteArray(10) { (10 + it).toByte() }, part.body())
            // A range starting at the file length of 1 000 cannot be satisfied, giving 416.
            assertEquals(416, get("f/r-%E6%99%B4%E5%A4%A9", "bytes=1000-").statusCode())
            // An id that is not in the share list gives 404.
            assertEquals(404, get("f/a9").statusCode())
            val qr = QuickShareQr.encode(url)
            // The QR code is a square matrix.
            assertEquals(qr.size, qr[0].size)
        } finally {
            session.stop()
        }
    }

    @Test
    fun telemetrySessionIsAccepted() {
        // Marks the session start before sending, so there is a session to report.
        TelemetryClient.markSessionStart()
        assertTrue(runBlocking { TelemetryClient.sendSession(base, "1.0.0") })
        // The server logs the sent session, including its app version.
        assertTrue("\"appVersion\":\"1.0.0\"" in File(data, "telemetry.log").readText())
    }
}
