/*
 * Renders a table with a fixed header row and a lazily scrolled body, inside one rounded, bordered
 * frame that scrolls sideways as a whole. Every row, the header included, gets an extra leading
 * cell with a null column before the given columns. The caller's cell lambda draws each cell's
 * content: the header passes a null placement, and body rows pass a RowPlacement with a one-based
 * number. The borders modifier draws only each cell's right and bottom edges, so lines between
 * neighbouring cells are not doubled.
 */
package telriren.table

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column as LayoutColumn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.fields.table.Column

@Composable
fun LazyRowArrayTable(
    columns: List<Column>,
    rows: List<RowEditor>,
    modifier: Modifier = Modifier,
    rowHeight: Dp = 60.dp,
    state: LazyListState = rememberLazyListState(),
    cell: @Composable (RowPlacement?, Column?) -> Unit,
) {
    // Horizontal scrolling sits on the outer column, so the header and body move sideways together
    // and their columns stay aligned.
    LayoutColumn(
        modifier = modifier
            .border(0.01.dp, color = LocalContentColor.current, shape = RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .horizontalScroll(rememberScrollState())
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Prepending null gives one more cell than there are columns, so three columns yield
            // four cells; cell(null, null) is the header's leading corner cell.
            listOf<Column?>(null).plus(columns).forEach { column ->
                Box(
                    modifier = Modifier
                        .height(rowHeight)
                        .borders(),
                    contentAlignment = Alignment.CenterStart
                ) {
                    cell(null, column)
                }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = state
        ) {
            items(
                count = rows.count(),
                key = { rows[it].row.id }
            ) { index: Int ->
                val color = LocalContentColor.current.copy(alpha = if (index % 2 == 0) 0.1f else 0.2f)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(color)
                        .height(rowHeight),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    listOf<Column?>(null).plus(columns).forEach { column ->
                        Box(
                            modifier = Modifier
                                .height(rowHeight)
                                .borders(),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // Adding one makes the number one-based, so the first row is numbered
                            // 1.
                            cell(
                                RowPlacement(rows[index], index + 1),
                                column
                            )
                        }
                    }
                }
            }
        }
    }
}

// Draws only the right and bottom edges of the element.
@Composable
fun Modifier.borders(
    width: Dp = 1.dp,
    color: Color = LocalContentColor.current.copy(alpha = 0.4f)
) = drawBehind {
    val strokeWidth = width.toPx()
    // Moving in by half the stroke keeps the line inside the bounds; a 2px stroke puts x 1px in
    // from the right edge.
    val x = size.width - strokeWidth / 2
    val y = size.height - strokeWidth / 2
    // The path runs from top-right down to bottom-right, then left to bottom-left, tracing just
    // two edges.
    val path = Path().also {
        it.moveTo(x, 0f)
        it.lineTo(x, y)
        it.lineTo(0f, y)
    }

    drawPath(
        path = path,
        color = color,
        style = Stroke(strokeWidth)
    )
}
