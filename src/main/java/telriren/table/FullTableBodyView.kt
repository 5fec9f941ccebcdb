/*
 * Renders the full table view of a table field by watching the editor's row and column state,
 * choosing which rows and columns to show, and passing them to LazyRowArrayTable. The table's cell
 * callback draws one of four boxes, depending on whether it gets a row placement and a column. A
 * null column with no placement is the corner header, and a null column with a placement is a row
 * header. A column with no placement is a column header, and both present is a data cell. Row
 * selection goes through editor.rows, and column selection goes through editor.columns.
 */
package telriren.table

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FilterAlt
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import cinematic.watchAsState

import telriren.FieldPosition
import telriren.Invalid
import telriren.Mode
import telriren.editors.TableFieldEditor
import telriren.fields.Field
import telriren.fields.table.Column
import telriren.fields.table.UnknownColumn

/**
 * Column types in this list get no filter icon in their header. Only the unknown type is also
 * removed from the table, and only when showUnsupportedColumns is false.
 */
private val unsupportedFilters = listOf(Field.Type.date,Field.Type.image,Field.Type.progress,Field.Type.block,Field.Type.signature, Field.Type.unknown)

@Composable
internal fun FullTableBody(
    editor: TableFieldEditor,
    position: FieldPosition?,
    state: LazyListState,
    showUnsupportedColumns : Boolean,
    mode: Mode,
    uploadHandler: (suspend () -> List<String>)?,
    barcodeHandler: (suspend () -> String)?,
) {
    // watch states
    val rowsState = editor.rows.state.watchAsState()
    // The current selected column, the per-column validity and the filter flags all come from this
    // state, so headers recompose when any of them change.
    val columnsState = editor.columns.state.watchAsState()
    // filtered rows take precedence over all rows
    val rows = rowsState.filtered ?: rowsState.haystack
    // columns might be hidden based on showUnsupportedColumns flag
    val columns = remember(showUnsupportedColumns, editor) {
        // The list is remembered per flag and editor, so it is rebuilt only when one of those keys
        // changes.
        if (showUnsupportedColumns) {
            editor.field.columns
        } else {
            // Columns of the other types in unsupportedFilters stay visible here; they only lose
            // the filter icon.
            editor.field.columns.filter{ col -> col.type != Field.Type.unknown }
        }
    }
    // filter hidden columns
    val visibleCols = columns.filter { col ->
        position?.columns?.find { it.id == col.id }?.hidden != true
    }
    // A column is dropped only if position has an entry with the same id marked hidden. A null
    // position or a missing entry keeps the column.
    LazyRowArrayTable(
        columns = visibleCols,
        rows    = rows,
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f),
        state   = state,
    ) { placed, col ->
        val measurer = rememberTelrirenTextMeasurer()
        val density = LocalDensity.current
        // The row-header width follows the digit count of the row total. For example, 250 rows
        // measures the text "250" and adds a fixed 70dp.
        val width = if (col == null) {
            with(density) { measurer.measure(rows.size.toString()).size.width.toDp() + 70.dp }
        } else {
            colWidth(col.type,false,measurer)
        }
        // The selected column gets a border only on its header (placed == null), not on its cells.
        // The null row-header column is never chosen.
        val chosen = col != null && columnsState.current?.column?.id == col.id
        // Three body-text line heights serve as the minimum height of every box and the exact
        // height of the header rows.
        val height = with(density) { MaterialTheme.typography.bodyLarge.lineHeight.toDp() * 3 }
        // wrapper shared by headers and cells; clicking selects the column
        Box(
            modifier = (if (chosen && placed == null) Modifier.border(2.dp, LocalContentColor.current) else Modifier)
                .width(width)
                .fillMaxHeight()
                .clickable { editor.columns.select(col) }
                .heightIn(min = height),
            contentAlignment = Alignment.Center
        ) {
            // corner header with select-all checkbox
            if (col == null && placed == null) {
                Row(
                    modifier = Modifier.fillMaxWidth().requiredHeight(height),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    // The box is checked only for Selection.All. With a partial selection it shows
                    // unchecked, and checking it selects every row.
                    Checkbox(
                        checked = editor.rows.selection() is Selection.All,
                        onCheckedChange = { isChecked: Boolean ->
                            if (isChecked) {
                                editor.rows.selectAll()
                            } else {
                                editor.rows.unSelectAll()
                            }
                        }
                    )
                }
                // row header with index and checkbox
            } else if (col == null && placed != null) {
                val rowEditor = placed.editor
                Row(modifier = Modifier.fillMaxWidth().requiredHeight(height).padding(start = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    // The row number comes from the placement, not from the list index, and is
                    // shown dimmed.
                    Text(placed.number.toString(), color = LocalContentColor.current.copy(alpha = 0.6f))
                    // Each row-header checkbox toggles only its own row editor in the shared row
                    // selection.
                    Checkbox(checked = editor.rows.isSelected(rowEditor),
                        onCheckedChange = { isChecked ->
                            if (isChecked) {
                                editor.rows.select(rowEditor)
                            } else {
                                editor.rows.unselect(rowEditor)
                            }
                        }
                    )
                }
                // Normal table column header
            } else if (col != null && placed == null) {
                Row(modifier = Modifier.width(width).padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    // title, marked for unknown or invalid columns
                    val label = buildAnnotatedString {
                        append("${col.title} ")
                        // Unknown columns get a yellow "!" and are never checked for validity.
                        // Other columns get a red "*" only when their validity is Invalid.
                        if (col is UnknownColumn) {
                            withStyle(SpanStyle(color = Color.Yellow)) { append("!") }
                        } else {
                            val validity = columnsState.validity(col)
                            if (validity is Invalid) {
                                withStyle(SpanStyle(color = Color.Red)) { append("*") }
                            }
                        }
                    }
                    Text(
                        modifier = Modifier.weight(1f),
                        text = label,
                    )
                    // The icon is fully opaque while a filter is active on the column and dimmed
                    // otherwise. It has no click handler of its own, so a tap falls through to the
                    // box and selects the column.
                    val tint = LocalContentColor.current
                        .copy(alpha = if (columnsState.isFiltered(col)) 1.0f else 0.6f)
                    if (!unsupportedFilters.contains(col.type)) {
                        Icon(contentDescription = "Filter Icon",
                            imageVector        = Icons.Outlined.FilterAlt,
                            tint               = tint,
                        )
                    }
                }
                // rendering table cell
            } else {
                // cell editor, validated when first resolved
                val cellEditor = remember(col?.id, placed?.editor) {
                    // The cell editor is looked up by column id from the row editor and kept per
                    // column id and row editor pair. Because of this, validate runs once when the
                    // pair is first resolved, not on every recomposition. The result is null when
                    // the row has no editor for that id.
                    placed?.editor?.col(col?.id)?.also { it.validate() }
                }

                // The visible columns and the watched row state go to TableCell along with the
                // cell editor.
                TableCell(

                    cellEditor        = cellEditor,
                    height            = height,
                    columns           = visibleCols,
                    rowsState         = rowsState,
                    placementRow               = placed,
                    tablePosition     = position,
                    mode              = mode,
                    uploadHandler     = uploadHandler,
                    barcodeHandler    = barcodeHandler,
                )
            }
        }
    }
}
