package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import cinematic.rememberLive
import telriren.editors.AxesEditor
import telriren.editors.AxisEditor
import telriren.editors.ChartFieldEditor
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Composable
fun JoyChartField(editor: ChartFieldEditor, mode: Mode, onSignal: (Signal<*>) -> Unit) {

    val hide = rememberLive(editor.hidden)

    // The content is shown only while the live hidden value compares equal to false.
    AnimatedVisibility(hide == false) {
        if (editor.accessible) {
            // The lambda parameter shadows the function's editor, so from here on `editor` is the
            // value returned by mode.editor(), and nothing renders when that is null.
            mode.editor()?.let { editor ->
                Column(Modifier.fillMaxWidth()) {

                    if (editor.pageSupportsMultiSelect.live() && editor.multi) {
                        JoyFieldInput(title = editor.dataKey.live(), required = editor.required)
                    }

                    if (editor is PageEditor)
                    {
                        JoyFieldInputMultiSelect(title = editor.title.value, multiSelectAcceptable = editor.multi, required = editor.required) {
                            editor.addPage()
                        }
                    }

                    val valuesKey = editor.valuesKey.live()

                    // Number fields stop here and get no chart section, though the titles above
                    // have already been drawn.
                    if (editor.fieldType.live() == FieldType.Number) return@Column

                    when (valuesKey) {

                        "coordinates" -> {

                            val values = editor.values.collectAsState().value

                            // When values is null, coordinates keep whatever they last held.
                            values?.let {
                                // This decodes on every recomposition while values is non-null and
                                // pushes the result into coordinates each time. Unknown keys are
                                // ignored, but malformed JSON throws.
                                val axes = Json { ignoreUnknownKeys = true }.decodeFromString<Axes>(it)
                                editor.coordinates.update { axes }
                            }

                            CordinatesEditor(editor.coordinates)

                        }

                        else -> {}
                    }

                    editor.supports.forEachIndexed() { index, item ->
                        when (item) {
                            "type" -> {
                                // The chart type picker appears only for coordinate-based charts,
                                // even when "type" is listed in supports.
                                if (valuesKey == "coordinates") {
                                    JoyFieldChartType {
                                        editor.updatePie(it, onSignal)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}

@Composable
private fun CordinatesEditor(editor: AxesEditor) {

    val editingCoordinates = remember { mutableStateOf(false) }

    OutlinedButton(
        onClick = { editingCoordinates.value = !editingCoordinates.value },
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        shape = RoundedCornerShape(8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Configure Axes")
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = "Open configure axes",
                modifier = Modifier.rotate(if (editingCoordinates.value) 0f else 180f)
            )
        }
    }

    AnimatedVisibility(editingCoordinates.value) {

        editor.apply {

            // The Y axis is listed above the X axis.
            AxisEditorForm(yAxis, "Y-Axis")
            Spacer(modifier = Modifier.height(8.dp))
            AxisEditorForm(xAxis, "X-Axis")
        }

    }

}

@Composable
private fun AxisEditorForm(editor: AxisEditor, label: String) {

    val name = rememberLive(editor.label)

    Text(label)
    Spacer(modifier = Modifier.height(8.dp))

    RawTextField(
        name,
        "",
        true,
        Modifier.fillMaxWidth(),
        { editor.update(it) },
        1,
        false
    ) { }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {

        // Both editors take weight 1f, so they split the row evenly. The 4dp end and start
        // paddings leave an 8dp gap between them.
        NumberEditor(
            "Min",
            rememberLive(editor.min),
            { value ->
                editor.setMin(value)
            },
            false,
            modifier = Modifier
                .weight(1f)
                .padding(end = 4.dp)
        )

        NumberEditor(
            "Max",
            rememberLive(editor.max),
            { value ->
                editor.setMax(value)
            },
            false,
            modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp)
        )
    }
}
