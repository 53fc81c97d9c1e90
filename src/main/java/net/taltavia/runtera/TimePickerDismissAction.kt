package net.taltavia.runtera

import androidx.compose.runtime.MutableState

class TimePickerDismissAction(private val showTimePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTimePicker.value = false
    }
}
