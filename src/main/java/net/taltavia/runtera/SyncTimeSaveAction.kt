package net.taltavia.runtera

import android.content.Context
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.MutableState

/**
 * Saves the picked time and, with auto-sync on, schedules the worker at it.
 */
class SyncTimeSaveAction(
    private val timePickerState: TimePickerState,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val syncHour: MutableState<Int>,
    private val syncMinute: MutableState<Int>,
    private val autoSync: MutableState<Boolean>,
    private val showTimePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        syncHour.value = timePickerState.hour
        syncMinute.value = timePickerState.minute
        prefsManager.syncHour = syncHour.value
        prefsManager.syncMinute = syncMinute.value
        showTimePicker.value = false
        if (autoSync.value) SyncWorker.schedule(context, syncHour.value, syncMinute.value)
    }
}
