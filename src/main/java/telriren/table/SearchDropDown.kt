/*
 * Renders a row showing the chosen options as text, with a dropdown menu that lists every option
 * for picking one or several. The selection lives in a local state list, seeded from value by
 * matching ids against options and rebuilt whenever value or options change. Tapping a menu item
 * calls onClick, then onRemove or onAdd, and only then updates the local list, so callbacks run
 * before the list changes. When readonly is true, the menu stays closed whatever expanded holds.
 */
package telriren.table

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import telriren.utils.Option2

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchDropDown(
    options: List<Option2>,
    value: List<Option2>?,
    readonly: Boolean,
    multiple: Boolean,
    modifier: Modifier = Modifier,
    onClick: ((Option2) -> Unit?)? = null,
    onAdd: ((Option2) -> Unit?)? = null,
    onRemove: ((Option2) -> Unit?)? = null
) {
    var expanded by remember {
        mutableStateOf(false)
    }
    // Each incoming entry is swapped for the options element with the same id, so later contains
    // and remove calls work on the same objects the menu iterates. For example, value with ids 3
    // and 9 against options with ids 1 to 5 yields only the option with id 3. A null value gives
    // an empty list.
    val values = remember(value,options) {
        val initVal = value?.mapNotNull {
            options.firstOrNull { option -> option.id == it.id }
        } ?: listOf()
        mutableStateListOf(*initVal.toTypedArray())
    }

    ExposedDropdownMenuBox(
        expanded = (readonly.not() && expanded),
        onExpandedChange = remember(readonly) {
            {
                // Requests to open are ignored while readonly, so the menu cannot be opened from
                // the anchor.
                expanded = readonly.not() && it
            }
        },
        modifier = modifier
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp)
                .menuAnchor(MenuAnchorType.PrimaryEditable)
                .clickable(
                    enabled = false,
                    onClick = remember(readonly) {
                        {
                            expanded = readonly.not()
                        }
                    }
                ),
            horizontalArrangement = if (values.isNotEmpty()) Arrangement.SpaceBetween else Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows each selected option's value joined by ", ", for example "Red, Blue".
            Text(text = values.joinToString(", ") { it.value })
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
        }
        ExposedDropdownMenu(
            expanded = readonly.not() && expanded,
            onDismissRequest = remember {
                {
                    expanded = false
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            options.forEach { option ->
                val itemModifier=Modifier.semantics(false, properties = remember(option) {
                    {
                        contentDescription = option.value
                    }
                })
                // The remember keys include the callbacks and multiple, so a new lambda is built
                // whenever any of them changes.
                DropdownMenuItem(text = { Text(text = option.value) }, onClick = remember(
                    onClick,
                    option, values, multiple, onRemove, onAdd
                ) {
                    {
                        onClick?.invoke(option)
                        // Tapping an already selected option always deselects it, even in single
                        // mode, which can leave nothing selected.
                        if (values.contains(option)) {
                            onRemove?.invoke(option)
                            values.remove(
                                option
                            )
                        } else {
                            // Single selection replaces any previous choice
                            if (multiple.not()) {
                                // The cleared choice gets no onRemove call; only onAdd fires for
                                // the new one.
                                values.clear()
                            }
                            onAdd?.invoke(option)
                            values.add(option)
                        }
                        // Single mode closes the menu after every pick, while multiple mode keeps
                        // it open for further toggles.
                        if (multiple.not()) {
                            expanded = false
                        }
                    }
                },modifier=itemModifier, leadingIcon = {
                    if (values.contains(option) && multiple) {
                        Icon(imageVector = Icons.Default.Check, contentDescription = "selected")
                    }
                })
            }
        }
    }
}
