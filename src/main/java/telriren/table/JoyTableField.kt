/*
 * Shows a table field as a compact preview that can open into a near-full-screen dialog, and hides
 * everything while the editor's hidden flag is set. A local view state switches between small and
 * large: the preview's expand callback sets large, and dismissing or closing the dialog sets
 * small.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cinematic.watchAsState
import telriren.FieldEvent
import telriren.Mode
import telriren.Page
import telriren.editors.TableFieldEditor

@Composable fun JoyTableField(
    editor: TableFieldEditor,
    page: Page,
    previewRows: Int,
    mode: Mode,
    onUpload: (suspend (FieldEvent) -> List<String>)?,
    onCapture: (suspend (FieldEvent) -> String)?,
    showUnsupportedColumns: Boolean,

    ) = AnimatedVisibility(!editor.hidden.watchAsState()) {
    var view by remember { mutableStateOf(UIView.small) }
    // Only the count of selected rows reaches the preview, and reading it through watchAsState
    // recomposes when the row state changes.
    val selected = editor.rows.state.watchAsState().selected
    // Null when the page has no position for this field; displayType is then null and the tabular
    // view is chosen.
    val position = page.positions.find { it.field == editor.field.id }
    // The preview is keyed on the current view so it is recreated when switching between small and large
    key(view) { Preview(editor, position, previewRows, selected.size) { view = UIView.large } }
    // The FieldEvent is built each time the handler runs, and the handler stays null when no
    // callback was supplied.
    val uploadHandler: (suspend () -> List<String>)? = if (onUpload != null) { { onUpload(FieldEvent(editor.field, page)) } } else null
    val barcodeHandler: (suspend () -> String)? = if (onCapture != null) { { onCapture(FieldEvent(editor.field, page)) } } else null
    // With usePlatformDefaultWidth off, the dialog drops the platform width limit, so the surface
    // can fill 95% of the window.
    AnimatedVisibility(view == UIView.large, Modifier.testTag("${editor.field.id}-large"),
        enter = slideIn { IntOffset.Zero }
    ) { Dialog({ view = UIView.small }, DialogProperties(usePlatformDefaultWidth = false)) { Surface(Modifier.fillMaxSize(.95f)) { when (position?.displayType) {
        "inputGroup" -> FullGroupView (editor, position, mode, showUnsupportedColumns, { view = UIView.small }, uploadHandler, barcodeHandler)
        else -> FullTabularView(editor, position, mode, showUnsupportedColumns, { view = UIView.small }, uploadHandler, barcodeHandler)
    } } } }
}
