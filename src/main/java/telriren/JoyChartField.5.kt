package telriren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import telriren.chart.LineEditor
import telriren.editors.ChartFieldEditor
import telriren.fields.ChartField

@Composable
private fun chartFieldBody(
    lines: List<LineEditor>,
    editor: ChartFieldEditor,
    field: ChartField,
    onSignal: (ToolBeltSignal) -> Unit,
    capturing: MutableState<Boolean>,
    readonly: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            JoyTitle(field.title, Modifier.testTag("${field.id}-capture-title"))
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "${field.id}-capture-close",
                modifier = Modifier.clickable {
                    // Sends the capture toggle before clearing `capturing`, so the signal goes out
                    // while capture is still marked active. `requiredSlots = 1` is passed as
                    // given.
                    onSignal(ToolBeltSignal.CaptureToggle(mounted = true, requiredSlots = 1))
                    capturing.value = false
                }.padding(8.dp),
            )
        }

        Spacer(Modifier.height(8.dp))

        // Read once so each line can be checked against it for the trailing spacer. With no lines
        // this is null, and no spacer is compared.
        val last = lines.lastOrNull()

        CordinatesEditor(editor.axes)

        // Only the line list scrolls. The title row and the axes editor stay fixed above it.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            for (line in lines) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    LineEditor(
                        field = field,
                        editor = line,
                        onDelete = { editor.lines.remove(line.line.id) },
                        readonly = readonly,
                    )
                    // Spacing only between lines, not after the last one
                    if (line != last) Spacer(Modifier.height(12.dp))
                }
            }

            if (!readonly) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { editor.lines.add("Line ${lines.size + 1}") },
                    modifier = Modifier.fillMaxWidth().testTag("${field.id}-line-add").height(40.dp),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    // The description is null because the text beside the icon labels the button.
                    Icon(Icons.Filled.Add, contentDescription = null, tint = color3B82F6, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.joy_chart_add_line), color = color3B82F6, fontSize = 14.sp)
                }
            }
        }
    }
}
