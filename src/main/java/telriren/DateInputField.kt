/*
 * Shows a date/time value from a DateCellEditor as read-only text and lets the user pick a new one
 * through DateTimeDialog. A press on the field (outside readonly mode) or on the calendar icon
 * opens the dialog with picking reset to the starting picker and sends Signal.Focus. Confirming
 * sends Change and Blur with the millisecond value, passes seconds to onChange, and stores date,
 * hour and minute so the text is formatted again from them.
 */
package telriren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.common.DateTimeDialog
import telriren.table.DateCellEditor
import telriren.utils.Picking
import telriren.utils.format
import telriren.utils.replaceHolders
import telriren.utils.requiresDate

import kotlinx.coroutines.launch

@Suppress("UNUSED")
@Composable fun DateInputField(
    cell: DateCellEditor,
    format: String? = null,
    modifier: Modifier = Modifier,
    mode: Mode = Mode.readonly,
    onChange: (Long?) -> Unit,
    onSignal: (Signal<Long>) -> Unit,
) {
    val value = cell.date.watchAsState()
    val show = remember { mutableStateOf(false) }
    // Remembered once, so a later change to format is not picked up; a null format falls back to
    // this default pattern.
    val pattern = remember { format?.replaceHolders() ?: "{YYYY}-{MM}-{DD} {hh}:{mm}" }
    // The dialog starts on the date picker when the pattern needs a date, otherwise on the time
    // picker.
    val start = remember { if (pattern.requiresDate()) Picking.Date else Picking.Time }
    var picking by remember { mutableStateOf(start) }
    // Seeded once from cell.date, in seconds, as the millis that the dialog reports; later changes
    // to cell.date do not update the shown text, only the icon and the dialog's initial value
    // through value.
    val date = remember { mutableStateOf(cell.date.value?.times(1000)) }
    // Hour and minute stay 0 until the dialog confirms a choice.
    val hour = remember { mutableStateOf(0) }
    val minute = remember { mutableStateOf(0) }
    val interaction = remember { MutableInteractionSource() }
    // Keyed on mode, so switching into or out of readonly restarts the effect; in readonly mode no
    // collector runs and presses on the field open nothing.
    LaunchedEffect(interaction, mode) { if (mode == Mode.readonly) return@LaunchedEffect
        launch {
            // Tapping the read-only field opens the picker dialog
            interaction.interactions.collect {
                if (it is PressInteraction.Release) {
                    picking = start
                    show.value = true
                    onSignal(Signal.Focus)
                }
            }
        }
    }
    Box(modifier.padding(start = 0.dp, end = 1.dp)) {
        TextField(
            pattern.format(date = date.value, hour = hour.value, min = minute.value),
            modifier = Modifier.testTag("${cell.id}-body-output").fillMaxWidth(),
            colors = TextFieldDefaults.colors(
                unfocusedIndicatorColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent
            ),
            readOnly = true,
            interactionSource = interaction,
            onValueChange = { }
        )
        // The icon appears only while the watched value is null or not positive, so a set date
        // hides it.
        if (value == null || value <= 0) Icon(
            imageVector = Icons.Outlined.CalendarMonth,
            contentDescription = "calendar",
            modifier = Modifier.align(Alignment.CenterEnd).padding(start = 0.dp, end = 8.dp).clickable {
                picking = start
                show.value = true
                onSignal(Signal.Focus)
            }
        )
    }
    // is24Hour is true when the pattern has no "a" in either case.
    if (show.value) DateTimeDialog(picking, { dt, hr, min ->
        onSignal(Signal.Change(dt))
        onSignal(Signal.Blur(dt))
        // The dialog reports milliseconds; dividing gives seconds, e.g. 1_700_000_000_000 becomes
        // 1_700_000_000, the unit that cell.date holds.
        onChange(dt?.div(1000))
        show.value = false
        date.value = dt
        hour.value = hr
        minute.value = min
    }, {
        // Dismissing only hides the dialog; the shown value stays and no signal is sent.
        show.value = false
    }, pattern, value, mode = mode, tagId = cell.id, is24Hour = !pattern.contains("a", true))
}
