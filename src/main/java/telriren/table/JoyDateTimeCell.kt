/*
 * Shows an epoch-seconds timestamp as read-only text in a table cell and, unless readonly, opens a
 * dialog with a date picker, a time picker, or a date page followed by a time page to choose a new
 * one. A press on the text field or a tap on the calendar icon opens the dialog and sends
 * Signal.Focus. Cancel or dismissal restores the date selection and sends Blur with the old value,
 * while OK sends Change and Blur with the new seconds and then calls onChange. The date picker
 * works in millis shifted by the zone offset, the time state is rebuilt from value in the system
 * zone, and the two are combined only on OK.
 */
package telriren.table

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberDatePickerState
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.Signal
import telriren.utils.Picking
import telriren.utils.format
import telriren.utils.fromPickerMillis
import telriren.utils.requiresDate
import telriren.utils.requiresTime
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toLocalDateTime
import krono.Instant
import krono.internal.InstantImpl

/**
 * value is epoch seconds, or null for an empty cell. format uses the tokens YYYY, MM, DD, hh, mm
 * and a, and falls back to a year-to-minute pattern when null. onChange receives the new seconds,
 * or null when the cell is cleared. cellId prefixes every test tag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun JoyDateTimeCell(
    value: Long?,
    format: String? = null,
    modifier: Modifier = Modifier,
    readonly: Boolean = false,
    onChange: (Long?) -> Unit = {},
    onSignal: (Signal<Long>) -> Unit = {},
    borders: Boolean = false,
    cellId: String? = null
) {
    // Read again on every recomposition and used in place of a null value, so the pickers of an
    // empty cell start at the current moment.
    val now = Clock.System.now().epochSeconds
    // Keyed on value, so it is recreated when value changes. It is also a key of the time state
    // below, so assigning it a different instant rebuilds that state.
    var initValue by remember(value) { mutableStateOf<Instant>(InstantImpl((value ?: now) * 1000)) }
    // Set by a field press or the calendar icon, and cleared by Cancel, dismissal or a committing
    // OK.
    var dialog by remember { mutableStateOf(false) }
    // Offset of the system time zone at the given value, used to shift it for the date picker
    var offsetSecs by remember(value) {
        // A null value gives an offset of 0, and pickerMillis is then null as well. For value 0 in
        // a zone at UTC+2, totalSeconds is 7200.
        mutableStateOf(
            if (value != null) {
                TimeZone.currentSystemDefault()
                    .offsetAt(kotlinx.datetime.Instant.fromEpochSeconds(epochSeconds = value))
                    .totalSeconds
            } else 0
        )
    }
    // Wraps each token in braces for pattern.format. For "DD/MM/YYYY" this yields
    // "{DD}/{MM}/{YYYY}". It is remembered without a key, so it keeps the format given on first
    // composition.
    val pattern = remember {
        format?.replace("YYYY", "{YYYY}")
            ?.replace("MM", "{MM}")
            ?.replace("DD", "{DD}")
            ?.replace("hh", "{hh}")
            ?.replace("mm", "{mm}")
            ?.replace("a", "{ampm}") ?: "{YYYY}-{MM}-{DD} {hh}:{mm}"
    }
    // The dialog opens on the date page when the pattern needs a date, and otherwise goes straight
    // to the time page.
    val initialPicking = remember { if (pattern.requiresDate()) Picking.Date else Picking.Time }
    // Reset to initialPicking on every open, because a previous OK may have left it on Time.
    var picking by remember { mutableStateOf(initialPicking) }
    // Shifts value by the zone offset into milliseconds so the date picker, which works in UTC
    // millis, shows the local calendar day. For value 0 at UTC+2 this gives 7_200_000.
    val pickerMillis: Long? = value?.let { (it + offsetSecs) * 1000 }
    // No date or year can be selected while readonly
    val selectableDates = object : SelectableDates {
        override fun isSelectableDate(utcTimeMillis: Long): Boolean = !readonly
        override fun isSelectableYear(year: Int): Boolean = !readonly
    }
    // The initial selection is read only when the state is first remembered, so Cancel and
    // dismissal write pickerMillis back to show the stored date on the next open. Readonly cells
    // use input mode instead of the calendar grid.
    val date = rememberDatePickerState(
        initialSelectedDateMillis = pickerMillis,
        initialDisplayMode = if (readonly) DisplayMode.Input else DisplayMode.Picker,
        selectableDates = selectableDates
    )
    // Rebuilt whenever value, initValue or the picked date changes. Each rebuild restarts at the
    // local hour and minute of value (of the current moment while it is null) in 24-hour mode.
    val time = remember(value, initValue, date.selectedDateMillis) {
        val t =
            kotlinx.datetime.Instant.fromEpochSeconds(epochSeconds = value ?: now)
                .toLocalDateTime(TimeZone.currentSystemDefault())
        TimePickerState(t.hour, t.minute, true)
    }

    // Shared with the text field so its presses can be observed here, since the field itself never
    // edits text.
    val interaction = remember { MutableInteractionSource() }
    // Restarts when readonly changes, so a cell made readonly stops collecting presses and a cell
    // made editable starts collecting them.
    LaunchedEffect(
        key1 = interaction,
        key2 = readonly
    ) {
        if (readonly.not()) {
            launch {
                interaction.interactions.collect {
                    // Only a completed press opens the dialog; Press and Cancel interactions are
                    // ignored, so a press that is cancelled does not open it.
                    if (it is PressInteraction.Release) {
                        picking = initialPicking
                        dialog = true
                        onSignal(Signal.Focus)
                    }
                }
            }
        }
    }

    Box(modifier.fillMaxWidth()) {
        // Same shift as pickerMillis; the picker's own selection is used only while value is null.
        val selectedDate = if (value != null) (value + offsetSecs) * 1000
        else date.selectedDateMillis

        // Shows an empty string for null. Otherwise it formats the shifted date millis together
        // with the hour and minute currently held by the time state.
        OutlinedTextField(
            value = if (value == null) "" else pattern.format(
                selectedDate,
                hour = time.hour, min = time.minute
            ),
            onValueChange = {},
            modifier=Modifier
                .testTag("$cellId-body-output")
                .fillMaxWidth(),
            readOnly = true,
            interactionSource = interaction,
            colors = if(borders){
                // With borders only the container fill is cleared and the indicator line stays.
                // Without borders the indicator is also hidden in every state.
                TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                )
            }else{
                TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                )
            }

        )
        // An empty cell, with null, zero or negative seconds, shows a calendar icon that opens the
        // dialog. A positive value shows a clear icon instead, and readonly cells show neither
        // icon.
        if (value.let { it == null || it <= 0 } && readonly.not())
            Icon(
                imageVector = Icons.Outlined.CalendarMonth,
                contentDescription = "calendar",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp)
                    .clickable {
                        picking = initialPicking
                        dialog = true
                        onSignal(Signal.Focus)
                    }
            )
        else if (readonly.not() && value != null && value > 0)
            Icon(
                imageVector = Icons.Outlined.RemoveCircleOutline,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 8.dp).clickable {
                        // Clears the cell at once, without opening the dialog or sending any
                        // signal.
                        onChange(null)
                    }
            )
    }
    if (dialog) {
        // Dismissal by back or an outside tap does the same as Cancel: it restores the stored date
        // selection and reports Blur with the unchanged value.
        Dialog(
            onDismissRequest = {
                dialog = false
                date.selectedDateMillis = pickerMillis
                initValue = InstantImpl((value ?: now) * 1000)
                onSignal(Signal.Blur(value))
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            )
        ) {
            // usePlatformDefaultWidth is false, so this 95% width is not capped by the default
            // dialog width.
            Surface(modifier = Modifier.fillMaxWidth(.95f)) {
                Column(
                    Modifier
                        .padding(8.dp)
                        .fillMaxWidth()
                ) {
                    // Only one picker is visible at a time. Both keep their state while the page
                    // switches, so the date chosen first is still there when OK is pressed on the
                    // time page.
                    when (picking) {
                        Picking.Date -> {
                            DatePicker(
                                state = date,
                                modifier = Modifier
                                    .testTag("$cellId-input-date")
                                    .padding(14.dp),
                                title = null,
                                headline = null
                            )
                        }

                        Picking.Time -> TimePicker(
                            state = time,
                            modifier = Modifier.testTag("$cellId-input-time")
                        )
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp), horizontalArrangement = Arrangement.End
                    ) {
                        // Performs the same steps as onDismissRequest, so both ways of closing
                        // leave the pickers in the same state.
                        OutlinedButton(
                            onClick = {
                                dialog = false
                                date.selectedDateMillis = pickerMillis
                                initValue = InstantImpl((value ?: now) * 1000)
                                onSignal(Signal.Blur(value))
                            },
                            modifier= Modifier.testTag("$cellId-input-cancel"),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text("Cancel") }
                        Spacer(Modifier.width(8.dp))
                        Button(onClick = {
                            when (picking) {
                                Picking.Date -> {
                                    // When the pattern also needs a time, OK only moves on to the
                                    // time page and keeps the dialog open; otherwise it commits
                                    // the picked day.
                                    if (pattern.requiresTime()) {
                                        picking = Picking.Time
                                    } else {
                                        val millis = date.selectedDateMillis
                                        // The start of the picked day in the system zone, in
                                        // seconds. With no date picked, this is null and the cell
                                        // is cleared.
                                        val secs = millis?.let(::fromPickerMillis)?.div(1000)
                                        // Sends Change, closes the dialog, sends Blur and then
                                        // calls onChange, in that order; the time branch uses the
                                        // same order.
                                        onSignal(Signal.Change(secs))
                                        dialog = false
                                        onSignal(Signal.Blur(secs))
                                        onChange(secs)
                                    }
                                }
                                Picking.Time -> {
                                    // Minutes past midnight are added to the picker's midnight
                                    // millis, and the sum is read in the system zone. For example,
                                    // date 86_400_000 at 14:30 in UTC gives 870 minutes,
                                    // 138_600_000 ms and 138_600 seconds.
                                    val minutes = time.minute + time.hour * 60
                                    // With no picked date, 0 is used, so the time is counted from
                                    // the epoch day. The 1000L factor makes the product a Long
                                    // before it is added to the millis.
                                    val millis =
                                        (date.selectedDateMillis ?: 0) + minutes * 60 * 1000L
                                    val secs = fromPickerMillis(millis) / 1000
                                    onSignal(Signal.Change(secs))
                                    dialog = false
                                    onSignal(Signal.Blur(secs))
                                    onChange(secs)
                                }
                            }
                        },
                            modifier= Modifier.testTag("$cellId-input-submit"),
                            shape = RoundedCornerShape(8.dp)
                        ) { Text("OK") }
                    }
                }
            }
        }
    }
}
