/*
 * Renders a full editing view for a table field, stacked top to bottom: header buttons, a filter
 * row, the scrollable table body, an optional add-row button and a modal row form. The editor's
 * column set and editor state are watched through watchAsState so that changes recompose the view.
 * The add button and the body share one list state, so appending a row can scroll the same list.
 * The dialog appears whenever the editor state holds a form.
 */
package telriren.table

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.watchAsState
import telriren.FieldPosition
import telriren.Mode
import telriren.editors.TableFieldEditor
import kotlinx.coroutines.launch

/**
 * uploadHandler and barcodeHandler may be null; they are passed unchanged to both the table body
 * and the row form.
 */
@Composable
fun FullGroupView(editor: TableFieldEditor, position: FieldPosition?, mode: Mode, showUnsupportedColumns: Boolean, onClose: () -> Unit, uploadHandler: (suspend () -> List<String>)?, barcodeHandler: (suspend () -> String)?) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This is hoisted here rather than created inside FullTableBody so that the add button's
        // coroutine can scroll the same list.
        val body = rememberLazyListState()

        // need state to trigger re-composition
        val columns = remember(editor) { editor.columns }
        // Keying remember on editor means a new editor instance brings a new column set, and
        // watching its state feeds the filter row's current filter and sort values.
        val columnsState = columns.state.watchAsState()

        val scope = rememberCoroutineScope()

        val state = editor.state.watchAsState()

        FullTableHeaderButtons(editor, onClose)

        // FILTER
        FilterRow(
            columnsState,
            columns::filter,
            columns::filter,
            columns::sort,
            columns::clearFilter
        )

        FullTableBody(editor, position, body, showUnsupportedColumns, mode, uploadHandler, barcodeHandler)

        val field = editor.field
        // The add button is hidden when the field is disabled or the view is read-only; otherwise
        // editing modes show it.
        if (!field.disabled && mode != Mode.readonly) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // animateScrollToItem is a suspend function, so it runs in the composition-bound
                // scope after append has already queued the new row.
                Button(
                    onClick = {
                        editor.rows.append()

                        scope.launch {
                            // bring the newly appended row into view
                            body.animateScrollToItem(body.layoutInfo.totalItemsCount)
                        }
                    },
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                }
            }
        }

        // state is observed here so that changes to state.form trigger re-composition
        state.form?.let { form ->
            Dialog(
                onDismissRequest = { editor.hideRowForm() },
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                // Turning off the platform default width lets this surface take 80 percent of the
                // window in both directions.
                Surface(modifier = Modifier.fillMaxSize(0.80f)) {
                    // Saving delegates to editor.submit. Closing the form and dismissing the
                    // dialog both call hideRowForm.
                    RowForm(
                        title = editor.field.title,
                        form = form,
                        columns = editor.field.columns,
                        position = position,
                        mode = mode,
                        uploadHandler,
                        barcodeHandler,
                        save = {
                            editor.submit()
                        },
                        close = { editor.hideRowForm() }
                    )
                }
            }
        }
    }
}
