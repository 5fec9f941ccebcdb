package telriren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.chart.LineEditor
import telriren.chart.PointEditor
import telriren.fields.ChartField

// Content of a line editor card: title, description, the line's points and, when editable, a button to add a point.
@Composable
private fun ColumnScope.LineEditorContent(
    field: ChartField,
    editor: LineEditor,
    readonly: Boolean
) {
    val line = remember(editor) { editor.getLine() }
    // Keyed on the line, so typing keeps the local text while the same line is shown. Each edit is
    // also passed to the editor.
    var name by remember(line) { mutableStateOf(line.getTitle()) }
    var description by remember(line) { mutableStateOf(line.getDescription()) }
    val points = line.getPoints()
    // The list is copied into snapshot state so that adding or removing a point recomposes this
    // card. Each change is applied to both this list and the editor so the two stay in step.
    val pointList = remember(points) { mutableStateListOf(*line.getPoints().toTypedArray()) }

    Text("Title")
    RawTextField(
        value = name,
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        onChange = { newValue ->
            name = newValue
            editor.title(newValue)
        },
        maxLines = 1,
        readonly = readonly,
        onFocusChange = {}
    )

    Text("Description")
    RawTextField(
        value = description,
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        onChange = { newValue ->
            description = newValue
            editor.description(newValue)
        },
        maxLines = 1,
        readonly = readonly,
        onFocusChange = {}
    )

    // The heading is shown only when at least one point exists.
    if (pointList.isNotEmpty()) {
        Text("Points")
        Spacer(Modifier.height(8.dp))
    }

    pointList.forEach { point ->
        val pointEditor = editor.point(point)
        PointEditor(
            field = field,
            editor = pointEditor,
            onDelete = {
                pointList.remove(point)
                editor.remove(point.getId())
            },
            readonly = readonly
        )
        Spacer(Modifier.height(8.dp))
    }

    if (!readonly) {
        Spacer(Modifier.height(8.dp))
        // The editor creates the point, and the returned point is appended so it shows at once
        // without re-reading the line.
        OutlinedButton(
            onClick = {
                val newPoint = editor.add()
                pointList.add(newPoint.point)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text(text = "Add Line")
        }
    }
}

// Content of a point editor card: the point's label and its x and y values.
@Composable
private fun ColumnScope.PointEditorContent(
    field: ChartField,
    editor: PointEditor,
    readonly: Boolean
) {
    // The point is read once per editor instance.
    val point = remember(editor) { editor.getPoint() }
    var label by remember(point) { mutableStateOf(point.getLabel()) }

    Text("Label")
    RawTextField(
        value = label,
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        onChange = { newValue ->
            label = newValue
            editor.label(newValue)
        },
        maxLines = 1,
        readonly = readonly,
        onFocusChange = {}
    )

    Text(
        text = "Coordinates",
        style = MaterialTheme.typography.labelSmall
    )
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier.fillMaxWidth()
    ) {
        // Falls back to "X" and "Y" when the field has no axis title. It is recomputed only when
        // the field instance changes.
        val xTitle = remember(field) { field.getxTitle() ?: "X" }
        val yTitle = remember(field) { field.getyTitle() ?: "Y" }

        RawNumberTextField(
            value = point.x,
            label = xTitle,
            readonly = readonly,
            modifier = Modifier.weight(1f),
            onValueChange = { editor.x(it) }
        )
        RawNumberTextField(
            value = point.y,
            label = yTitle,
            readonly = readonly,
            modifier = Modifier.weight(1f),
            onValueChange = { editor.y(it) }
        )
    }
}
