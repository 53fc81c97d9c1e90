package net.taltavia.runtera

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AppScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer(File("stubs/accounts.tsv"), File("target/apks").apply { mkdirs() })
        System.setProperty("runtera.server", server.url)
    }

    @After
    fun stopServer() = server.stop()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsTheSettingsScreen() {
        launch()
        waitFor("トークンを取得")
        compose.onNodeWithText("Runtera Health Sync").assertIsDisplayed()
        compose.onNodeWithText("v2.1.0").assertIsDisplayed()
        compose.onNodeWithText("${server.url}/api/health").assertIsDisplayed()
        compose.onNodeWithText("自動実行時刻: 07:00").assertIsDisplayed()
        compose.onNodeWithText("手動同期（今すぐ送信）").assertIsDisplayed()
    }
}
