/*
 * Builds the app's only screen. MainActivity creates the Health Connect and preferences helpers
 * and passes them to AppScreen, which keeps every setting and UI flag in remembered Compose state,
 * seeded from the stored preferences. A launched effect runs once on first composition and works
 * through its steps in order: notification permission, Health Connect probes, the update check,
 * token validation, then device registration. Button handlers write changes to both local state
 * and the preferences helper, and run slow calls in coroutines from the composition scope. Most
 * outcomes end up in one message string that a shared result dialog shows.
 */
package net.taltavia.runtera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the Compose UI; both helpers are built inside onCreate, so a recreated activity gets new
 * instances passed to AppScreen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hcManager = HealthConnectManager(this)
        val prefsManager = PreferencesManager(this)
        setContent { MaterialTheme { AppScreen(hcManager, prefsManager) } }
    }
}

/**
 * Lays out the settings, token, sync and registration controls, plus three dialogs driven by
 * boolean flags. All state below lives only as long as this composition.
 */
@Composable
fun AppScreen(hcManager: HealthConnectManager, prefsManager: PreferencesManager) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updateManager = remember { UpdateManager(context) }

    // These settings start from stored values, and remember keeps them only in memory. That is why
    // each handler that changes one also writes it back to prefsManager.
    var apiUrl by remember { mutableStateOf(prefsManager.apiUrl) }
    var apiKey by remember { mutableStateOf(prefsManager.apiKey) }
    var syncHour by remember { mutableStateOf(prefsManager.syncHour) }
    var syncMinute by remember { mutableStateOf(prefsManager.syncMinute) }
    var autoSync by remember { mutableStateOf(prefsManager.autoSyncEnabled) }

    // resultMessage and showDialog work as a pair: handlers set the text first and then raise the
    // flag, and the single AlertDialog near the end shows it.
    var resultMessage by remember { mutableStateOf("") }
    var showDialog by remember { mutableStateOf(false) }
    // Busy flags disable their buttons while a coroutine runs. Each flag is cleared only after the
    // awaited call returns.
    var isRegistering by remember { mutableStateOf(false) }
    var isSyncing by remember { mutableStateOf(false) }
    var isUrlRefreshing by remember { mutableStateOf(false) }
    // permissionGranted starts false and becomes true only from hasAllPermissions, called either
    // in the startup effect or after the permission screen returns.
    var permissionGranted by remember { mutableStateOf(false) }
    // healthConnectAvailable starts true, so the Health Connect buttons stay enabled until the
    // startup probe says otherwise.
    var healthConnectAvailable by remember { mutableStateOf(true) }
    var healthConnectNeedsUpdate by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }

    // latestVersion is filled by the update check's callback, which also opens the update dialog.
    var latestVersion by remember { mutableStateOf("") }
    var showUpdateDialog by remember { mutableStateOf(false) }
    var isUpdating by remember { mutableStateOf(false) }
    var updateProgressMessage by remember { mutableStateOf("") }

    // null = 未確認 / true = 登録済み / false = 登録失敗（再試行が必要）
    var deviceRegistered by remember { mutableStateOf<Boolean?>(null) }
    // 取得したアカウント情報（null = 未取得 or トークンなし）
    var accountInfo by remember { mutableStateOf<AccountInfo?>(null) }

    // フッター用の情報表示ダイアログ
    var showAppInfoDialog by remember { mutableStateOf(false) }

    // When the permission screen closes, the grant is read again through hasAllPermissions instead
    // of from the returned result. It runs in a coroutine because that check is a suspend call.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = hcManager.requestPermissionsContract
    ) { scope.launch { permissionGranted = hcManager.hasAllPermissions() } }

    // The notification request is fire-and-forget; nothing on this screen reads whether it was
    // granted.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    // Only a RESULT_OK result carrying a non-blank "extra_token" string is accepted. A cancelled
    // or empty result leaves the current token and account untouched.
    val tokenLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val token = result.data?.getStringExtra("extra_token")
            if (!token.isNullOrBlank()) {
                // The token is stored in state and preferences before either network call starts,
                // so it is kept even if the lookup or registration fails.
                apiKey = token
                prefsManager.apiKey = token
                resultMessage = "トークンを取得しました"
                showDialog = true
                // 取得したトークンでアカウント情報を取得し、端末を自動登録する
                scope.launch {
                    // Both calls run one after the other in a single coroutine, so registration
                    // begins only after the account lookup returns. The registration callback sets
                    // deviceRegistered.
                    accountInfo = fetchAccountInfo(token)
                    registerDevice(context, token) { deviceRegistered = it }
                }
            }
        }
    }

    // Keyed on Unit, this effect runs once when AppScreen enters composition and not on
    // recomposition. Its suspend steps run in sequence, so each step sees the results of the ones
    // before it.
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        healthConnectNeedsUpdate = hcManager.needsProviderUpdate()
        healthConnectAvailable = hcManager.isAvailable()
        // Permissions are queried only when the provider is available; otherwise permissionGranted
        // stays false.
        if (healthConnectAvailable) permissionGranted = hcManager.hasAllPermissions()
        // Writes the URL, which was itself read from prefs, back to prefs on the IO dispatcher.
        withContext(Dispatchers.IO) { prefsManager.apiUrl = apiUrl }
        // バックグラウンドでアップデートを確認
        withContext(Dispatchers.IO) {
            // The update check runs on IO. Network errors are dropped, so an offline start simply
            // shows no update dialog.
            updateManager.checkLatest(
                networkError = {},
                onUpdateAvailable = { latestVersion = it; showUpdateDialog = true },
            )
        }
        // 初回起動時にトークンが保存済みならアカウント情報取得 + 端末登録もチェック
        if (apiKey.isNotBlank()) {
            // The token check runs on IO and gives one of three results. Only Invalid changes the
            // login state.
            val tokenCheck = withContext(Dispatchers.IO) { AccountManager().checkToken(apiKey) }
            when (tokenCheck) {
                is TokenCheckResult.Valid -> accountInfo = tokenCheck.info
                // Clearing apiKey here also turns off the registration block below, because that
                // block checks apiKey again.
                TokenCheckResult.Invalid -> {
                    // トークン無効 → ログアウト状態にして取得を促す
                    apiKey = ""
                    prefsManager.apiKey = ""
                    accountInfo = null
                    resultMessage = "トークンが無効になっています。再度トークンを取得してください"
                    showDialog = true
                }
                // accountInfo stays null in this branch, so the account card keeps showing its
                // "checking" text while registration still goes ahead.
                TokenCheckResult.NetworkError -> { /* オフライン等。有効扱いのまま続ける */ }
            }
        }
        // トークンが無効と判定された場合は登録しない
        if (apiKey.isNotBlank()) {
            // Raising isRegistering disables the re-register button while the startup registration
            // runs.
            isRegistering = true
            withContext(Dispatchers.IO) {
                registerDevice(context, apiKey) { deviceRegistered = it }
            }
            isRegistering = false
        }
    }

    // Padding comes after verticalScroll in the chain, so the 16dp inset scrolls along with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Runtera Health Sync", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            Text(
                "v2.1.0",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.outline
            )
        }

        // needsProviderUpdate is checked first, so a provider that needs an update shows only the
        // update message, even if it also reports itself unavailable.
        if (healthConnectNeedsUpdate) {
            Text(
                text = "Health Connectアプリの更新が必要です。Play Storeから更新してください。",
                color = MaterialTheme.colorScheme.error
            )
            Button(onClick = { openPlayStore(context, HealthConnectManager.HEALTH_CONNECT_PACKAGE) }) {
                Text("Play Storeを開く")
            }
        } else if (!healthConnectAvailable) {
            Text(
                text = "この端末にはHealth Connectアプリがインストールされていません。",
                color = MaterialTheme.colorScheme.error
            )
            Button(onClick = { openPlayStore(context, HealthConnectManager.HEALTH_CONNECT_PACKAGE) }) {
                Text("Play Storeを開く")
            }
        }

        Text("送信先設定", style = MaterialTheme.typography.titleMedium)
        // The field is read-only with a no-op onValueChange; the URL changes only through the
        // refresh button below.
        OutlinedTextField(
            value = apiUrl,
            onValueChange = {},
            label = { Text("URL") },
            readOnly = true,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        TextButton(
            onClick = {
                isUrlRefreshing = true
                scope.launch {
                    // fetchFreshUrl runs on IO. A non-null result replaces the URL in state and
                    // prefs, while null keeps the previous URL. The message and the flag reset
                    // then run back on the composition's dispatcher.
                    withContext(Dispatchers.IO) { fetchFreshUrl() }?.let { apiUrl = it; prefsManager.apiUrl = it }
                    resultMessage = "URLを保存しました"
                    showDialog = true
                    isUrlRefreshing = false
                }
            },
            enabled = !isUrlRefreshing
        ) {
            Text(if (isUrlRefreshing) "更新中..." else "URLを更新")
        }

        // A blank token chooses between the single fetch button and the logged-in account card.
        if (apiKey.isBlank()) {
            // トークン未取得時: トークン取得画面を開く
            Button(
                onClick = { tokenLauncher.launch(Intent(context, TokenCaptureActivity::class.java)) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("トークンを取得")
            }
        } else {
            // ログイン済み状態のアカウント情報カード
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Copying the delegated state into a local val lets the null check smart-cast
                    // info for the lines below.
                    val info = accountInfo
                    if (info != null) {
                        Text(
                            "${info.fullName}さん、${currentGreeting()}",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${info.username} としてログイン中",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline
                        )
                    } else {
                        Text("アカウント情報を確認中...", style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(
                        onClick = { tokenLauncher.launch(Intent(context, TokenCaptureActivity::class.java)) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("トークンを再取得") }
                    Spacer(Modifier.height(8.dp))
                    // Logout clears the token, the account and the registration status.
                    // deviceRegistered goes back to null, so the remote-sync text reads "checking"
                    // again.
                    TextButton(
                        onClick = {
                            prefsManager.apiKey = ""
                            apiKey = ""
                            accountInfo = null
                            deviceRegistered = null
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("ログアウト") }
                }
            }
            // Shows the token only in masked form through maskToken.
            OutlinedTextField(
                value = maskToken(apiKey),
                onValueChange = {},
                label = { Text("ログイン済み") },
                readOnly = true,
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }

        Text("自動実行設定", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(onClick = { showTimePicker = true }, modifier = Modifier.fillMaxWidth()) {
            // %02d pads both parts: hour 7 and minute 5 display as "07:05".
            Text(String.format("自動実行時刻: %02d:%02d", syncHour, syncMinute))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Turning the switch on saves the flag and schedules at the current hour and minute;
            // turning it off saves the flag and cancels the work.
            Switch(
                checked = autoSync,
                onCheckedChange = { checked ->
                    autoSync = checked
                    prefsManager.autoSyncEnabled = checked
                    if (checked) SyncWorker.schedule(context, syncHour, syncMinute) else SyncWorker.cancel(context)
                }
            )
            Spacer(Modifier.width(8.dp))
            Text("毎朝自動送信を有効にする")
        }
        Text(
            text = "※端末の省電力機能により実行されないことがあります。下のボタンで対象から除外することをおすすめします",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline
        )
        // Asks the system for an exemption only when the app is not already exempt. A null
        // PowerManager falls into the "already exempt" message branch.
        OutlinedButton(
            onClick = {
                val pkgName = context.packageName
                val pm = context.getSystemService(PowerManager::class.java)
                if (pm != null && !pm.isIgnoringBatteryOptimizations(pkgName)) {
                    // The package: URI points the request at this app's own package name.
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$pkgName")
                    })
                } else {
                    resultMessage = "すでにバッテリー最適化の対象外になっています"
                    showDialog = true
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("バッテリー最適化を除外") }
        Divider(modifier = Modifier.padding(vertical = 4.dp))

        Text("リモート同期（Webページからの取得）", style = MaterialTheme.typography.titleMedium)
        Text(
            text = when (deviceRegistered) {
                true -> "登録済み：Webページの「取得」ボタンからこのスマホを動かせます"
                false -> "登録に失敗しました。サーバー側の設定をご確認のうえ、再登録してください"
                null -> "登録状況を確認中..."
            },
            style = MaterialTheme.typography.bodySmall
        )
        // A blank token ends the click early with a message, so registerDevice is never called
        // without a token.
        TextButton(
            onClick = {
                if (apiKey.isBlank()) {
                    resultMessage = "先にトークンを取得してください"
                    showDialog = true
                    return@TextButton
                }
                isRegistering = true
                scope.launch {
                    registerDevice(context, apiKey) { deviceRegistered = it }
                    isRegistering = false
                }
            },
            enabled = !isRegistering
        ) {
            Text(if (isRegistering) "登録中..." else "リモート同期の登録をやり直す")
        }
        Divider(modifier = Modifier.padding(vertical = 4.dp))
        // Enabled only when Health Connect is available; the label follows permissionGranted,
        // which the launcher callback refreshes.
        Button(
            onClick = { permissionLauncher.launch(HealthConnectManager.PERMISSIONS) },
            modifier = Modifier.fillMaxWidth(),
            enabled = healthConnectAvailable
        ) {
            Text(if (permissionGranted) "Health Connect 権限：許可済み ✓" else "Health Connect の権限を要求")
        }

        // Manual sync needs the permission first. The string returned by syncNow becomes the
        // result dialog's message.
        Button(
            onClick = {
                if (!permissionGranted) {
                    resultMessage = "先にHealth Connectの権限を許可してください"
                    showDialog = true
                    return@Button
                }
                isSyncing = true
                scope.launch {
                    resultMessage = hcManager.syncNow(apiUrl)
                    showDialog = true
                    isSyncing = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSyncing && healthConnectAvailable
        ) {
            Text(if (isSyncing) "送信中..." else "手動同期（今すぐ送信）")
        }

        TextButton(onClick = { showAppInfoDialog = true }, modifier = Modifier.fillMaxWidth()) {
            Text("このアプリについて")
        }

    }

    // The shared result dialog; both dismiss and OK only lower the flag and leave resultMessage as
    // it is.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("結果") },
            text = { Text(resultMessage) },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text("OK") } }
        )
    }

    if (showTimePicker) {
        // The picker state is created inside this branch and seeded from the saved time in 24-hour
        // mode. It leaves composition when the dialog closes, so each opening starts from the
        // current values.
        val timePickerState = rememberTimePickerState(
            initialHour = syncHour, initialMinute = syncMinute, is24Hour = true
        )
        Dialog(onDismissRequest = { showTimePicker = false }) {
            Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
                Column(modifier = Modifier.padding(16.dp)) {
                    TimePicker(state = timePickerState)
                    Row {
                        TextButton(onClick = { showTimePicker = false }) { Text("キャンセル") }
                        // OK saves the chosen time to state and prefs, and reschedules only if
                        // auto sync is on. Cancel discards the picker's value.
                        TextButton(onClick = {
                            syncHour = timePickerState.hour
                            syncMinute = timePickerState.minute
                            prefsManager.syncHour = syncHour
                            prefsManager.syncMinute = syncMinute
                            showTimePicker = false
                            if (autoSync) SyncWorker.schedule(context, syncHour, syncMinute)
                        }) { Text("OK") }
                    }
                }
            }
        }
    }

    // While an update runs, both the outside dismiss and the "later" button are disabled, so the
    // dialog stays open.
    if (showUpdateDialog) {
        AlertDialog(
            onDismissRequest = { if (!isUpdating) showUpdateDialog = false },
            title = { Text("アップデート") },
            text = {
                Column {
                    Text("新しいバージョン ($latestVersion) が利用可能です。\n（現在: v2.1.0）")
                    // The progress text stays visible after the update finishes, as long as a
                    // message was reported.
                    if (isUpdating || updateProgressMessage.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(updateProgressMessage)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            isUpdating = true
                            updateProgressMessage = ""
                            // upgrade reports progress through the callback, and isUpdating is
                            // cleared only after it returns.
                            updateManager.upgrade { msg ->
                                updateProgressMessage = msg
                            }
                            isUpdating = false
                        }
                    },
                    enabled = !isUpdating
                ) { Text("アップデート") }
            },
            dismissButton = {
                TextButton(
                    onClick = { showUpdateDialog = false },
                    enabled = !isUpdating
                ) { Text("後で") }
            }
        )
    }

    if (showAppInfoDialog) {
        AlertDialog(
            onDismissRequest = { showAppInfoDialog = false },
            title = { Text("アプリ情報") },
            text = {
                Text("Runtera Health Sync v2.1.0")
            },
            confirmButton = {
                TextButton(onClick = { showAppInfoDialog = false }) { Text("OK") }
            }
        )
    }
}

/**
 * Picks the greeting from the hour of the device clock: 5–10 morning, 11–17 daytime, and every
 * other hour, 0–4 included, evening. For example, hour 4 gives こんばんは.
 */
private fun currentGreeting(): String = when (LocalTime.now().hour) {
    in 5..10 -> "おはようございます"
    in 11..17 -> "こんにちは"
    else -> "こんばんは"
}

/**
 * A blank token shows a placeholder, and a token of 12 characters or fewer is shown whole. A
 * 20-character token shows its first 8 characters, then …, then its last 4.
 */
private fun maskToken(token: String): String {
    if (token.isBlank()) return "(未取得)"
    if (token.length <= 12) return token
    // 先頭8文字 + … + 末尾4文字だけ表示する
    return "${token.take(8)}…${token.takeLast(4)}"
}

/**
 * Tries the market: URI first; any exception, such as no app handling that scheme, falls back to
 * the https store page. FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
 * activity.
 */
private fun openPlayStore(context: Context, packageName: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (_: Exception) {
        // The fallback start is not inside a try, so a failure here propagates to the click
        // handler.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
