/*
 * Exercises the settings screen end to end: activation, theme and usage-stats switches, file
 * association, update download and install, and bug reports with a screenshot. The companion
 * object moves user.home and java.io.tmpdir into one temp directory and empties the stubs folder.
 * It also starts the local server, whose data folder the tests later read to compare bytes.
 * Effects outside the process are checked only through files in the stubs folder, registry.txt and
 * calls.log. The companion also has a main entry, so the install step, which ends its process, can
 * run in a child JVM.
 */
package com.zenvibex.desktop.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.zenvibex.desktop.ThemeMode
import com.zenvibex.desktop.ThemePreferences
import com.zenvibex.desktop.UsageStatsSettings
import com.zenvibex.desktop.download.UpdateDownloader
import com.zenvibex.kit.license.DesktopLicenseManager
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import zenvibex.standin.ProductStandIn

/** 设置页：激活、外观与开关、文件关联（stubs/bin/reg）、检查更新到安装（stubs/bin/msiexec）、问题反馈。 */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    companion object {
        private val home = createTempDirectory("settings-home").toFile()
        private val data = File(home, "standin")
        /**
         * The ZENVIBEX_STUB_HOME environment variable overrides the stubs location. Without it,
         * the stubs folder under the temp home is used.
         */
        private val stubs = File(System.getenv("ZENVIBEX_STUB_HOME") ?: File(home, "stubs").path)
        private lateinit var server: ProductStandIn

        @BeforeClass
        @JvmStatic
        fun start() {
            System.setProperty("user.home", home.path)
            // tmpdir is redirected too, so the downloaded installer lands in home/tmp, the path
            // the update test reads back.
            System.setProperty("java.io.tmpdir", File(home, "tmp").apply { mkdirs() }.path)
            // Emptied first, so registry.txt and calls.log hold only what this run writes.
            stubs.deleteRecursively()
            server = ProductStandIn.start(0, data)
            System.setProperty("zenvibex.server", server.base())
            DesktopLicenseManager.startTrial()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop()

        /** 子进程：运行安装程序；安装器启动后程序自行退出（exitProcess(0)）。 */
        @JvmStatic
        fun main(args: Array<String>) {
            // launchInstaller is expected to end the process with status 0. If it returns instead,
            // exitProcess(3) runs, and the parent test sees exit code 3 and fails.
            UpdateDownloader.launchInstaller(File(args[0]))
            exitProcess(3)
        }
    }

    /**
     * Allows 20 s because downloads, uploads and file dialogs take longer than plain UI updates.
     */
    private fun ComposeUiTest.waitText(text: String, substring: Boolean = false) =
        waitUntilExactlyOneExists(hasText(text, substring), 20_000)

    @Test
    fun activationIsRefusedThemeAndSwitchesAreKept() = runComposeUiTest {
        // Plain locals captured by the callbacks, so the test can read what the screen reported
        // without going through Compose state.
        var theme = ThemeMode.SYSTEM
        var onboarding = false
        setContent { DesktopSettingsScreen(theme, { theme = it }, { onboarding = true }) }
        onNode(hasSetTextAction()).performTextInput("ANY-CODE")
        // Requiring both the text and a click action selects the activation button rather than
        // another node carrying the same text.
        onNode(hasText("激活") and hasClickAction()).performClick()
        waitText("✗ 激活失败：本地测试服务器不发放许可")
        // After the refusal the button must be usable again, and the license state must stay
        // TRIAL.
        onNode(hasText("激活") and hasClickAction()).assertIsEnabled()
        assertEquals(DesktopLicenseManager.LicenseState.TRIAL, DesktopLicenseManager.getLicenseState())
        onNodeWithText("深色").performClick()
        assertEquals(ThemeMode.DARK, theme)
        // The choice must also be persisted and readable through ThemePreferences, not only passed
        // to the callback.
        assertEquals(ThemeMode.DARK, ThemePreferences.readTheme())
        // The first toggleable node must be the usage-stats switch, since clicking it has to turn
        // usage stats off.
        onAllNodes(isToggleable()).onFirst().performClick()
        assertFalse(UsageStatsSettings.isUsageStatsEnabled)
        // 用鼠标慢慢拖：每次只移几个像素，合起来过了 touch slop 页面就跟着滚动
        val before = onNodeWithText("重看引导").fetchSemanticsNode().positionInRoot.y
        // Thirty moves of 4 px drag the pointer 120 px upward. The label's y position must be
        // smaller afterwards.
        onRoot().performMouseInput { moveTo(center); press(); repeat(30) { moveBy(Offset(0f, -4f)) }; release() }
        assertTrue(onNodeWithText("重看引导").fetchSemanticsNode().positionInRoot.y < before)
        // performScrollTo brings the button fully into view before the click, wherever the drag
        // left it.
        onNodeWithText("重看引导").performScrollTo().performClick()
        assertTrue(onboarding)
    }

    @Test
    fun fileAssociationSwitchRegistersAndRemovesThroughReg() = runComposeUiTest {
        // registry.txt holds what the card asked the reg command to write.
        val registry = File(stubs, "registry.txt")
        setContent { FileAssociationCard() }
        onNode(isToggleable()).performClick()
        onNodeWithText("已注册为 mp3/wav/flac/m4a 的打开方式").assertExists()
        // The expected line is the open command of the ZenviBex.Audio class, with the exe path and
        // %1 each in quotes.
        assertTrue("ZenviBex.Audio\\shell\\open\\command\t\tREG_SZ\t\"ZenviBex.exe\" \"%1\"" in registry.readText())
        // While the association is registered, the set-as-default-player button must be disabled.
        onNode(hasText("设为默认音频播放器…") and hasClickAction()).assertIsNotEnabled()
        onNode(isToggleable()).performClick()
        onNodeWithText("已移除本机的文件关联注册").assertExists()
        // Turning the switch off must remove every line naming the class, not only the command
        // line.
        assertFalse("ZenviBex.Audio" in registry.readText())
    }

    @Test
    fun updateIsDownloadedAndHandedToTheInstaller() = runComposeUiTest {
        setContent { DesktopSettingsScreen(ThemeMode.SYSTEM, {}, {}) }
        onNodeWithText("检查更新").performScrollTo().performClick()
        // The local server reports version 9.9.9, so the screen offers an update.
        waitText("发现新版本 v9.9.9")
        onNodeWithText("立即下载安装").performClick()
        waitText("立即安装")
        // The installer lands in the redirected tmpdir, and its bytes must equal the server's copy
        // in its data folder.
        val msi = File(home, "tmp/ZenviBex-9.9.9.msi")
        assertContentEquals(File(data, "ZenviBex-9.9.9.msi").readBytes(), msi.readBytes())
        // 「立即安装」之后程序退出，所以这一步在子进程里走。
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child JVM runs this class's companion main with the same classpath and the msi path
        // as its only argument. inheritIO shows its output in the test log.
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), SettingsScreenTest::class.java.name, msi.path).inheritIO().start()
        // waitFor returns false if the child is still running after 60 s, which fails the test.
        assertTrue(child.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, child.exitValue())
        // The msiexec stub logs the size and SHA-256 of the package it received. Matching both
        // shows it got exactly the downloaded file.
        val sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(msi.readBytes()))
        assertTrue("msiexec package ${msi.path} size=${msi.length()} sha256=$sha" in File(stubs, "calls.log").readText())
    }

    @Test
    fun bugReportWithScreenshotGetsAReceipt() = runComposeUiTest {
        // A 4×4 RGB PNG is enough for an attachment. Its bytes are later compared with what the
        // server stored.
        val png = File(home, "shot.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        setContent { DesktopSettingsScreen(ThemeMode.SYSTEM, {}, {}) }
        onNodeWithText("问题反馈").performScrollTo().performClick()
        onNode(hasSetTextAction() and hasText("问题描述")).performTextInput("歌词不同步")
        onNodeWithText("附带截图（可选）").performClick()
        // 在打开的文件选择框里选中截图。
        fun chooser(c: Component): JFileChooser? =
            c as? JFileChooser ?: (c as? Container)?.components?.firstNotNullOfOrNull(::chooser)
        // chooser searches the component tree depth first and returns the first JFileChooser it
        // finds. The wait polls until a showing window contains one.
        waitUntil(timeoutMillis = 20_000) { Window.getWindows().any { it.isShowing && chooser(it) != null } }
        // Swing components are meant to be touched on the event dispatch thread. invokeAndWait
        // runs the selection and approval there and blocks until they finish.
        SwingUtilities.invokeAndWait {
            val picker = Window.getWindows().firstNotNullOf { w -> chooser(w).takeIf { w.isShowing } }
            picker.selectedFile = png
            picker.approveSelection()
        }
        waitText("已选：shot.png · 点击更换")
        onNodeWithText("提交").performClick()
        waitText("回执编号：", substring = true)
        // Exactly one png must sit in the server's reports folder. Its name without the extension
        // is the receipt number the screen shows.
        val stored = File(data, "reports").listFiles()!!.single { it.extension == "png" }
        onNodeWithText("回执编号：" + stored.nameWithoutExtension).assertExists()
        assertContentEquals(png.readBytes(), stored.readBytes())
    }
}
