/*
 * Renders a chart form field as a bordered preview tile that, when clicked, opens a near
 * full-screen dialog for editing the chart's axes, lines and points and for viewing them plotted
 * on a Canvas. A remembered `capturing` flag drives the dialog: opening it emits Signal.Focus, and
 * closing or dismissing it emits Signal.Blur. Edits go down through AxisEditor, LineEditor and
 * PointEditor objects, while text fields mirror their values in local Compose state. Drawing first
 * lays out the axis marks to find the origin and plot bounds, then maps each point into those
 * bounds and joins the points with quadratic curves.
 */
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
import androidx.compose.runtime.SideEffect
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
import androidx.compose.foundation.layout.width
import telriren.chart.LineEditor
import telriren.chart.PointEditor
import telriren.fields.ChartField
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import java.lang.Math.rint
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import cinematic.watchAsState
import telriren.fields.chart.Line
import telriren.fields.chart.Point
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import org.jetbrains.compose.resources.stringResource
import telriren.legacy_compose.generated.resources.Res
import telriren.legacy_compose.generated.resources.joy_chart_add_line
import androidx.compose.ui.unit.sp
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.zIndex
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.StackedLineChart
import androidx.compose.material3.Surface
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import telriren.utils.chartColors

@Composable
fun JoyChartField(editor: ChartFieldEditor, mode: Mode, onSignal: (Signal<*>) -> Unit) {

    // The whole field, including its dialog state, leaves composition while the editor reports it
    // hidden.
    val hidden = rememberLive(editor.hidden)

    AnimatedVisibility(!hidden) {
        // Every edit made in the dialog is reported as a change of the field.
        SideEffect { editor.onChange = { onSignal(Signal.Change(editor.field.lines)) } }
        // SideEffect runs after each successful recomposition, so the callback is reassigned every
        // time and always calls the latest onSignal; the lines are read from the field when an
        // edit happens, not when the callback is installed.
        JoyChartFieldContent(editor, mode, onSignal)
    }

}

@Composable
private fun CoordinatesEditor(editor: AxesEditor) {

    // Local to this button: each call site starts with the axis forms collapsed, and the flag is
    // lost when the dialog closes.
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
            // The arrow is drawn rotated by 180 degrees while the forms are closed and unrotated
            // while they are open.
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = "Open configure axes",
                modifier = Modifier.rotate(if (editingCoordinates.value) 0f else 180f)
            )
        }
    }

    // The Y form comes before the X form, which matches the left-then-bottom order of the axes in
    // the preview.
    AnimatedVisibility(editingCoordinates.value) {

        // A Column stacks the forms; AnimatedVisibility alone would lay them over each other.
        Column {
            editor.apply {

                AxisEditorForm(yAxis, "Y-Axis")
                Spacer(modifier = Modifier.height(8.dp))
                AxisEditorForm(xAxis, "X-Axis")
            }
        }

    }

}

@Composable
private fun AxisEditorForm(editor: AxisEditor, label: String) {

    // The label text comes from the editor's live value, so the field shows whatever the editor
    // holds rather than a local copy.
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

        // Min and Max share the row equally through weight(1f), and the 4.dp end and start
        // paddings leave an 8.dp gap between them; both are editable regardless of the field's
        // read-only mode.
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

/**
 * Edits one line's title, description and points; the whole card is wrapped in Deletable so it can
 * be removed.
 */
@Composable
private fun LineEditor(
    field: ChartField,
    editor: LineEditor,
    onDelete: () -> Unit,
    readonly: Boolean,
    modifier: Modifier = Modifier,
) = Deletable(readonly, onDelete, modifier) {
    LineEditorContent(field, editor, readonly)
}

/**
 * Draws a bordered card around the content and, unless the card is read-only, overlays a round
 * delete button on its top-end corner; the 4.dp outer padding lets that button sit over the
 * border.
 */
@Composable
private fun Deletable(
    readonly: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // A Box is used so the delete icon can be aligned over the column instead of taking part in
    // its layout.
    Box(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .padding(4.dp)
                .border(
                    width = 2.dp,
                    color = LocalContentColor.current.copy(alpha = 0.5f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(8.dp)
        ) {
            content()
        }
        // In read-only mode no delete control is composed at all, so onDelete can never be called.
        if (!readonly) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Delete point",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f))
                    .clickable { onDelete() }
                    .padding(2.dp),
                tint = LocalContentColor.current
            )
        }
    }
}

/**
 * Formats an axis value with at most two decimals and no trailing ".0"; for example, 3.14159 gives
 * "3.14" and 2.0 gives "2".
 */
internal fun Double.stringify(): String {
    // rint rounds to the nearest integer and breaks ties towards the even one, so 0.125 scales to
    // 12.5, rounds to 12 and prints as 0.12.
    val res = "${rint(this * 100) / 100}"
    // Only a whole value prints with a ".0" ending; for "100.0", substringBefore finds the first
    // ".0", at the decimal point, and leaves "100".
    if (res.endsWith(".0")) {
        return res.substringBefore(".0")
    }
    return res
}

@Composable
private fun ChartPreview(
    editor: ChartFieldEditor,
    axisWidth: Float = 3f,
    axisColor: Color = LocalContentColor.current,
    gridY: Dp = 40.dp,
    gridX: Dp = 80.dp,
    xMarkings: Int,
    yMarkings: Int,
    markLength: Int = 10,
    modifier: Modifier = Modifier,
) {
    // The ChartField is taken once per editor; axis limits and labels are then read from that
    // object on each draw.
    val field = remember(editor) { editor.field }
    // Watching the lines as state makes this preview recompose, and rebuild its draw lambda,
    // whenever lines are added or removed.
    val lines = editor.lines.current.watchAsState()

    val measurer = rememberTextMeasurer()
    val style = remember { TextStyle.Default.copy(color = axisColor)}

    // Grid spacings are converted from Dp to pixels with the current density; each conversion is
    // cached under its own Dp key.
    val (ySpacing, xSpacing) = with(LocalDensity.current) {
        remember(gridY) { gridY.toPx() } to remember(gridX) { gridX.toPx() }
    }

    // The draw lambda is remembered under every input it captures, so the Canvas gets the same
    // lambda back until one of them changes.
    val onDraw: DrawScope.() -> Unit = remember(
        measurer,
        field,
        ySpacing,
        xSpacing,
        axisColor,
        axisWidth,
        lines,
        yMarkings,
        xMarkings,
        markLength, ) {
        { drawChartAxes(measurer, field, ySpacing, xSpacing, style, axisColor, axisWidth, lines, yMarkings, xMarkings, markLength) }
    }

    Canvas(modifier, onDraw)
}

/**
 * Draws each point as a filled circle first, then strokes the curved path through the points on
 * top of them.
 */
private fun DrawScope.draw(
    field: ChartField,
    line: Line,
    bounds: Rect,
    color: Color,
    strokeWidth: Float,
    pointRadius: Float,
) {
    for (point in line.points) {
        draw(field, point, bounds, color, pointRadius)
    }

    val path = line.toCurvedPath(field, bounds)
    drawPath(path, color, style = Stroke(width = strokeWidth))
    // The path is local to this call and is cleared once it has been drawn.
    path.reset()
}

private fun DrawScope.draw(field: ChartField, point: Point, bounds: Rect, color: Color, radius: Float) = drawCircle(
    color = color,
    radius = radius,
    center = point.translate(field, bounds)
)

/**
 * Builds a smooth path through the points in order. An empty line gives an empty path, and a
 * single point only moves the pen, so nothing is stroked.
 */
private fun Line.toCurvedPath(field: ChartField, bounds: Rect): Path {
    val path = Path()
    val points = this.points.map { point -> point.translate(field, bounds) }
    if (points.isEmpty()) {
        return path
    }

    path.moveTo(points.first().x, points.first().y)
    // Each pair of neighbours adds two quadratic segments that meet at their midpoint. For curr
    // (0,0) and next (4,8): mid is (2,4), cp1.x is 1 and cp2.x is 3, so the curve goes via control
    // (1,0) to (2,4), then via (3,8) to (4,8).
    for (index in 0 until points.size - 1) {
        val curr = points[index]
        val next = points[index + 1]

        val mid = (curr + next) / 2f
        val cp1 = (curr + mid) / 2f
        val cp2 = (mid + next) / 2f

        // Control points take the y of the neighbouring point, keeping the curve flat at each point
        path.quadraticBezierTo(cp1.x, curr.y, mid.x, mid.y)
        path.quadraticBezierTo(cp2.x, next.y, next.x, next.y)
    }

    return path
}

/**
 * Float overload for pixel coordinates; the Float difference is widened to Double when multiplied
 * by t, so the result is a Double.
 */
private fun lerp(min: Float, max: Float, t: Double): Double {
    return min + (max - min) * t
}

private fun lerp(min: Double, max: Double, t: Double): Double {
    return min + ((max - min) * t)
}

/**
 * Maps a point from axis units into canvas pixels using the axis min and max as the 0..1 range on
 * each axis.
 */
private fun Point.translate(field: ChartField, bounds: Rect): Offset {
    // For example, x = 25 on an axis from 0 to 100 gives tx = 0.25, which is a quarter of the way
    // from bounds.left to bounds.right.
    val tx = (x - field.x.min) / (field.x.max - field.x.min)
    val ty = (y - field.y.min) / (field.y.max - field.y.min)
        
    val px = lerp(bounds.left, bounds.right, tx)
    // The y range is flipped so larger values sit higher, and subtracting top moves the result
    // into 0..height: ty = 0 gives bounds.height and ty = 1 gives 0.
    val py = lerp(bounds.bottom, bounds.top, ty) - bounds.top
    return Offset(px.toFloat(), py.toFloat())
}

/**
 * Dialog body: title bar with close icon, plotted preview, axis editor, then a scrolling list of
 * line editors and, when editable, an add-line button.
 */
@Composable
private fun CaptureContent(
    lines: List<LineEditor>,
    editor: ChartFieldEditor,
    field: ChartField,
    onSignal: (Signal<*>) -> Unit,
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
                    // Closing sends Blur, as dismissing the dialog does.
                    onDialogDismiss(onSignal, capturing)
                }.padding(8.dp),
            )
        }

        Spacer(Modifier.height(8.dp))

        // Taken before the loop so each line can tell whether it is the final one.
        val last = lines.lastOrNull()

        ChartPreview(
            editor,
            xMarkings = 5,
            yMarkings = 5,
            modifier = Modifier.fillMaxWidth().height(200.dp).padding(8.dp).testTag("${field.id}-capture-chart"),
        )

        CoordinatesEditor(editor.axes)

        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            for (line in lines) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Deletion goes by the line's id through the lines editor; the list shown here
                    // changes only when the watched lines update.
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
                    Icon(Icons.Filled.Add, contentDescription = null, tint = color3B82F6, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(Res.string.joy_chart_add_line), color = color3B82F6, fontSize = 14.sp)
                }
            }
        }
    }
}

@Composable private fun RowScope.CoordinatesButtonText(editingCoordinates: MutableState<Boolean>) {
    if (!editingCoordinates.value) {
        Text("Edit Coordinates")
    } else {
        Text("Hide Coordinates")
    }
}

/**
 * Bordered variant of the axis forms, with the Y axis above the X axis under the labels
 * "Vertical(Y)" and "Horizontal(X)".
 */
@Composable private fun AnimatedVisibilityScope.CoordinatesEditorContent(editor: AxesEditor) {
    Column(
        modifier =
            Modifier
                .padding(4.dp)
                .border(
                    width = 2.dp,
                    color = LocalContentColor.current.copy(alpha = .5f),
                    shape = RoundedCornerShape(8.dp),
                )
                .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AxisEditorForm(
            editor = editor.yAxis,
            label = "Vertical(Y)"
        )
        Spacer(modifier = Modifier.height(8.dp))
        AxisEditorForm(
            editor = editor.xAxis,
            label = "Horizontal(X)"
        )
    }
}

private fun setEditingCoordinates(editingCoordinates: MutableState<Boolean>, value: Boolean) {
    editingCoordinates.value = value
}

private fun setAxisLabel(editor: AxisEditor, text: String) {
    editor.update(text)
}

private fun ignoreAxisFocus(state: FocusState) {
}

private fun setAxisMin(editor: AxisEditor, value: Double) {
    editor.setMin(value)
}

private fun setAxisMax(editor: AxisEditor, value: Double) {
    editor.setMax(value)
}

private fun readName(name: MutableState<String>): String = name.value

private fun writeName(name: MutableState<String>, value: String) {
    name.value = value
}

private fun readDescription(description: MutableState<String>): String = description.value

private fun writeDescription(description: MutableState<String>, value: String) {
    description.value = value
}

/**
 * The local text state is updated before the editor, so the field shows the new title even if the
 * editor call throws.
 */
private fun setLineTitle(editor: LineEditor, name: MutableState<String>, text: String) {
    writeName(name, text)
    editor.title(text)
}

private fun ignoreNameFocus(state: FocusState) {
}

private fun setLineDescription(editor: LineEditor, description: MutableState<String>, text: String) {
    writeDescription(description, text)
    editor.description(text)
}

private fun ignoreDescriptionFocus(state: FocusState) {
}

// Content of a line editor card: title, description, the line's points and, when editable, a button to add a point.
@Composable
private fun ColumnScope.LineEditorContent(
    field: ChartField,
    editor: LineEditor,
    readonly: Boolean
) {
    // The line is taken once per editor, and the name, description and point states below are
    // keyed on it, so they reset when the editor brings a different line.
    val line = remember(editor) { editor.line }
    var name by remember(line) { mutableStateOf(line.title) }
    var description by remember(line) { mutableStateOf(line.description) }
    val points = line.points
    // This is a snapshot list copied from the line's points; add and delete update it by hand next
    // to the editor so the UI changes right away.
    val pointList = remember(points) { mutableStateListOf(*line.points.toTypedArray()) }

    Text("Title")
    RawTextField(
        value = name,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        onChange = { newValue ->
            name = newValue
            editor.title(newValue)
        },
        maxLines = 1,
        readonly = readonly,
        onFocusChanged = {}
    )

    Text("Description")
    RawTextField(
        value = description,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        onChange = { newValue ->
            description = newValue
            editor.description(newValue)
        },
        maxLines = 1,
        readonly = readonly,
        onFocusChanged = {}
    )

    if (pointList.isNotEmpty()) {
        Text("Points")
        Spacer(Modifier.height(8.dp))
    }

    // Each point gets an editor from the LineEditor; deleting removes it from both the snapshot
    // list and the line, in that order.
    pointList.forEach { point ->
        val pointEditor = editor.point(point)
        PointEditor(
            field = field,
            editor = pointEditor,
            onDelete = {
                pointList.remove(point)
                editor.remove(point.id)
            },
            readonly = readonly
        )
        Spacer(Modifier.height(8.dp))
    }

    if (!readonly) {
        Spacer(Modifier.height(8.dp))
        // editor.add() creates the point on the line, and its point is appended to the snapshot
        // list so it appears at once.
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
            Text(text = "Add Point")
        }
    }
}

/**
 * Edits one point's label and its x and y values inside a deletable card; the number fields are
 * titled with the chart's axis labels.
 */
@Composable
private fun PointEditor(
    field: ChartField,
    editor: PointEditor,
    onDelete: () -> Unit,
    readonly: Boolean,
    modifier: Modifier = Modifier
) {
    Deletable(readonly, onDelete, modifier) {
        // The point object is kept per editor; x and y are read from it when this card recomposes.
        val point = remember(editor) { editor.point }
        var label by mutableStateOf(point.label)
        Text(text = "Label")

        Spacer(modifier = Modifier.height(8.dp))
        RawTextField(
            value = label,
            modifier = Modifier.fillMaxWidth(),
            onChange = remember(label, editor) {
                {
                    // Updates the shown text, then the point through its editor.
                    label = it
                    editor.label(it)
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
            // The change handlers are remembered per editor, so NumberEditor keeps the same lambda
            // across recompositions.
            NumberEditor(
                label = field.x.label,
                number = point.x,
                onChange = remember(editor) {
                    {
                        editor.x(it)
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
                        editor.y(it)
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

/**
 * Text field for a Double that keeps its own text state, reset whenever the incoming number
 * changes.
 */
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
        // The text starts from Double.toString, so a value of 2 shows as "2.0".
        val text = remember(number) { mutableStateOf("$number") }
        // Each keystroke is parsed and the text is rewritten in canonical form: typing "5" shows
        // "5.0", and "abc" or "-" shows "0.0".
        RawTextField(
            value = text.value,
            onChange = remember(text, onChange) {
                {
                    // Unparsable input falls back to zero
                    val value = it.toDoubleOrNull() ?: 0.0
                    text.value = "$value"
                    onChange(value)
                }
            },
            readonly = readonly,
            placeholder = label,
            onFocusChanged = remember { { _: FocusState -> } },
        )
    }
}

// Animated content of the chart field: a clickable preview that opens a full-screen capture dialog.
@Composable
private fun AnimatedVisibilityScope.JoyChartFieldContent(editor: ChartFieldEditor, mode: Mode, onSignal: (Signal<*>) -> Unit) {
    // The field object is fixed per editor and supplies the id, title and disabled flag used
    // below.
    val field = remember(editor){ editor.field }
    // The open state of the capture dialog lives here, so it survives recomposition but not
    // removal of the field.
    val capturing = remember { mutableStateOf(false) }
    val lines = editor.lines.current.watchAsState()
    // Read-only here still lets the dialog open for viewing; it only hides the add and delete
    // controls and locks the line and point fields.
    val readonly = field.disabled || mode == Mode.readonly
    // The whole column, including the title, is the click target that opens the dialog.
    Column(modifier = Modifier.testTag(editor.field.id).clickable { onChartClick(onSignal, capturing) }.fillMaxWidth()) {
        JoyTitle(field.title, Modifier.testTag(field.id + "-preview-title"))
        Spacer(modifier = Modifier.height(8.dp))
        Box(modifier = Modifier
            .fillMaxWidth()
            .border(
                2.dp,
                LocalContentColor.current.copy(alpha = 0.4f),
                RoundedCornerShape(4.dp)
            )
            .height(50.dp)) {
            Icon(
                imageVector = Icons.Filled.StackedLineChart,
                contentDescription = "View Chart",
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // The dialog exists only while capturing is true; both the close icon and an outside
        // dismiss set it back to false.
        if (isCapturing(capturing)) {
            // Turning off the platform default width lets the Surface take 96% of the window
            // instead of the standard dialog width.
            Dialog(
                onDismissRequest = { onDialogDismiss(onSignal, capturing) },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                Surface(
                    modifier = Modifier
                        .testTag(field.id + "-capture")
                        .padding(horizontal = 8.dp, vertical = 16.dp)
                        .fillMaxSize(0.96f)
                ) {
                    CaptureContent(lines, editor, field, onSignal, capturing, readonly)
                }
            }
        }
    }
}

private fun isEditingCoordinates(editingCoordinates: MutableState<Boolean>) : Boolean{
    return editingCoordinates.value
}

/** Opens the capture dialog and reports Focus. */
private fun onChartClick(onSignal: (Signal<*>) -> Unit, capturing: MutableState<Boolean>) {
    // The dialog state is set before Focus is sent, so the caller sees the field as open when it
    // handles the signal.
    capturing.value = true
    onSignal(Signal.Focus)
}

private fun isCapturing(capturing: MutableState<Boolean>): Boolean = capturing.value

/** Closes the capture dialog and reports Blur. */
private fun onDialogDismiss(onSignal: (Signal<*>) -> Unit, capturing: MutableState<Boolean>) {
    // Blur is built as a new instance on every close, while Focus is sent as a single shared
    // value.
    capturing.value = false
    onSignal(Signal.Blur())
}

/**
 * Draws the y and x axis marks with their value labels, the axis titles, the axes
 * themselves and finally every line of the chart inside the plotted bounds.
 */
private fun DrawScope.drawChartAxes(
    measurer: TextMeasurer,
    field: ChartField,
    ySpacing: Float,
    xSpacing: Float,
    style: TextStyle,
    axisColor: Color,
    axisWidth: Float,
    lines: List<LineEditor>,
    yMarkings: Int,
    xMarkings: Int,
    markLength: Int
) {
    // The y label is drawn rotated by -90 degrees, so its measured height is the horizontal room
    // it takes at the left edge.
    val yAxisDim = measurer.measure(field.y.label).size
    val xAxisDim = measurer.measure(field.x.label).size
    // originX starts just right of the rotated y label and grows to fit the widest y mark label
    // plus its tick.
    var originX = yAxisDim.height.toFloat()
    // With zero vertical spacing the marks fall back to two, so with gridY 0 and yMarkings 5 only
    // two y labels are drawn.
    val maxYAxisMarkings = if (ySpacing == 0f) 2 else yMarkings
    // Marks run from t = 1/n up to 1, so none is drawn at the minimum. For y from 0 to 100 with
    // five marks, the labels are 20, 40, 60, 80 and 100, and the last one is at the top edge.
    repeat(maxYAxisMarkings) { i ->
        val t = (i + 1.0) / maxYAxisMarkings
        val value = lerp(field.y.min, field.y.max, t)
        val text = value.stringify()
        val textSize = measurer.measure(text).size
        val offset = Offset(
            x = yAxisDim.height.toFloat(),
            y = (1f - (i + 1f) / maxYAxisMarkings) * (size.height - xAxisDim.height)
        )
        val lineOffsetX = offset.x + textSize.width
        val chartMarginX = lineOffsetX + markLength
        // Keeps the largest right edge over all marks, so the y axis clears the widest label.
        if (chartMarginX > originX) originX = chartMarginX
        // The label is centred vertically on its mark by moving it up by half its height.
        drawText(
            textMeasurer = measurer,
            text = text,
            style = style,
            topLeft = Offset(
                x = offset.x,
                y = offset.y - textSize.height / 2
            )
        )
        // Ticks use half the axis stroke and run markLength pixels right from the end of their own
        // label.
        drawLine(
            color = axisColor,
            strokeWidth = axisWidth / 2,
            start = Offset(x = lineOffsetX, y = offset.y),
            end = Offset(x = lineOffsetX + markLength, y = offset.y)
        )
    }
    // originY starts at the top of the x label band and is raised above the x tick labels in the
    // loop below.
    var originY = size.height - xAxisDim.height
    val maxXAxisMarkings = if (xSpacing == 0f) 2 else xMarkings
    repeat(maxXAxisMarkings) { i ->
        val t = (i + 1.0) / maxXAxisMarkings
        val value = lerp(field.x.min, field.x.max, t)
        val text = value.stringify()
        val textSize = measurer.measure(text).size
        // Using the final originX, marks go from just past the origin to the right edge at t = 1;
        // vertically each sits above its label, its tick and the x axis title.
        val offset = Offset(
            x = lerp(originX, size.width, t).toFloat(),
            y = size.height - xAxisDim.height - markLength - textSize.height
        )
        val lineOffsetY = offset.y
        val textOffsetX = offset.x - textSize.width / 2
        // Keeps the highest mark position, so the x axis clears the tallest tick label.
        if (lineOffsetY < originY) originY = lineOffsetY
        // The label's left edge is set to its full width plus one pixel left of the mark, so the
        // text ends just before the tick, below it.
        drawText(
            textMeasurer = measurer,
            text = text,
            style = style,
            topLeft = Offset(
                x = textOffsetX - textSize.width / 2 - 1,
                y = lineOffsetY + markLength
            )
        )
        drawLine(
            color = axisColor,
            strokeWidth = axisWidth / 2,
            start = offset,
            end = Offset(x = offset.x, y = lineOffsetY + markLength)
        )
    }
    // The axes meet at this origin, after both loops have widened the margins.
    val origin = Offset(x = originX, y = originY)
    // The plot spans from the origin to the right edge, where the last x mark stands.
    val plotSize = Size(width = size.width - origin.x, height = size.height - xAxisDim.height)
    // Plot bounds start at the origin's x, and their top is the plot height minus originY;
    // Point.translate subtracts that top again, so plotted y values span 0 to the plot height.
    val bounds = Rect(
        offset = Offset(x = origin.x, y = plotSize.height - origin.y),
        size = plotSize
    )
    // Under the -90 degree rotation about (0,0), this x puts the middle of the y label at half the
    // plot height on screen.
    val yPos = Offset(
        x = -(plotSize.height + yAxisDim.width) / 2,
        y = -yAxisDim.height.toFloat() / 2
    )
    // The x label is centred under the plot's width and placed in the bottom band reserved by its
    // measured height.
    val xPos = Offset(
        x = origin.x + (plotSize.width - xAxisDim.width) / 2,
        y = size.height - xAxisDim.height
    )
    rotate(degrees = -90f, pivot = Offset.Zero) {
        drawText(
            textMeasurer = measurer,
            text = field.y.label,
            topLeft = yPos,
            style = style
        )
    }
    drawText(textMeasurer = measurer, text = field.x.label, topLeft = xPos, style = style)
    // The y axis runs from the top of the canvas down to the origin, and the x axis from the
    // origin to the right edge.
    drawLine(
        color = axisColor,
        strokeWidth = axisWidth,
        start = Offset(origin.x, 0f),
        end = Offset(origin.x, origin.y)
    )
    drawLine(
        color = axisColor,
        strokeWidth = axisWidth,
        start = origin,
        end = Offset(size.width, origin.y)
    )
    // A dot of the axis stroke's diameter fills the corner where the two axes meet.
    drawCircle(
        color = axisColor,
        radius = axisWidth / 2,
        center = origin,
    )
    // Lines are drawn last, so they sit on top of the axes and labels.
    lines.forEachIndexed { i, lineEditor ->
        val line = lineEditor.line
        val color = chartColors[i % chartColors.size]
        draw(field, line, bounds, color, strokeWidth = 2f, pointRadius = 4f)
    }
}

/** The accent of the chart dialog's add action. */
internal val color3B82F6 = Color(0xFF3B82F6)
