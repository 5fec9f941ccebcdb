/*
 * JoyDropField draws a dropdown field as its heading above a bordered box holding RawDropField. It
 * turns a pick into a write on the editor, a redraw and a Change signal with the option's id.
 * RawDropField is the shared menu: a clickable row showing the chosen values that opens a
 * DropdownMenu of options. JoyPageSelector also uses it for pages.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.DropdownFieldEditor
import telriren.utils.Option

/** A dropdown field: one option picked from a menu. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun JoyDropField(editor: DropdownFieldEditor, mode: Mode, grid: Boolean, onSignal: (Signal<String>) -> Unit) {
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(visible = !hidden) {
        val field = editor.field
        // Deleted options are filtered out of the menu once per editor, while selected() searches
        // every option. A stored id of a deleted option therefore still shows its value but cannot
        // be picked again.
        val options = remember(editor) { editor.options.filter { !it.deleted } }
        // A local copy of the selection, because field.value is a plain property that Compose does
        // not observe. It is keyed on the editor, so a new editor starts from its own value.
        var selected by remember(editor) { mutableStateOf(editor.selected()) }
        // A disabled field or readonly mode keeps the menu from opening.
        val enabled = !field.disabled && mode != Mode.readonly
        Column(Modifier.testTag(field.id).fillMaxWidth()) {
            JoyFieldHead(field)
            Surface(
                modifier = Modifier.fillMaxWidth().testTag("${field.id}-body"),
                shape = RoundedCornerShape(8.dp),
                color = Color.Transparent,
                border = BorderStroke(2.dp, LocalContentColor.current.copy(alpha = 0.1f)),
            ) {
                // listOfNotNull shows empty text when nothing is picked. The editor is written
                // before local state and the signal, so listeners already see the new value.
                RawDropField(options, listOfNotNull(selected), enabled, multiple = false, clearable = false, onSelect = {
                    editor.select(it)
                    selected = it
                    onSignal(Signal.Change(it.id))
                })
            }
        }
    }
}

/**
 * Shows the selected options' values and, while [enabled], opens a menu of [options] on a click;
 * [onSelect] gets the option picked there.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun RawDropField(
    options: List<Option>,
    selectedOptions: List<Option>,
    enabled: Boolean,
    multiple: Boolean,
    clearable: Boolean,
    onSelect: (Option) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth().clickable(enabled) { expanded = true }.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picked values are joined with commas: for example, Red and Blue give "Red, Blue".
            Text(selectedOptions.joinToString(", ") { it.value }, Modifier.weight(1f))
            Icon(Icons.Filled.ArrowDropDown, contentDescription = "Open")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // In single mode the menu closes before onSelect runs. In multiple mode it stays open
            // and marks each selected option with a check.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.value) },
                    onClick = {
                        if (!multiple) expanded = false
                        onSelect(option)
                    },
                    leadingIcon = if (multiple && option in selectedOptions) {
                        { Icon(Icons.Filled.Check, contentDescription = "selected") }
                    } else null,
                )
            }
        }
    }
}
