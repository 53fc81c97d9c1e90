/*
 * Reads a daily health summary from Health Connect and sends it to a server. It checks whether the
 * provider is installed and up to date, and works out which read permissions are still missing.
 * From today's records it builds a HealthSnapshot with weight, last night's sleep window and a
 * morning heart rate. syncNow builds that snapshot, passes it to postHealthData and turns the
 * outcome into a Japanese message. The client is created lazily, so the provider is not touched
 * until a permission or read call runs.
 */
package net.taltavia.runtera

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The date is yyyy-MM-dd and the sleep times are HH:mm, both in the device's zone; a field is null
 * when no matching record was found.
 */
data class HealthSnapshot(
    val date: String,
    val weightKg: Double?,
    val sleepStart: String?,
    val sleepEnd: String?,
    val morningRhr: Int?
)

class HealthConnectManager(private val context: Context) {
    val requestPermissionsContract: ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    private val client by lazy { HealthConnectClient.getOrCreate(context) }

    fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(context)

    fun isAvailable(): Boolean = sdkStatus() == HealthConnectClient.SDK_AVAILABLE

    fun needsProviderUpdate(): Boolean = sdkStatus() == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED

    /**
     * Any exception, including one thrown while creating the client, reports every permission as
     * missing, so hasAllPermissions returns false instead of throwing.
     */
    suspend fun missingPermissions(): Set<String> {
        return try {
            val granted = client.permissionController.getGrantedPermissions()
            PERMISSIONS - granted
        } catch (e: Exception) {
            PERMISSIONS
        }
    }

    suspend fun hasAllPermissions(): Boolean = missingPermissions().isEmpty()

    /**
     * Matches on substrings of the permission string; a string matching none of them is returned
     * unchanged.
     */
    fun permissionLabel(permission: String): String {
        return when {
            permission.contains("WEIGHT") -> "体重"
            permission.contains("SLEEP") -> "睡眠"
            permission.contains("HEART_RATE") -> "心拍数"
            permission.contains("BACKGROUND") -> "バックグラウンドでの読み取り"
            else -> permission
        }
    }

    suspend fun fetchLatestSnapshot(): HealthSnapshot {
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        val today = LocalDate.now(zone)
        val todayStart = today.atStartOfDay(zone).toInstant()

        // Only weights recorded since local midnight count, and the newest one wins; if there are
        // none, the weight is null.
        val latestWeight = client.readRecords(
            ReadRecordsRequest(WeightRecord::class, TimeRangeFilter.between(todayStart, now))
        ).records.sortedByDescending { it.time }.firstOrNull()
        val weight = latestWeight?.weight?.inKilograms

        // Sleep sessions that ended today, searching back from noon of the previous day
        val sleepSearchStart = todayStart.minusSeconds(12 * 60 * 60)
        // A session from 23:30 to 06:45 today passes the end-date filter, but one ending at 22:00
        // yesterday does not; if several remain, the one that ended last is used.
        val sleeps = client.readRecords(
            ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(sleepSearchStart, now))
        ).records.filter { it.endTime.atZone(zone).toLocalDate() == today }
            .sortedByDescending { it.endTime }
        
        val sleep = sleeps.firstOrNull()
        val sleepStart = sleep?.startTime?.atZone(zone)?.format(DateTimeFormatter.ofPattern("HH:mm"))
        val sleepEnd = sleep?.endTime?.atZone(zone)?.format(DateTimeFormatter.ofPattern("HH:mm"))

        // Earliest heart-rate sample in the two hours after waking
        val hrSearchStart = sleep?.endTime ?: todayStart
        val hrSearchEnd = sleep?.endTime?.plusSeconds(2 * 60 * 60) ?: now

        // Samples from all records are pooled before the earliest one is picked, and its beats per
        // minute is narrowed to Int.
        var heartRate = client.readRecords(
            ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(hrSearchStart, hrSearchEnd))
        ).records.flatMap { it.samples }.minByOrNull { it.time }?.beatsPerMinute?.toInt()

        // Otherwise fall back to the most recent sample of today
        if (heartRate == null) {
            heartRate = client.readRecords(
                ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.between(todayStart, now))
            ).records.flatMap { it.samples }.maxByOrNull { it.time }?.beatsPerMinute?.toInt()
        }

        return HealthSnapshot(
            date = today.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
            weightKg = weight,
            sleepStart = sleepStart,
            sleepEnd = sleepEnd,
            morningRhr = heartRate
        )
    }

    /**
     * Reads today's snapshot and posts it with the saved token; returns the text for the result dialog.
     */
    suspend fun syncNow(apiUrl: String): String = withContext(Dispatchers.IO) {
        try {
            // Any exception from reading or posting falls to the catch below and is shown as a
            // failure message.
            val result = postHealthData(NetworkManager(), apiUrl, PreferencesManager(context), fetchLatestSnapshot())
            if (result.success) "送信しました：${result.message}" else "送信に失敗しました：${result.message}"
        } catch (e: Exception) {
            "送信に失敗しました：${e.message}"
        }
    }

    companion object {
        const val HEALTH_CONNECT_PACKAGE = "com.google.android.apps.healthdata"

        /**
         * missingPermissions subtracts the granted set from this one; the background-read
         * permission is given as a raw string.
         */
        val PERMISSIONS = setOf(
            HealthPermission.getReadPermission(WeightRecord::class),
            HealthPermission.getReadPermission(SleepSessionRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
        )
    }
}
