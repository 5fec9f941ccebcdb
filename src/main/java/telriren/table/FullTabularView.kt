/*
 * Lays out a full-screen table editor as a column: header buttons, a filter row, the table body,
 * an optional New Row button and a dialog for editing one row. Filter-row actions go to the
 * editor's columns object, whose watched state is passed back into FilterRow. The row dialog
 * appears only while the editor's watched state holds a form. The body and the New Row button
 * share one lazy list state, so a new row can be scrolled into view.
 */
package telriren.table

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.watchAsState
import telriren.FieldPosition
import telriren.Mode
import telriren.editors.TableFieldEditor
import telriren.fields.Field
import telriren.utils.Option2
import kotlinx.coroutines.launch

@Composable
fun FullTabularView(
    editor: TableFieldEditor,
    position: FieldPosition?,
    mode: Mode,
    showUnsupportedColumns: Boolean,
    onClose: () -> Unit,
    uploadHandler: (suspend () -> List<String>)?,
    barcodeHandler: (suspend () -> String)?,
) {
    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(8.dp)) {
        val body = rememberLazyListState()
        // Cached per editor instance, so a new editor brings a new columns object and the
        // callbacks keyed on it are rebuilt.
        val columns = remember(editor) { editor.columns }
        val columnsState = columns.state.watchAsState()
        val scope = rememberCoroutineScope()
        val rowState = editor.state.watchAsState()

        //header buttons
        FullTableHeaderButtons(editor, onClose)

        // Each remembered lambda keeps the same instance across recompositions while columns is
        // unchanged, so FilterRow gets stable callbacks.
        val updateFilter: (String) -> Unit = remember(columns) {
            { columns.filter(it) }
        }
        val updateSelected: (Option2?) -> Unit = remember(columns) {
            { columns.filter(it) }
        }
        val updateSort: () -> Unit = remember(columns) {
            { columns.sort() }
        }
        val clearFilter: () -> Unit = remember(columns) {
            { columns.clearFilter() }
        }
        FilterRow(
            state = columnsState,
            onTextChange = updateFilter,
            onOptionChange = updateSelected,
            onSort = updateSort,
            onClearFilter = clearFilter,
            barcodeHandler
        )
        FullTableBody(editor, position, body, showUnsupportedColumns, mode, uploadHandler, barcodeHandler)
        // The button shows only when the field is enabled and the mode is not readonly; either one
        // alone hides it.
        if (!editor.field.disabled && mode != Mode.readonly) {
            Row(modifier = Modifier.fillMaxWidth()) {
                val shape = RoundedCornerShape(8.dp)
                // The row is appended before the scroll is launched, and launching on the
                // remembered scope lets onClick return without waiting.
                Button(
                    onClick = {
                        editor.rows.append(true)

                        scope.launch {
                            scrollToNewRow(body, editor)
                        }
                    },
                    modifier = Modifier.padding(top = 8.dp),
                    shape = shape
                ) {
                    Text("New Row")
                }
            }
        }

        val form = rowState.form
        if (form != null) {
            val onDismissRequest = remember(editor) { editor::hideRowForm }
            Dialog(
                onDismissRequest = onDismissRequest,
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                Surface(modifier = Modifier.fillMaxSize(.9f)) {
                    // Progress and block columns are left out, so RowForm gets only the other
                    // column types.
                    RowForm(
                        editor.field.title,
                        form,
                        columns = editor.field.columns.filter { column ->
                            column.type !in listOf(
                                Field.Type.progress,
                                Field.Type.block
                            )
                        },
                        position,
                        mode,
                        uploadHandler,
                        barcodeHandler,
                        editor::submit,
                        editor::hideRowForm,
                    )
                }
            }
        }
    }
}
