/*
 * Shows a full-width dialog where the user picks a date and, if the pattern calls for it, a time,
 * then reports the choice through onSuccess. The dialog opens on the step given by pickingWhat,
 * and only one picker is on screen at a time. The submit button either moves from the date step to
 * the time step or finishes. Finishing from the time step adds the chosen hour and minute, as
 * milliseconds, to the date picker's selected millis. The readonly and fill modes only change how
 * the date picker is shown and which dates can be chosen.
 */
package telriren.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.Mode
import telriren.utils.Picking
import telriren.utils.requiresTime
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeDialog(
    pickingWhat: Picking,
    onSuccess: (msSinceEpochLocalTimezone: Long?, hour: Int, minute: Int) -> Unit,
    onDismissRequest: () -> Unit,
    pattern: String,
    initialValue: Long?,
    mode: Mode,
    tagId: String,
    modifier: Modifier = Modifier
        .padding(8.dp)
        .fillMaxWidth(),
    is24Hour: Boolean = false
) {
    // initialValue is read as seconds since the epoch, and null means the current instant. Because
    // remember has no key, a later change to initialValue does not reset this value.
    val now = remember { if (initialValue == null) Clock.System.now() else Instant.fromEpochSeconds(initialValue) }
    // Converted in the system default time zone, this is used only to set the time picker's
    // starting hour and minute.
    val localDate = remember(now) { now.toLocalDateTime(TimeZone.currentSystemDefault()) }
    // Keyed on pickingWhat, so a new pickingWhat from the caller resets the step. Otherwise the
    // value changes only when submit moves from Date to Time.
    var picking  by remember (pickingWhat){ mutableStateOf(pickingWhat) }
    // Dates and years can only be selected while the form is fillable.
    val selectableDates = object : SelectableDates {
        override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                return mode == Mode.fill
        }
        override fun isSelectableYear(year: Int): Boolean {
            return mode == Mode.fill
        }
    }
    // Readonly mode shows the text input layout, and every other mode shows the calendar.
    val date = rememberDatePickerState(
        initialSelectedDateMillis = now.toEpochMilliseconds(),
        initialDisplayMode = if (mode == Mode.readonly) DisplayMode.Input else DisplayMode.Picker,
        selectableDates = selectableDates
    )
    // Keyed on the selected date, so choosing another date rebuilds the time state and puts hour
    // and minute back to the starting local time.
    val time = remember(date.selectedDateMillis) { TimePickerState(localDate.hour, localDate.minute, is24Hour) }

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = modifier) {
            Column(modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                when(picking) {
                    Picking.Date ->  { DatePicker(state = date, modifier = Modifier.testTag("$tagId-input-date").padding(14.dp), title = null, headline = null)
                    }
                    Picking.Time ->  { TimePicker(state = time, modifier = Modifier.testTag("$tagId-input-time")) }
                }

// Buttons row for cancel and submit operation.

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel calls the same callback as dismissing the dialog from outside.
                    OutlinedButton(onClick = onDismissRequest, modifier = Modifier.testTag("$tagId-input-cancel"), shape = RoundedCornerShape(8.dp)) {
                        cancelLabel()
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(onClick = {
                        when(picking){
                            Picking.Date -> {
                                // Without a time in the pattern, submitting the date finishes at
                                // once with hour and minute zero. With no date selected, 0 is
                                // reported.
                                if (pattern.requiresTime()) {
                                    picking = Picking.Time
                                } else {
                                    onSuccess(date.selectedDateMillis ?: 0, 0, 0)
                                }
                            }
                            Picking.Time -> {
                                // Hour and minute become milliseconds added to the date. For
                                // example, 14:30 gives (30 + 14 * 60) * 60 * 1000 = 52,200,000. An
                                // unselected date counts as 0.
                                val selectedMillis = (date.selectedDateMillis ?: 0) + (time.minute + time.hour * 60) * 60 * 1000L
                                onSuccess(selectedMillis, time.hour, time.minute)
                            }
                        }
                    }, modifier = Modifier.testTag("$tagId-input-submit"), shape = RoundedCornerShape(8.dp)
                    ) {
                        submitLabel()
                    }
                }

            }

        }
    }
}
