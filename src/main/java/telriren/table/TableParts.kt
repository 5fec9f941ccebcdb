/*
 * Provides the building blocks of a table field's view: a fixed column width for each field type,
 * a scroll to the newest row, a sort-direction icon, and three single-line search inputs labelled
 * "Search". The search inputs differ only in the field they wrap: plain text, decimal, or barcode
 * capture.
 */
package telriren.table

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import telriren.RawBarcodeField
import telriren.editors.TableFieldEditor
import telriren.fields.Field
import telriren.shared.RawInputField

/** How a table field shows: its preview in the form, or the large view in a dialog. */
enum class UIView { small, large }

@Composable
fun rememberTelrirenTextMeasurer(): TextMeasurer = rememberTextMeasurer()

/** The width of a column of [type], with room for the values of its kind. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun colWidth(type: Field.Type, compact: Boolean, measurer: TextMeasurer): Dp = when (type) {
    // Only the type decides the width; compact and measurer play no part, so any type not listed
    // here gets 180 dp.
    Field.Type.number -> 140.dp
    Field.Type.date -> 220.dp
    Field.Type.image -> 200.dp
    else -> 180.dp
}

/** Scrolls [state] to the last row added, when the filters show it. */
suspend fun scrollToNewRow(state: LazyListState, editor: TableFieldEditor) {
    val rows = editor.rows.state.value
    // The newest row is looked up in the filtered list when one exists, e.g. five rows with the
    // filter keeping rows 2 and 5 gives index 1; it gives -1 when the filter hides that row or
    // there are no rows.
    val index = (rows.filtered ?: rows.haystack).indexOf(rows.haystack.lastOrNull())
    // A -1 index means the row is not shown, so no scroll takes place.
    if (index >= 0) state.animateScrollToItem(index)
}

@Composable
fun SortView(sort: SortingOption, modifier: Modifier = Modifier) {
    val icon = when (sort) {
        SortingOption.None -> Icons.Filled.SwapVert
        SortingOption.Ascending -> Icons.Filled.ArrowUpward
        SortingOption.Descending -> Icons.Filled.ArrowDownward
    }
    // The description comes from the enum name, e.g. "Sort Ascending".
    Icon(icon, contentDescription = "Sort ${sort.name}", modifier)
}

@Composable
fun SearchTextInput(text: String?, modifier: Modifier = Modifier, onTextChange: (String) -> Unit) =
    RawInputField(text, "Search", false, modifier, onTextChange, maxLines = 1, onFocusChanged = {})

/**
 * This input asks for a decimal keyboard and passes the number column type to the field.
 */
@Composable
fun SearchNumberInput(text: String?, modifier: Modifier = Modifier, onTextChange: (String) -> Unit) = RawInputField(
    text, "Search", false, modifier, onTextChange, maxLines = 1,
    keyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal), onFocusChanged = {}, columnType = Field.Type.number,
)

@Composable
fun SearchBarcodeInput(text: String?, modifier: Modifier = Modifier, onTextChange: (String) -> Unit, onCapture: (suspend () -> String)?) =
    RawBarcodeField(text, "Search", false, onTextChange, modifier, onCapture, maxLines = 1)
