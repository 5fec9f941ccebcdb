/*
 * Renders a date-time form field whose text cannot be typed into; its value is chosen in a dialog
 * that holds a Material 3 date picker, a time picker, or both in turn. The editor supplies the
 * field and its hidden flag, and it receives the committed epoch millis. The caller's onSignal
 * gets Focus when the dialog opens, Change on submit and Blur whenever the dialog closes. The date
 * picker state holds the stored instant shifted by the system zone offset, so its UTC day is the
 * local day. format turns that day, plus the picked hour and minute, into the shown text by way of
 * the pattern.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import cinematic.watchAsState
import telriren.editors.DateFieldEditor
import telriren.fields.DateField
import telriren.utils.Picking
import telriren.utils.fromPickerMillis
import telriren.utils.replaceHolders
import telriren.utils.requiresDate
import telriren.utils.requiresTime
import krono.Instant
import krono.PureDateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt

/**
 * Mode.readonly blocks day selection and starts the date picker in input display mode. Both
 * Mode.readonly and a disabled field stop the dialog from opening.
 */
@Composable
internal fun JoyDateTimeField(
    editor: DateFieldEditor,
    format: String?,
    mode: Mode,
    onSignal: (Signal<Long>) -> Unit
) {
    // While the editor's hidden flag is true, the whole field, head included, animates out.
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(visible = !hidden) {
        val field = remember(editor) { editor.field }
        // The stored epoch millis as an Instant, or null when the field is empty. It seeds the
        // time picker and is restored from the field on cancel or dismiss.
        var value by remember(field) { mutableStateOf(field.value?.let { Instant(it) }) }
        var dialog by remember { mutableStateOf(false) }
        val readonly = remember(field, mode) { field.disabled || mode == Mode.readonly }
        // This is the system zone offset in effect at the stored instant, in millis. Take a zone
        // at UTC+2: totalSeconds is 7200, so this gives 7,200,000. A value at 23:30 UTC is then
        // read by the date picker as 01:30 on the next UTC day, which matches the local date. When
        // the field is empty the offset is 0.
        var offsetMillis by remember(field, field.value) { mutableStateOf(field.value?.let { TimeZone.currentSystemDefault().offsetAt(kotlinx.datetime.Instant.fromEpochMilliseconds(it)).totalSeconds * 1000 } ?: 0) }
        // The default pattern has both date and time holders, so the dialog starts on the date and
        // then moves on to the time.
        val pattern = remember { format?.replaceHolders() ?: "{YYYY}-{MM}-{DD} {hh}:{mm}" }
        // A pattern with no date holder opens straight on the time picker.
        val initialPicking = remember { if (pattern.requiresDate()) Picking.Date else Picking.Time }
        var picking by remember { mutableStateOf(initialPicking) }
        val date = rememberDatePickerState(
            initialSelectedDateMillis = field.value?.plus(offsetMillis),
            initialDisplayMode = if (mode == Mode.readonly) DisplayMode.Input else DisplayMode.Picker,
            selectableDates = object : SelectableDates {
                // In readonly mode no day can be selected.
                override fun isSelectableDate(utcTimeMillis: Long) = mode != Mode.readonly
            }
        )

        // The state is rebuilt whenever value or the selected day changes. Picking another day
        // therefore resets hour and minute to those of value, or to 00:00 when value is null. The
        // clock is 24-hour, so hours run from 0 to 23.
        val time = remember(value, date.selectedDateMillis) {
            val localDateTime = value?.atSystemZone()?.time
            TimePickerState(
                initialHour = localDateTime?.hour ?: 0, initialMinute = localDateTime?.minute ?: 0, is24Hour = true
            )
        }
        // The text field below shares this source so that its presses can be observed here.
        val interaction = remember { MutableInteractionSource() }
        // Opens the picker when the read-only text field is tapped
        LaunchedEffect(interaction, readonly) {
            // A disabled or read-only field never collects, so tapping the text does nothing.
            // readonly is an effect key, so the collection starts or stops when it changes.
            if (!readonly)
                launch {
                    interaction.interactions.collect { interaction ->
                        when (interaction) {
                            is PressInteraction.Release -> {
                                // The dialog opens on Release rather than Press, so it opens once
                                // per completed tap. Each opening starts again at the first picker
                                // for the pattern.
                                picking = initialPicking
                                dialog = true
                                onSignal(Signal.Focus)
                            }

                            else -> Unit
                        }
                    }
                }
        }
        Column(Modifier.testTag(field.id).fillMaxWidth()) {
            JoyFieldHead(field)
            Box(modifier = Modifier.fillMaxWidth()) {
                // The text is built from the picker states, not from the stored value, so it
                // reflects the current selection even before submit. onValueChange discards any
                // edit.
                OutlinedTextField(
                    value = format(pattern, date.selectedDateMillis, time.hour, time.minute),
                    onValueChange = {},
                    modifier = Modifier
                        .testTag("${field.id}-body-output")
                        .fillMaxWidth(),
                    readOnly = true,
                    interactionSource = interaction
                )
                Icon(
                    Icons.Outlined.CalendarMonth, contentDescription = "calendar", modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 8.dp)
                        .clickable(enabled = !readonly) {
                            // These are the same opening steps as a tap on the text.
                            picking = initialPicking
                            dialog = true
                            onSignal(Signal.Focus)
                        })
            }
        }
        if (dialog) {
            // Dismissing throws away any selection made in the dialog. It puts the date picker and
            // value back to the stored value and then reports Blur with that unchanged value.
            val onDismiss: () -> Unit = remember(date, field, offsetMillis, value, onSignal) {
                {
                    dialog = false
                    date.selectedDateMillis = field.value?.plus(offsetMillis)
                    value = field.value?.let { Instant(it) }
                    onSignal(Signal.Blur(field.value))
                }
            }
            Dialog(
                onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                Surface(modifier = Modifier.fillMaxWidth(fraction = .95f)) {
                    Column(modifier = Modifier.padding(8.dp).fillMaxWidth()) {
                        // Only one picker is shown at a time. Submit moves from the date stage to
                        // the time stage when the pattern needs both.
                        when (picking) {
                            Picking.Date -> DatePicker(
                                state = date, modifier = Modifier
                                    .testTag("${field.id}-input-date")
                                    .padding(14.dp),
                                title = null,
                                headline = null
                            )

                            Picking.Time -> TimePicker(
                                state = time, modifier = Modifier.testTag("${field.id}-input-time")
                            )
                        }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Cancel follows the same steps as dismissing the dialog.
                            OutlinedButton(
                                onClick = remember(date, field, offsetMillis, value, onSignal) {
                                    {
                                        dialog = false
                                        date.selectedDateMillis = field.value?.plus(offsetMillis)
                                        value = field.value?.let { Instant(it) }
                                        onSignal(Signal.Blur(field.value))
                                    }
                                },
                                modifier = Modifier.testTag("${field.id}-input-cancel"),
                                shape = RoundedCornerShape(8.dp),
                            ) { Text("Cancel") }
                            Spacer(Modifier.width(8.dp))
                            // picking is read at click time, so one callback serves both stages.
                            Button(
                                onClick = remember(date, onSignal, editor, time) {
                                    {
                                        when (picking) {
                                            Picking.Date -> when {
                                                pattern.requiresTime() -> {
                                                    // The dialog stays open and the time picker shows
                                                    // next; nothing is committed yet.
                                                    picking = Picking.Time
                                                }

                                                else -> {
                                                    // Date-only pattern: commits the start of the picked
                                                    // day in the system zone. This is null if no day was
                                                    // chosen.
                                                    val millis = date.selectedDateMillis?.let(::fromPickerMillis)
                                                    // Change and Blur are both sent before editor.value
                                                    // is written.
                                                    onSignal(Signal.Change(millis))
                                                    dialog = false
                                                    onSignal(Signal.Blur(millis))
                                                    editor.value = millis
                                                }
                                            }

                                            Picking.Time -> {
                                                // Time of day is added to the picked day: 14:30 is
                                                // 870 minutes, so 52,200,000 ms, and the sum is read
                                                // in the system zone. With no date selected the base
                                                // is 0, so a time-only field stores that time on
                                                // the first day of the epoch.
                                                val millis = fromPickerMillis((date.selectedDateMillis
                                                    ?: 0L) + (time.minute + (time.hour * 60)) * 60 * 1000L)
                                                // The order of steps matches the date-only commit:
                                                // Change, close, Blur, then the write to the editor.
                                                onSignal(Signal.Change(millis))
                                                dialog = false
                                                onSignal(Signal.Blur(millis))
                                                editor.value = millis
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.testTag("${field.id}-input-submit"),
                                shape = RoundedCornerShape(8.dp),
                            ) { Text("Submit") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Formats a picker selection for display: date is read as a UTC instant and only its calendar day
 * is used. hr and min fill the clock, a null hour or minute becomes 0, and seconds are always 0.
 */
internal fun format(pattern: String, date: Long?, hr: Int?, min: Int?): String {
    val formatter = PureDateTimeFormatter(pattern)
    if (date != null)
        // The selected millis are read in UTC, not the system zone, because the date picker state
        // was fed the stored value plus the zone offset.
        with(Instant(date).atZone("UTC")) {
            return formatter.formatDateTime(year, monthNumber, dayOfMonth, hr ?: 0, min ?: 0, 0)
        }
    else if (pattern.requiresDate())
        // With no day chosen, a pattern that shows a date gives empty text rather than an invented
        // day.
        return ""
    else if (pattern.requiresTime() && hr == null)
        // A pattern that shows a time also gives empty text when the hour is null. The composable
        // always passes an hour, so this case only arises for other callers.
        return ""
    // This is reached when no date is given and the pattern needs no date. The day is fixed at
    // year 0, month 1, day 1, so hr 14 and min 30 supply only the hour and minute.
    return formatter.formatDateTime(0, 1, 1, hr ?: 0, min ?: 0, 0)
}
