/*
 * Renders a 60 dp header bar for a table field, with the field title on the left and action
 * controls on the right. It reads the editor's row state and, whenever a selection exists, shows a
 * "More" dropdown whose options depend on how many rows are selected and whether column filters
 * are applied. Picking an option matches its label string and calls the matching row operation on
 * the editor. A close icon at the far right calls onClose.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.JoyTitle
import telriren.RawDropField
import telriren.editors.TableFieldEditor
import telriren.utils.Option

@Composable
internal fun FullTableHeaderButtons(
    editor: TableFieldEditor,
    onClose: () -> Unit,
) {
    Box(Modifier
        .fillMaxWidth()
        .height(60.dp)) {
        val field = editor.field
        // The selected list in this state supplies both the count shown in the labels and the
        // single-row checks below.
        val rows = editor.rows.state.watchAsState()

        val measurer = rememberTelrirenTextMeasurer()
        val density = LocalDensity.current


        JoyTitle(field, modifier = Modifier
            .padding(bottom = 4.dp)
            .align(Alignment.CenterStart))
        Row(
            Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Visibility follows editor.rows.selection(), while the labels and options read
            // rows.selected.
            AnimatedVisibility(editor.rows.selection() !is Selection.None) {
                // For example, 3 selected rows give "3 Rows" and 1 gives "1 Row".
                val count = if (rows.selected.size == 1) "1 Row" else "${rows.selected.size} Rows"
                // Width of the "More" label plus room for the dropdown
                val titleWidth = with(density) { measurer.measure("More").size.width.toDp() } + 50.dp
                Box(Modifier
                .width(titleWidth)
                .height(40.dp),
                contentAlignment = Alignment.CenterStart) {
                    // These strings are both the shown labels and the values matched in onSelect,
                    // so each label and its action stay tied through the same val.
                    val duplicate = "Duplicate ${count}"
                    val edit = "Edit ${count}"
                    val delete = "Delete ${count}"
                    val moveUp = "Move Up"
                    val moveTop = "Move to the top"
                    val moveDown = "Move Down"
                    val moveBottom = "Move to the bottom"
                    val insertBelow = "Insert below"

                    // With one row selected and no filters, the list is Duplicate, Edit, Move Up,
                    // Move Down, Insert below, Delete; with several rows selected it is Duplicate,
                    // Edit, Delete.
                    val options = buildList {
                        add(duplicate)
                        add(edit)
                        if (rows.selected.size == 1) {
                            // Moving rows is not offered while column filters are applied.
                            if (!editor.columns.areFiltersApplied()) {
                                add(moveUp)
                                add(moveDown)
                            }
                            add(insertBelow)
                        }
                        add(delete)
                    }

                    // Each Option uses the label as both value and text, and selectedOptions is
                    // empty, so the "More" Text is what the box shows.
                    RawDropField(options = options.map { Option(it, it, false) },
                        selectedOptions = emptyList(),
                        enabled = true,
                        multiple = false,
                        clearable = true,
                        onSelect = remember(duplicate, editor, edit, rows, delete) {
                            {
                                when (it.value) {
                                    duplicate -> editor.rows.duplicate()
                                    edit -> editor.showRowForm()
                                    // The row-targeted actions act on the first selected row's id.
                                    moveTop -> editor.rows.move.top(rows.selected.first().row.id)
                                    moveUp -> editor.rows.move.up(rows.selected.first().row.id)
                                    moveDown -> editor.rows.move.down(rows.selected.first().row.id)
                                    moveBottom -> editor.rows.move.bottom(rows.selected.first().row.id)
                                    insertBelow -> editor.rows.addAfter(rows.selected.first().row.id)
                                    delete -> editor.rows.delete()
                                }
                            }
                        })
                    Text(text = "More", modifier = Modifier.padding(start = 8.dp))
                }
            }
            Icon(imageVector = Icons.Filled.Close,
                contentDescription = "close",
                modifier = Modifier
                    .testTag(field.id + "-large-close")
                    .clickable(onClick = onClose))
        }
    }
}
