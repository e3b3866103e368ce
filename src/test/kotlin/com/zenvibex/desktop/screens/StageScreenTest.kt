/*
 * Runs the whole stage screen on real audio files that ffmpeg generates into a temp home, with
 * audio output set to stub and a trial license. Each test fills the playlist, makes its first
 * entry current, and composes DesktopStageScreen. The screen gets a PreprocessManager and a
 * LibraryScanner bound to the composition's coroutine scope. Lyrics, separated stems, scores and
 * the library index are written under home/.zenvibex beforehand, so the screen finds them as
 * existing caches. All tests share one home, so each uses its own song names to keep its files
 * apart.
 */
package com.zenvibex.desktop.screens

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.zenvibex.audio.tag.Id3TagReader
import com.zenvibex.desktop.LibraryScanner
import com.zenvibex.desktop.PreprocessManager
import com.zenvibex.kit.license.DesktopLicenseManager
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.runners.MethodSorters

/**
 * 演唱台整屏：临时 user.home、试用许可、按实时节奏的声音替身。
 * 按名字顺序跑：用完当天试用额度的 trialQuota… 排在最后，前面的演唱才不被拦下。
 */
@OptIn(ExperimentalTestApi::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StageScreenTest {
    companion object {
        private val home = createTempDirectory("stage-home").toFile()

        @BeforeClass
        @JvmStatic
        fun setUp() {
            System.setProperty("user.home", home.path)
            // Selected before any screen or player is created.
            System.setProperty("zenvibex.audio.out", "stub")
            DesktopLicenseManager.startTrial()
        }
    }

    /**
     * Instance fields: JUnit makes a new instance per test, so each test gets a fresh playlist
     * while the folders in the shared home persist.
     */
    private val music = File(home, "music").apply { mkdirs() }
    private val lyricsDir = File(home, ".zenvibex/lyrics").apply { mkdirs() }
    private val playlist = PlaylistWindowState()

    /**
     * ffmpeg writes a stereo 440 Hz sine of the given length. For .kbx files the WAV format is
     * named explicitly, because that extension alone does not tell ffmpeg which format to write.
     */
    private fun tone(file: File, seconds: Double): File {
        val proc = ProcessBuilder(
            "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds",
            "-ac", "2", *(if (file.extension == "kbx") arrayOf("-f", "wav") else emptyArray()), file.path,
        ).redirectErrorStream(true).start()
        // Fails the test if ffmpeg exits with a non-zero code.
        assertEquals(0, proc.waitFor())
        return file
    }

    private fun song(name: String, seconds: Double = 1.0) = tone(File(music, name), seconds)

    /**
     * Writes the vocals and accompaniment files that the screen looks for under
     * .zenvibex/separated, named after the song's stem. Both are returned so tests can check later
     * that they were deleted.
     */
    private fun stems(stem: String, seconds: Double) = File(home, ".zenvibex/separated").let { dir ->
        dir.mkdirs()
        listOf(tone(File(dir, "${stem}_vocals.kbx"), seconds), tone(File(dir, "${stem}_accompaniment.kbx"), seconds))
    }

    // 歌词与音高线异步载入会让版面下移，按坐标的点击可能落空：直接触发按钮的点击动作。
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Songs are appended to the playlist, and index 0 is made current before the content is set,
     * so the screen opens on the first song.
     */
    private fun ComposeUiTest.stage(vararg songs: File) {
        playlist.playlist.addAll(songs)
        playlist.currentIndex = 0
        setContent {
            val scope = rememberCoroutineScope()
            // remember keeps one manager and one scanner across recompositions instead of creating
            // new ones on each pass.
            val backfill = remember { PreprocessManager(scope) }
            DesktopStageScreen(playlist, backfill, remember { LibraryScanner(scope, playlist, backfill) }, true)
        }
    }

    /**
     * Needs only one or more matches, not exactly one, so text that appears in several nodes still
     * ends the wait.
     */
    private fun ComposeUiTest.waitText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        waitUntil(timeoutMillis = timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun songChangeLoadsSiblingLrcThenCachedQrcAndWritesNoTitleTemplate() = runComposeUiTest {
        val first = song("甲.wav")
        // 甲 has both a .lrc file beside the music and a cached .qrc. The wait expects the .lrc
        // text, so the sibling file must take precedence.
        File(music, "甲.lrc").writeText("[00:00.00]来自同名歌词")
        File(lyricsDir, "甲.qrc").writeText("[0,900]不(0,450)该(450,450)")
        val second = song("乙.wav")
        File(lyricsDir, "乙.qrc").writeText("[0,900]缓(0,450)存(450,450)")
        stage(first, second, song("丙.wav"))
        waitText("来自同名歌词")
        // onItemPlay is the play callback the screen installs on the playlist. Song 1 has only a
        // cached .qrc, so its words must appear.
        runOnIdle { playlist.onItemPlay!!(1) }
        waitText("缓存")
        runOnIdle { playlist.onItemPlay!!(2) }
        // 丙 has no lyrics anywhere. The screen must say so without creating a .lrc file next to
        // it.
        waitText("暂无歌词", substring = true)
        assertFalse(File(music, "丙.lrc").exists())
    }

    @Test
    fun trialQuotaCountsPlayAndAutoNextThenTheNextSongOpensTheUpgradeDialog() = runComposeUiTest {
        // Stages one song more than the remaining quota, so the last song is the first one past
        // the limit. With 3 left, indices 0..3 give four songs, and playback must stop at index 3.
        val free = DesktopLicenseManager.remainingDailySongs
        stage(*(0..free).map { song("曲$it.wav", 0.3) }.toTypedArray())
        // The 0.3 s songs let auto-next run through every allowed song within the 40 s wait.
        click("播放")
        waitText("免费额度已用完", timeout = 40_000)
        // The played count must equal the daily free limit, and the current index must rest on the
        // refused song.
        assertEquals(DesktopLicenseManager.DAILY_FREE_SONGS, DesktopLicenseManager.dailySongsPlayed)
        assertEquals(free, playlist.currentIndex)
    }

    @Test
    fun startSingingWithCachedStemsSwitchesToTheDualTrack() = runComposeUiTest {
        // The stems last 3 s while the song lasts 1 s. Seeing 0:01 first and then 0:03 after
        // starting shows that playback switched to the stems.
        stems("合", 3.0)
        stage(song("合.wav"))
        waitText("0:01")
        click("▶ 开始演唱")
        waitText("0:03")
        // The hint about switching to dual track must disappear once dual track is active.
        waitUntil { onAllNodesWithText("切到双轨后可调", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun stemExportIsRefusedOnTrial() = runComposeUiTest {
        stems("导", 1.0)
        stage(song("导.wav"))
        // Stems exist, so the export action can be reached, but the trial license must refuse it.
        click("导出伴唱")
        waitText("试用版不支持导出功能", substring = true)
    }

    @Test
    fun tagDialogWritesTheTagsAndRetitlesFromWhatIsReadBack() = runComposeUiTest {
        // An mp3 file, so that ID3 tags can be written. The stage title starts out from the file
        // name.
        val mp3 = song("标.mp3")
        stage(mp3)
        waitText("演唱台 · 标")
        click("编辑标签")
        // The first text field is the title field. After saving, the stage must be retitled and
        // the file must hold the new title.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("新歌名")
        click("保存")
        waitText("演唱台 · 新歌名")
        assertEquals("新歌名", Id3TagReader.read(mp3).title)
    }

    @Test
    fun deleteRemovesTheFileStemsScoresLyricCacheAndLibraryEntry() = runComposeUiTest {
        val doomed = song("删.wav")
        val stemFiles = stems("删", 1.0)
        val qrc = File(lyricsDir, "删.qrc").apply { writeText("[0,500]删(0,500)") }
        // Creates a score file and a library row whose last field is the song's path, so the test
        // can check that deletion clears both.
        val scores = File(home, ".zenvibex/practice/scores/删.json").apply { parentFile.mkdirs(); writeText("[]") }
        val library = File(home, ".zenvibex/library.tsv").apply { writeText("7\t0\t\t\t${doomed.path}") }
        stage(doomed)
        click("删除歌曲")
        click("删除文件")
        // Deletion completes asynchronously. The wait ends only when the file is gone and the
        // playlist is empty.
        waitUntil(timeoutMillis = 10_000) { !doomed.exists() && playlist.playlist.isEmpty() }
        assertFalse(stemFiles.any { it.exists() } || qrc.exists() || scores.exists())
        assertFalse(library.readText().contains(doomed.path))
    }
}
