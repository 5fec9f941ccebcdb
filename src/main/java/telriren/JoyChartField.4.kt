package telriren

import androidx.compose.foundation.Canvas
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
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
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.ChartFieldEditor
import telriren.fields.ChartField
import telriren.fields.chart.Line
import telriren.fields.chart.Point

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
    val field = remember(editor) { editor.field }
    val lines = editor.lines.current.watchAsState()

    val measure = rememberTextMeasurer()
    val style = remember { TextStyle.Default.copy(color = axisColor)}

    val (ySpacing, xSpacing) = with(LocalDensity.current) {
        remember(gridY) { gridY.toPx() } to remember(gridX) { gridX.toPx() }
    }

    // Keyed on every draw input, so the lambda is rebuilt whenever any of them changes.
    val onDraw: DrawScope.() -> Unit = remember(
        measure,
        field,
        ySpacing,
        xSpacing,
        axisColor,
        axisWidth,
        lines,
        yMarkings,
        xMarkings,
        markLength, ) {
        { chartPreviewDraw(measure, field, ySpacing, xSpacing, style, axisColor, axisWidth, lines, yMarkings, xMarkings, markLength, this) }
    }

    Canvas(modifier, onDraw)
}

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
    path.reset()
}

private fun DrawScope.draw(field: ChartField, point: Point, bounds: Rect, color: Color, radius: Float) = drawCircle(
    color = color,
    radius = radius,
    center = point.translate(field, bounds)
)

private fun Line.toCurvedPath(field: ChartField, bounds: Rect): Path {
    val path = Path()
    val points = this.points.map { point -> point.translate(field, bounds) }
    // No points yields an empty path. A single point yields only a moveTo, so no stroke is drawn.
    if (points.isEmpty()) {
        return path
    }

    path.moveTo(points.first().x, points.first().y)
    // Splits each segment at its midpoint into two quadratic curves. For (0,0) to (40,20), the
    // midpoint is (20,10) and the controls are (10,0) and (30,20).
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
 * t = 0 yields min and t = 1 yields max. Values outside 0..1 extrapolate.
 */
private fun lerp(min: Float, max: Float, t: Double): Double {
    return min + (max - min) * t
}

private fun lerp(min: Double, max: Double, t: Double): Double {
    return min + ((max - min) * t)
}

/**
 * Maps a data point into bounds. Each axis needs max different from min, or the division has no
 * finite result.
 */
private fun Point.translate(field: ChartField, bounds: Rect): Offset {
    val tx = (x - field.x.min) / (field.x.max - field.x.min)
    val ty = (y - field.y.min) / (field.y.max - field.y.min)
        
    val px = lerp(bounds.left, bounds.right, tx)
    // Interpolates from bottom to top so larger y values sit higher on screen. The result is then
    // shifted up by bounds.top. With top 10, bottom 110 and ty 0.5 this gives 60 - 10 = 50.
    val py = lerp(bounds.bottom, bounds.top, ty) - bounds.top
    return Offset(px.toFloat(), py.toFloat())
}
