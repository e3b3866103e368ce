/*
 * Drives the points chip, the points center and the share screens through Compose UI tests against
 * an in-process local test server, which the companion object starts once for the whole class.
 * Before any test runs, user.home is moved to a temp directory, the server starts on a port the OS
 * picks, and its base URL is published through the zenvibex.server system property. A trial
 * license is then started, so the screens read and write only throwaway state. The first test
 * carries one balance through check-in, invite claim, lottery and a refused redemption. The
 * unreachable-server test swaps the shared property and must put it back.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.zenvibex.audio.practice.PracticeScoreStore
import com.zenvibex.desktop.AppTheme
import com.zenvibex.kit.license.DesktopLicenseManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvibex.standin.ProductStandIn

/** 额度中心与分享页，经进程内的本地测试服务器。 */
@OptIn(ExperimentalTestApi::class)
class PointsShareTest {
    companion object {
        /**
         * Created when the companion is initialised, so this one home directory backs every test
         * in the class.
         */
        private val home = createTempDirectory("points-home").toFile()
        private lateinit var server: ProductStandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            // Set before the server and the license manager run, so anything that resolves
            // user.home lands in the temp directory. The server keeps its own data in the standin
            // subfolder of that home.
            System.setProperty("user.home", home.path)
            // Port 0 lets the OS choose a free port. base() then gives the URL that the screens
            // must be pointed at.
            server = ProductStandIn.start(0, File(home, "standin"))
            System.setProperty("zenvibex.server", server.base())
            // Every test in the class runs after this call, under the trial license state it
            // creates.
            DesktopLicenseManager.startTrial()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()
    }

    /**
     * Waits up to 15 s for exactly one node whose text equals the given text, or contains it when
     * substring is set. Zero matches and several matches both keep it waiting until the timeout
     * fails the test.
     */
    private fun ComposeUiTest.waitText(text: String, substring: Boolean = false) =
        waitUntilExactlyOneExists(hasText(text, substring), 15_000)

    @Test
    fun pointsCenterChecksInSpinsRedeemsAndClaimsAnInvite() = runComposeUiTest {
        // open is set by the chip's click callback and read by PointsCenterHost. points starts at
        // -1 so the wait below can tell when the host has loaded the real balance.
        val open = mutableStateOf(false)
        val points = mutableStateOf(-1)
        setContent {
            PointsChip(points.value) { open.value = true }
            PointsCenterHost(open, points)
        }
        // A balance of 0 shows the server has answered. Clicking before that would find a
        // different chip label.
        waitUntil(timeoutMillis = 15_000) { points.value == 0 }
        onNodeWithText("积分 0").performClick()
        onNodeWithText("每日签到 +1 次演唱额度").performClick()
        waitText("今日已签到")
        waitText("今日额外额度 1/5", substring = true)
        // The spaces around the code are typed on purpose: the check below expects the claimed
        // reference stored trimmed, as friend-code.
        onNode(hasSetTextAction()).performTextInput(" friend-code ")
        onNodeWithText("领取").performClick()
        waitText("好友邀请已生效（+20 积分）")
        // The invite adds 20 points, so the balance goes from 0 to 20 before the lottery spends 10
        // of them.
        waitUntil(timeoutMillis = 15_000) { points.value == 20 }
        assertEquals("friend-code", DesktopLicenseManager.getClaimedInviteRef())
        // 抽中的码随即以本机身份核销：参数顺序错了服务端会拒绝。
        onNodeWithText("积分抽奖（10 分）").performClick()
        waitText("已入账（剩余 10 积分）", substring = true)
        // 20 minus the 10 spent on the lottery leaves 10. That is below the 30 a redemption costs,
        // so the next click must be refused.
        waitUntil(timeoutMillis = 15_000) { points.value == 10 }
        onNodeWithText("兑换额度（30 分）").performClick()
        waitText("积分不足（需要 30）")
        // After the refusal, the lottery and invite sections must each still be on screen exactly
        // once.
        waitText("积分抽奖")
        waitText("好友邀请")
    }

    @Test
    fun pointsCenterReportsAnUnreachableServer() = runComposeUiTest {
        // Binds a loopback socket on port 0 and closes it at once, leaving a port that nothing
        // listens on, so requests to this URL fail to connect.
        val down = "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("zenvibex.server", down)
        try {
            setContent { PointsCenterHost(mutableStateOf(true), mutableStateOf(0)) }
            // With the server unreachable, both cost labels are expected to show a dash instead of
            // a number.
            onNodeWithText("兑换额度（– 分）").assertExists()
            onNodeWithText("积分抽奖（– 分）").performClick()
            waitText("网络异常：", substring = true)
        } finally {
            // Restored in finally so that a failed assertion does not leave the dead URL in place
            // for other tests.
            System.setProperty("zenvibex.server", server.base())
        }
    }

    @Test
    fun shareScreenShowsTheInviteLinkAndListsRenders() = runComposeUiTest {
        // The renders folder is created if it is missing. Only the .wav file counts as a work, so
        // the screen must report 1 and ignore notes.txt.
        val renders = File(PracticeScoreStore.defaultDir(), "renders").apply { mkdirs() }
        File(renders, "晴天.wav").writeBytes(ByteArray(2048))
        File(renders, "notes.txt").writeText("x")
        setContent { DesktopShareScreen() }
        waitText("好友手机扫码直达下载页")
        // The id is read from the license manager, so the test matches whatever id the trial
        // produced.
        onNodeWithText(DesktopLicenseManager.getMarketingIdentityId()!!).assertExists()
        onNodeWithText("我的作品").performClick()
        waitText("共 1 个作品")
        onNodeWithText("晴天.wav").assertExists()
    }

    @Test
    fun quickSharePanelTitleIsLightInTheDarkTheme() = runComposeUiTest {
        setContent { AppTheme(darkTheme = true) { QuickSharePanel() } }
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the title's layout, which exposes the resolved
        // text color coming from the theme.
        onNodeWithText("面对面快传").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        // single() requires exactly one layout. A luminance above 0.5 means the title is drawn in
        // a light color.
        assertTrue(layouts.single().layoutInput.style.color.luminance() > 0.5f)
    }
}
