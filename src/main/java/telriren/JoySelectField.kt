/*
 * Shows a field's options as a bordered list, with radio buttons when the field takes one choice
 * and checkboxes when it takes several. It animates the list out while the editor reports it
 * hidden. JoySelectField keeps a local list of selected option ids, seeded from the editor. Each
 * click updates the editor and that list, then sends the whole list through onSignal as a change.
 * JoyOption draws one row and labels its parts with a selected or unselected prefix.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.MultiSelectFieldEditor
import telriren.utils.Option2

@Composable
fun JoySelectField(
    editor: MultiSelectFieldEditor,
    mode: Mode,
    onSignal: (Signal<List<String>>) -> Unit
) {

    val hidden = editor.hidden.watchAsState()
    // Content is composed only while shown or still animating out.
    AnimatedVisibility(visible = !hidden) {

        // These are keyed on editor, so a new editor instance recomputes field, the visible
        // options and the starting selection. Deleted options are left out, and their ids never
        // get a row.
        val field = remember(editor) { editor.field }
        val options = remember(editor) { editor.options.filter { !it.deleted } }
        // A snapshot state list, so contains() below recomposes rows whenever ids are added or
        // removed.
        val values = remember(editor) { mutableStateListOf(*editor.selected().map { it.id }.toTypedArray()) }

        // Keyed on onSignal, with an empty trailing lambda. Its handler receives the Surface's
        // focus changes.
        val focus = remember(onSignal) { FocusManager(onSignal) {} }

        Column(Modifier.fillMaxWidth()) {

            JoyFieldHead(field)

            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("${field.id}-body")
                    .onFocusChanged(focus.handler),
                shape = RoundedCornerShape(8.dp),
                color = Color.Transparent,
                border = BorderStroke(2.dp, LocalContentColor.current.copy(alpha = 0.1f))
            ) {

                // multi decides both the control shape and whether selecting clears earlier
                // choices.
                val multiple = field.multi

                Column(Modifier.padding(vertical = 7.dp)) {

                    options.forEachIndexed { index, option ->

                        JoyOption(
                            label = option.value,
                            selected = values.contains(option.id),
                            square = multiple,
                            onClick = {
                                if (field.disabled || mode == Mode.readonly) return@JoyOption
                                if (values.contains(option.id)) {

                                    editor.unselect(option)
                                    values.remove(option.id)

                                } else {

                                    // In single mode, clearing before adding leaves exactly one
                                    // id. For example, [a] becomes [b] when b is clicked.
                                    editor.select(option)
                                    if (!multiple) values.clear()
                                    values.add(option.id)

                                }
                                onSignal(Signal.Change(values.toList()))
                            },
                            modifier = Modifier.semantics { contentDescription = option.value }
                        )

                        // Dividers go only between rows, so three options get two dividers.
                        if (index != options.size - 1) {

                            Spacer(
                                Modifier
                                    .fillMaxWidth()
                                    .height(1.dp)
                                    .background(LocalContentColor.current.copy(alpha = 0.1f))
                            )

                        }

                    }

                }

            }

        }

    }

}

/**
 * Draws one tappable row: a checkbox or radio, a gap, then the label.
 */
@Composable
private fun JoyOption(
    label: String,
    selected: Boolean,
    square: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Gives "selected" or "unselected". For example, an unselected label Red produces
        // "unselected Red checkbox".
        val prefix = remember(selected) { (if (selected) "" else "un") + "selected" }

        if (square) {

            // A null onCheckedChange leaves the box display-only, so taps are handled by the Row's
            // clickable.
            Checkbox(
                checked = selected,
                onCheckedChange = null,
                modifier = Modifier.semantics { contentDescription = "$prefix $label checkbox" }
            )

        } else {

            // Like the checkbox, the radio passes clicks to the Row.
            RadioButton(
                selected = selected,
                onClick = null,
                modifier = Modifier.semantics { contentDescription = "$prefix $label radio" }
            )

        }

        Spacer(Modifier.width(7.dp))

        Text(text = label, modifier = Modifier.semantics { contentDescription = "$prefix $label value" })

    }

}
