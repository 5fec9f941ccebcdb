package telriren

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import telriren.chart.LineEditor
import telriren.fields.ChartField
import telriren.utils.chartColors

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
    val yAxisDim = measurer.measure(field.y.label).size
    val xAxisDim = measurer.measure(field.x.label).size
    // The y title is drawn rotated, so its height is the horizontal room it takes; originX then
    // grows to the widest value label plus its mark.
    var originX = yAxisDim.height.toFloat()
    // With zero spacing only two marks are drawn on the y axis, at the midpoint and at max.
    val maxYAxisMarkings = if (ySpacing == 0f) 2 else yMarkings
    repeat(maxYAxisMarkings) { i ->
        val t = (i + 1.0) / maxYAxisMarkings
        val value = lerp(field.y.min, field.y.max, t)
        val text = stringify(value)
        val s = measurer.measure(text).size
        val offset = Offset(
            x = yAxisDim.height.toFloat(),
            y = (1f - (i + 1f) / maxYAxisMarkings) * (size.height - xAxisDim.height)
        )
        val lineOffsetX = offset.x + s.width
        val chartMarginX = lineOffsetX + markLength
        // originX ends as the largest right edge of any y label's mark, so this loop must finish
        // before the x marks are placed from originX.
        if (chartMarginX > originX) originX = chartMarginX
        drawText(
            textMeasurer = measurer,
            text = text,
            style = style,
            topLeft = Offset(
                x = offset.x,
                y = offset.y - s.height / 2
            )
        )
        drawLine(
            color = axisColor,
            strokeWidth = axisWidth / 2,
            start = Offset(x = lineOffsetX, y = offset.y),
            end = Offset(x = lineOffsetX + markLength, y = offset.y)
        )
    }
    var originY = size.height - xAxisDim.height
    val maxXAxisMarkings = if (xSpacing == 0f) 2 else xMarkings
    repeat(maxXAxisMarkings) { i ->
        val t = (i + 1.0) / maxXAxisMarkings
        val value = lerp(field.x.min, field.x.max, t)
        val text = stringify(value)
        val s = measurer.measure(text).size
        val offset = Offset(
            x = lerp(originX, size.width, t).toFloat(),
            y = size.height - xAxisDim.height - markLength - s.height
        )
        val lineOffsetY = offset.y
        val textOffsetX = offset.x - s.width / 2
        val chartMarginY = lineOffsetY
        // originY keeps the highest top edge of any x label, so the x axis sits above the tallest
        // label.
        if (chartMarginY < originY) originY = chartMarginY
        drawText(
            textMeasurer = measurer,
            text = text,
            style = style,
            topLeft = Offset(
                x = textOffsetX - s.width / 2 - 1,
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
    val origin = Offset(x = originX, y = originY)
    val cords = Size(width = size.width - yAxisDim.width, height = size.height - xAxisDim.height)
    val bounds = Rect(
        offset = Offset(x = origin.x, y = cords.height - origin.y),
        size = cords
    )
    val yPos = Offset(
        x = -(cords.height + yAxisDim.width) / 2,
        y = -yAxisDim.height.toFloat() / 2
    )
    val xPos = Offset(
        x = origin.x + (cords.width - xAxisDim.width) / 2,
        y = size.height - xAxisDim.height
    )
    // The rotation turns the title so it reads upward.
    rotate(degrees = -90f, pivot = Offset.Zero) {
        drawText(
            textMeasurer = measurer,
            text = field.y.label,
            topLeft = yPos,
            style = style
        )
    }
    drawText(textMeasurer = measurer, text = field.x.label, topLeft = xPos, style = style)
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
    // The dot covers the corner where the two axis strokes meet.
    drawCircle(
        color = axisColor,
        radius = axisWidth / 2,
        center = origin,
    )
    lines.forEachIndexed { i, lineEditor ->
        val line = lineEditor.line
        // Colours repeat once there are more lines than chartColors entries.
        val color = chartColors[i % chartColors.size]
        draw(field, line, bounds, color, strokeWidth = 2f, pointRadius = 4f)
    }
}
