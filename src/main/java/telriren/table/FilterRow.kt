/*
 * Renders the filter editor for one table column, shown only while the column state holds an
 * active filter. The filter's subtype picks which input appears, and a sort toggle and a clear
 * icon follow it on the same right-aligned flowing line. The composable only reads ColumnState, so
 * the caller must update state.current from the callbacks for anything to change.
 */
package telriren.table

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import telriren.utils.Option2

/**
 * One rounded shape is shared by the row's tinted band and each control's surface, so their
 * corners match.
 */
private val shape = RoundedCornerShape(8.dp)

@Composable
fun FilterRow(
    state: ColumnState,
    onTextChange: (String) -> Unit,
    onOptionChange: (Option2?) -> Unit,
    onSort: () -> Unit,
    onClearFilter: () -> Unit,
    onCapture: (suspend () -> String)? = null
) {
    // When state.current turns null, the content stays composed during the exit animation with
    // current already null, which is why the code below falls back on null.
    AnimatedVisibility(visible = state.current != null) {
        // The bottom padding sits outside the tinted background and the 4dp padding inside it.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth().padding(bottom = 4.dp)
                .background(LocalContentColor.current.copy(alpha = 0.2f), shape)
                .padding(4.dp),
            horizontalArrangement = Arrangement.End
        ) {
            // Each input takes weight(1f), so it fills the width left beside the sort and clear
            // controls; a null or unmatched filter reaches else and shows only those controls.
            when (val current = state.current) {
                is ColumnFilter.BarcodeColumnFilter -> {
                    SearchBarcodeInput(
                        text = current.value,
                        modifier = Modifier
                            .weight(1f)
                            .background(MaterialTheme.colorScheme.surface, shape),
                        onTextChange = onTextChange,
                        onCapture = onCapture
                    )
                }

                is ColumnFilter.DropdownColumnFilter -> {
                    // The optional value becomes a list of zero or one item; removal sends null
                    // through onOptionChange, so clearing and choosing share one callback.
                    SearchDropDown(
                        options = current.column.options,
                        value = buildList { current.value?.let(::add) },
                        multiple = false,
                        readonly = false,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxRowHeight()
                            .background(MaterialTheme.colorScheme.surface, shape),
                        onAdd = onOptionChange,
                        onRemove = { onOptionChange(null) },
                    )
                }

                is ColumnFilter.MultiselectColumnFilter -> {
                    // Same single-choice setup and callbacks as the dropdown branch.
                    SearchDropDown(
                        options = current.column.options,
                        value = buildList { current.value?.let(::add) },
                        multiple = false,
                        readonly = false,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxRowHeight()
                            .background(MaterialTheme.colorScheme.surface, shape),
                        onAdd = onOptionChange,
                        onRemove = { onOptionChange(null) }
                    )
                }

                is ColumnFilter.NumberColumnFilter -> {
                    // A null number stays null rather than becoming text; edits come back as raw
                    // strings for the caller to parse.
                    SearchNumberInput(
                        text = current.value?.toString(),
                        modifier = Modifier
                            .weight(1f)
                            .background(MaterialTheme.colorScheme.surface, shape),
                        onTextChange = onTextChange
                    )
                }

                is ColumnFilter.TextColumnFilter -> {
                    SearchTextInput(
                        text = current.value,
                        modifier = Modifier
                            .weight(1f)
                            .background(MaterialTheme.colorScheme.surface, shape),
                        onTextChange = onTextChange,
                    )
                }

                else -> {}
            }
            Spacer(modifier = Modifier.width(4.dp))
            // With no active filter this shows SortingOption.None; clickable precedes background,
            // so the whole padded surface responds to taps.
            SortView(
                sort = state.current?.sort ?: SortingOption.None,
                modifier = Modifier
                    .clickable(onClick = onSort)
                    .background(MaterialTheme.colorScheme.surface, shape)
                    .padding(4.dp, vertical = 5.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // fillMaxRowHeight stretches the icon to the tallest item in its flow line.
            Icon(
                imageVector = Icons.Filled.RemoveCircleOutline,
                contentDescription = "Cancel",
                modifier = Modifier
                    .fillMaxRowHeight()
                    .clickable(onClick = onClearFilter)
                    .background(MaterialTheme.colorScheme.surface, shape)
                    .padding(4.dp, 0.dp)
            )
        }
    }
}
