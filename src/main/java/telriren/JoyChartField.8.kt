package telriren

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import telriren.chart.PointEditor
import telriren.fields.ChartField

@Composable
private fun PointEditor(
    field: ChartField,
    editor: PointEditor,
    onDelete: () -> Unit,
    readonly: Boolean,
    modifier: Modifier
) {
    Deletable(readonly, onDelete, modifier) {
        // Remembered per editor; the label and the x and y fields read their starting values from
        // this point.
        val point = remember(editor) { editor.point }
        var label by mutableStateOf(point.label)
        Text(text = "Label")

        Spacer(modifier = Modifier.height(8.dp))
        RawTextField(
            value = label,
            enabled = true,
            modifier = Modifier.fillMaxWidth(),
            onValueChange = remember(label, editor) {
                {
                    // Updates the shown text, then the point itself, then the label callback, then
                    // the general change callback.
                    label = it
                    editor.point.label = it
                    editor.onLabelChanged(it)
                    editor.onChange()
                }
            },
            maxLines = 1,
            readonly = readonly,
            onFocusChanged = remember { { _: FocusState -> } },
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Both editors take weight 1f, so they split the row evenly, and the 4dp end and start
            // paddings leave an 8dp gap between them.
            NumberEditor(
                label = field.x.label,
                number = point.x,
                onChange = remember(editor) {
                    {
                        editor.point.x = it
                        editor.onXChanged(it)
                        editor.onChange()
                    }
                },
                readonly = readonly,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 4.dp),
            )
            NumberEditor(
                label = field.y.label,
                number = point.y,
                onChange = remember(editor) {
                    {
                        editor.point.y = it
                        editor.onYChanged(it)
                        editor.onChange()
                    }
                },
                readonly = readonly,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
            )
        }
    }
}

@Composable
private fun NumberEditor(
    label: String,
    number: Double,
    onChange: (Double) -> Unit,
    readonly: Boolean,
    modifier: Modifier
) {
    Column(modifier = modifier) {
        Text(text = label)
        Spacer(modifier = Modifier.height(8.dp))
        // Keyed on number, so the text resets whenever a new value arrives from outside.
        val text = remember(number) { mutableStateOf("$number") }
        RawTextField(
            value = text.value,
            onValueChange = remember(text, onChange) {
                {
                    // Unparsable input falls back to zero
                    val value = it.toDoubleOrNull() ?: 0.0
                    // The text is rewritten in its parsed form, so "5" shows as "5.0" and
                    // unparsable input such as "abc" shows as "0.0".
                    text.value = "$value"
                    onChange(value)
                }
            },
            enabled = true,
            readonly = readonly,
            hint = label,
            onFocusChanged = remember { { _: FocusState -> } },
        )
    }
}


@Composable
private fun Deletable(
    readonly: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Box(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
        ) { content() }

        // The delete button exists only when editing is allowed.
        if (!readonly) {
            // Offset 12dp right and 12dp up so the button sits over the top-right corner, with
            // zIndex 3f drawing it above the content.
            DeleteAction(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(12.dp, (-12).dp)
                    .zIndex(3f),
                onClick = onDelete,
            )
        }
    }
}
