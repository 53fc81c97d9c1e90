/*
 * Renders the body of the auto-sync time dialog as a composable function object, so an instance
 * can be passed wherever a `@Composable () -> Unit` is expected. The time picker and both buttons
 * work on state holders owned by the caller: the picker edits timePickerState, and the buttons
 * pass those holders and the preferences manager on to separate action objects. The section itself
 * keeps no state.
 */
package net.taltavia.runtera

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of the auto-sync time picker dialog: title, picker and cancel/save buttons
class SyncTimeSection(
    private val timePickerState: TimePickerState,
    private val showTimePicker: MutableState<Boolean>,
    private val prefsManager: PreferencesManager,
    private val context: Context,
    private val syncHour: MutableState<Int>,
    private val syncMinute: MutableState<Int>,
    private val autoSync: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "自動実行時刻を選択",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The picker state comes from the caller, so the chosen hour and minute survive
            // recomposition. The same object is handed to the save action below.
            TimePicker(state = timePickerState)
            Spacer(modifier = Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The cancel handler is remembered without keys. It is created once per
                // composition and keeps the first showTimePicker holder even if a different one is
                // passed later.
                TextButton(
                    onClick = remember { TimePickerDismissAction(showTimePicker) },
                    content = { Text("キャンセル") }
                    )
                Spacer(modifier = Modifier.width(8.dp))
                // Unlike the cancel handler, this action is rebuilt on every recomposition, so it
                // captures the current constructor arguments. It gets the picker state, the
                // preferences manager, the context and all four mutable holders.
                Button(
                    onClick = SyncTimeSaveAction(
                        timePickerState, prefsManager, context,
                        syncHour, syncMinute, autoSync, showTimePicker
                    ),
                    content = { Text("保存") }
                )
            }
        }
    }
}
