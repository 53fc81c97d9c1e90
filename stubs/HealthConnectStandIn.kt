// Stand-in for the device's Health Connect service (Android 14+ platform service "healthconnect"), as two
// Robolectric shadows named in src/test/resources/robolectric.properties. The service is present while
// `installed` is true; records inserted through it are kept in memory for the running application and read
// back filtered by type and time range. Granted permissions come from the package's permission flags.
package stubs

import android.app.SystemServiceRegistry
import android.content.Context
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(HealthServicesInitializer::class)
class ShadowHealthServicesInitializer {
    companion object {
        @JvmStatic
        var installed = true

        @JvmStatic
        @Implementation
        fun registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService(
                "healthconnect", HealthConnectManager::class.java,
                SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { context ->
                    if (!installed) return@ContextAwareServiceProducerWithoutBinder absent()
                    ReflectionHelpers.callConstructor(
                        HealthConnectManager::class.java,
                        ClassParameter.from(Context::class.java, context),
                        ClassParameter.from(IHealthConnectService::class.java, null)
                    )
                }
            )
        }

        /** No service: null where the platform's signature says non-null. */
        @Suppress("UNCHECKED_CAST")
        private fun <T> absent(): T = null as T
    }
}

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
    @Implementation
    fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
        // Records are kept as passed, with no IDs assigned and no permission check, whereas the
        // platform service gives each inserted record an ID.
        store() += records
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    @Implementation
    fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>, executor: Executor, callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>
    ) {
        // Only filter requests with an instant time range work here; the platform also reads by
        // record ID and by local time range.
        request as ReadRecordsRequestUsingFilters<T>
        val range = request.timeRangeFilter as TimeInstantRangeFilter
        val found = store().filter { record ->
            request.recordType.isInstance(record) && when (record) {
                is InstantRecord -> !record.time.isBefore(range.startTime) && record.time.isBefore(range.endTime)
                is IntervalRecord -> record.startTime.isBefore(range.endTime) && record.endTime.isAfter(range.startTime)
                else -> false
            }
        }.map { request.recordType.cast(it)!! }
        // Every match comes back in one response with page token -1, and page size, ordering and
        // data-origin filters are ignored.
        executor.execute { callback.onResult(ReadRecordsResponse(found, -1)) }
    }

    private companion object {
        val stores = WeakHashMap<Context, MutableList<Record>>()
        fun store() = synchronized(stores) { stores.getOrPut(RuntimeEnvironment.getApplication()) { mutableListOf() } }
    }
}
