package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.chart.LineEditor
import telriren.chart.PointEditor
import telriren.fields.ChartField

/**
 * Edits one line's dimension and value side by side; the whole row is wrapped in Deletable so it
 * can be removed.
 */
@Composable
private fun LineEditor(
    field: ChartField,
    editor: LineEditor,
    onDelete: () -> Unit,
    readonly: Boolean,
    modifier: Modifier = Modifier,
) = Deletable(readonly, onDelete, modifier) {
    Row {
        NumberEditor(label = "Dimension", number = editor.dimension.toDouble(), onChange = {
            val target = editor.dimension.toDouble()
            if (it != target) {
                // The dimension is stored as an Int, so the double is truncated toward zero:
                // typing 2.7 stores 2.
                editor.dimension = it.toInt()
                // Listeners are notified only when the number actually differs from the stored
                // one, so retyping the same value sends no "chart" change.
                field.onChange?.invoke("chart")
            }
        }, readonly = readonly, Modifier.weight(1f))
        Spacer(Modifier.width(16.dp))
        NumberEditor(label = "Value", number = editor.value, onChange = {
            val target = editor.value
            if (it != target) {
                editor.value = it
                field.onChange?.invoke("chart")
            }
        }, readonly = readonly, Modifier.weight(1f))
    }
}

/**
 * Same layout as LineEditor, but for a point's two integer dimensions; readonly defaults to false
 * here.
 */
@Composable
private fun PointEditor(
    field: ChartField,
    editor: PointEditor,
    onDelete: () -> Unit,
    readonly: Boolean = false,
    modifier: Modifier = Modifier,
) = Deletable(readonly, onDelete, modifier) {
    Row {
        NumberEditor(
            label = "dimensionX",
            number = editor.dimensionX.toDouble(),
            onChange = {
                val target = editor.dimensionX.toDouble()
                if (it != target) {
                    editor.dimensionX = it.toInt()
                    field.onChange?.invoke("chart")
                }
            },
            readonly = readonly,
            modifier = Modifier.weight(1f),
        )

        Spacer(Modifier.width(16.dp))

        NumberEditor(
            label = "dimensionY",
            number = editor.dimensionY.toDouble(),
            onChange = {
                val target = editor.dimensionY.toDouble()
                if (it != target) {
                    editor.dimensionY = it.toInt()
                    field.onChange?.invoke("chart")
                }
            },
            readonly = readonly,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Shows a label above a single-line text field and passes each edit on as a Double.
 */
@Composable
private fun NumberEditor(
    label: String,
    number: Double,
    onChange: (Double) -> Unit,
    readonly: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val value = mutableStateOf(number.toString())

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label)

        Spacer(Modifier.height(8.dp))

        RawTextField(
            value = value.value,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            onValueChange = {
                value.value = it
                onChange(it.toDouble())
            },
            maxLines = 1,
            readonly = readonly,
            onFocusChange = {},
        )
    }
}
