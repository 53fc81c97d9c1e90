package net.taltavia.runtera

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowHealthServicesInitializer
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class AppScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = PreferencesManager(app)
    private val apks = createTempDirectory().toFile()
    private val server = StubServer(File("stubs/accounts.tsv"), apks)

    @Before
    fun pointAtServer() {
        System.setProperty("runtera.server", server.url)
    }

    @After
    fun stopServer() = server.stop()

    private fun launch(): Activity {
        lateinit var activity: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
        // The notification permission request of the start, answered by the user
        shadowOf(app).nextStartedActivity
        answerPermissions(activity, granted = false)
        return activity
    }

    /** The user's answer in the permission screen; returns the permissions asked for. */
    private fun answerPermissions(activity: Activity, granted: Boolean): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent(request).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        return names.toList()
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Submits the token page's form as its web view would; returns the address the page ends on. */
    private fun tokenPageResult(user: String): String {
        val connection = URL("${server.url}/token").openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.outputStream.use { it.write("username=$user&password=$user-pass".toByteArray()) }
        return connection.getHeaderField("Location")
    }

    private fun saveToken(user: String) {
        prefs.apiKey = tokenPageResult(user).substringAfter("token=")
    }

    private fun grantHealthPermissions() {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.requestedPermissions = HealthConnectManager.PERMISSIONS.toTypedArray()
        info.requestedPermissionsFlags = IntArray(info.requestedPermissions!!.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
    }

    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /** Inserts today's weight, a sleep that ended today and heart rates around waking; returns what should be sent. */
    private fun insertTodaysData(): JSONObject {
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        val wake = midnight.plus(Duration.between(midnight, now).dividedBy(2))
        val step = minOf(Duration.between(wake, now).dividedBy(3), Duration.ofMinutes(30))
        val offset = zone.rules.getOffset(now)
        fun heartRate(from: Instant, vararg bpm: Long) = HeartRateRecord(
            from, offset, from.plus(step.multipliedBy(bpm.size.toLong())), offset,
            bpm.mapIndexed { i, it -> HeartRateRecord.Sample(from.plus(step.multipliedBy(i.toLong())), it) }, Metadata.manualEntry()
        )
        runBlocking {
            HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                WeightRecord(wake, offset, Mass.kilograms(70.5), Metadata.manualEntry()),
                SleepSessionRecord(wake.minus(Duration.ofHours(7)), offset, wake, offset, Metadata.manualEntry()),
                heartRate(wake.minus(step.multipliedBy(2)), 50),
                heartRate(wake.plus(step), 58, 65),
            ))
        }
        val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
        return JSONObject().put("date", LocalDate.now(zone).toString()).put("weight_kg", 70.5)
            .put("sleep_start", time.format(wake.minus(Duration.ofHours(7)))).put("sleep_end", time.format(wake)).put("morning_rhr", 58)
    }

    private fun assertSent(expected: JSONObject) {
        val (user, sent) = server.healthRecords.single()
        assertEquals("taro", user)
        expected.keys().forEach { assertEquals(it, expected.get(it), sent.get(it)) }
    }

    @Test
    fun startShowsTheSettingsScreen() {
        launch()
        listOf("Runtera Health Sync", "v2.1.0", "${server.url}/api/health", "トークンを取得", "自動実行時刻: 07:00",
            "毎朝自動送信を有効にする", "リモート同期の登録をやり直す", "手動同期（今すぐ送信）").forEach { waitFor(it) }
    }

    @Test
    fun notificationPermissionIsAskedAtStart() {
        val activity = launch()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun withoutHealthConnectPlayStoreOpens() {
        ShadowHealthServicesInitializer.installed = false
        try {
            launch()
            waitFor("この端末にはHealth Connectアプリがインストールされていません。")
            click("Play Storeを開く")
            assertEquals("market://details?id=com.google.android.apps.healthdata", shadowOf(app).nextStartedActivity.dataString)
        } finally {
            ShadowHealthServicesInitializer.installed = true
        }
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        File(apks, "runtera-2.10.0.apk").writeBytes(ByteArray(200_000))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        waitFor("新しいバージョン (2.10.0) が利用可能です")
        click("アップデート")
        waitFor("インストーラーを起動しています...")
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://net.taltavia.runtera.updates/updates/update.apk", install.dataString)
        assertEquals(200_000L, File(app.cacheDir, "update.apk").length())
    }

    @Test
    fun withoutInstallPermissionItsSettingsOpenAndLaterCloses() {
        File(apks, "runtera-2.2.0.apk").writeText("apk")
        launch()
        waitFor("新しいバージョン (2.2.0)")
        click("アップデート")
        compose.waitForIdle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        click("後で")
        compose.onNodeWithText("新しいバージョン", substring = true).assertDoesNotExist()
    }

    @Test
    fun sameVersionOpensNoUpdateDialog() {
        File(apks, "runtera-2.1.0.apk").writeText("apk")
        saveToken("taro")
        launch()
        waitFor("登録済み")
        compose.onNodeWithText("新しいバージョン", substring = true).assertDoesNotExist()
    }

    @Test
    fun savedValidTokenShowsTheAccount() {
        saveToken("taro")
        launch()
        waitFor("山田 太郎さん、")
        waitFor("taro としてログイン中")
    }

    @Test
    fun savedTokenTheServerRefusesLogsOut() {
        prefs.apiKey = "revoked"
        launch()
        waitFor("トークンが無効になっています。再度トークンを取得してください")
        assertEquals("", prefs.apiKey)
        waitFor("トークンを取得")
    }

    @Test
    fun serverDownKeepsTokenAndUrlWithoutUpdateDialog() {
        File(apks, "runtera-2.2.0.apk").writeText("apk")
        prefs.apiKey = "saved-token"
        val url = prefs.apiUrl
        server.stop()
        launch()
        waitFor("登録に失敗しました")
        assertEquals("saved-token", prefs.apiKey)
        compose.onNodeWithText("新しいバージョン", substring = true).assertDoesNotExist()
        click("URLを更新")
        waitFor("URLを保存しました")
        waitFor(url)
    }

    @Test
    fun tokenFromTheTokenPageIsSavedShownAndRegistered() {
        val main = launch()
        click("トークンを取得")
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val capture = Robolectric.buildActivity(TokenCaptureActivity::class.java, request).setup().get()
        val page = capture.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("${server.url}/token", shadowOf(page).lastLoadedUrl)
        val result = tokenPageResult("taro")
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, result)
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(capture).resultIntent)
        waitFor("登録済み：")
        assertEquals(result.substringAfter("token="), prefs.apiKey)
        waitFor("山田 太郎さん、")
        assertEquals("taro", server.devices.single().first)
    }

    @Test
    fun cancelledOrBlankTokenKeepsTheSavedOne() {
        saveToken("taro")
        val token = prefs.apiKey
        val main = launch()
        waitFor("山田 太郎さん、")
        click("トークンを再取得")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        click("トークンを再取得")
        val blank = Intent().putExtra("extra_token", " ")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, blank)
        compose.waitForIdle()
        assertEquals(token, prefs.apiKey)
        compose.onNodeWithText("トークンを取得しました").assertDoesNotExist()
    }

    @Test
    fun logoutClearsTheToken() {
        saveToken("taro")
        launch()
        waitFor("登録済み")
        click("ログアウト")
        assertEquals("", prefs.apiKey)
        waitFor("トークンを取得")
        waitFor("登録状況を確認中...")
    }

    @Test
    fun urlRefreshShowsAndSavesTheConfigUrl() {
        prefs.apiUrl = "http://old.example/api"
        launch()
        waitFor("http://old.example/api")
        click("URLを更新")
        waitFor("${server.url}/api/health")
        assertEquals("${server.url}/api/health", prefs.apiUrl)
    }

    @Test
    fun autoSyncSwitchSchedulesAndCancelsTheWorker() {
        launch()
        compose.onNode(isToggleable()).performClick()
        val scheduled = syncWork().single().id
        click("自動実行時刻: 07:00")
        click("OK")
        assertNotEquals(scheduled, syncWork().single().id)
        compose.onNode(isToggleable()).performClick()
        assertEquals(emptyList<WorkInfo>(), syncWork())
        assertFalse(prefs.autoSyncEnabled)
    }

    @Test
    fun syncTimeSectionSavesAndSchedulesOrCloses() {
        val show = mutableStateOf(true)
        val hour = mutableStateOf(7)
        val minute = mutableStateOf(0)
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            val section = SyncTimeSection(TimePickerState(21, 30, true), show, prefs, it, hour, minute, mutableStateOf(true))
            it.setContent { section() }
        }
        click("キャンセル")
        assertFalse(show.value)
        click("保存")
        assertEquals(listOf(21, 30, 21, 30), listOf(hour.value, minute.value, prefs.syncHour, prefs.syncMinute))
        val next = Instant.ofEpochMilli(syncWork().single().nextScheduleTimeMillis).atZone(ZoneId.systemDefault())
        assertEquals(LocalTime.of(21, 30), next.toLocalTime().withSecond(0).withNano(0))
    }

    @Test
    fun syncWorkerPostsTodaysData() {
        saveToken("taro")
        val sent = insertTodaysData()
        val result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertSent(sent)
    }

    @Test
    fun batteryButtonAsksForExemptionOrSaysExempt() {
        val main = launch()
        click("バッテリー最適化を除外")
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals("package:net.taltavia.runtera", request.dataString)
        shadowOf(main.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        click("バッテリー最適化を除外")
        waitFor("すでにバッテリー最適化の対象外になっています")
    }

    @Test
    fun reRegistrationFailureShowsAndNeedsAToken() {
        saveToken("taro")
        launch()
        waitFor("登録済み：Webページの「取得」ボタンからこのスマホを動かせます")
        server.stop()
        click("リモート同期の登録をやり直す")
        waitFor("登録に失敗しました。サーバー側の設定をご確認のうえ、再登録してください")
        click("ログアウト")
        click("リモート同期の登録をやり直す")
        waitFor("先にトークンを取得してください")
    }

    @Test
    fun syncDeviceRegistrationShowsItsResult() = runBlocking {
        val registered = mutableStateOf(false)
        val message = mutableStateOf("")
        for ((token, expected) in listOf(tokenPageResult("hanako").substringAfter("token=") to "リモート同期の登録が完了しました", "revoked" to "リモート同期の登録に失敗しました")) {
            syncDeviceRegistration(app, mutableStateOf(token), registered, mutableStateOf(true), message, mutableStateOf(false))
            assertEquals(expected, message.value)
        }
        assertEquals("hanako", server.devices.single().first)
    }

    @Test
    fun permissionButtonRequestsAndQueriesAgain() {
        val main = launch()
        click("手動同期（今すぐ送信）")
        waitFor("先にHealth Connectの権限を許可してください")
        click("OK")
        click("Health Connect の権限を要求")
        grantHealthPermissions()
        assertEquals(HealthConnectManager.PERMISSIONS, answerPermissions(main, granted = true).toSet())
        waitFor("Health Connect 権限：許可済み ✓")
    }

    @Test
    fun manualSyncPostsTodaysData() {
        saveToken("taro")
        grantHealthPermissions()
        val sent = insertTodaysData()
        launch()
        waitFor("Health Connect 権限：許可済み ✓")
        click("手動同期（今すぐ送信）")
        waitFor("送信しました：受信しました（${sent.getString("date")}）")
        assertSent(sent)
    }

    @Test
    fun appInfoDialogOpensAndCloses() {
        launch()
        click("このアプリについて")
        waitFor("Runtera Health Sync v2.1.0")
        click("OK")
        compose.onNodeWithText("Runtera Health Sync v2.1.0").assertDoesNotExist()
    }
}
