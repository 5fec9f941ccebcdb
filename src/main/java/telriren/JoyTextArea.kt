/*
 * Renders a multi-line text field for a TextAreaFieldEditor, shown or hidden with animation by the
 * editor's hidden flag. Keystrokes update only local state and emit change signals, while the
 * editor's value is written through the focus callback.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.TextAreaFieldEditor
import telriren.fields.TextAreaField
import telriren.utils.rememberAutoCleaner

@Composable
fun JoyTextArea(
    editor: TextAreaFieldEditor,
    mode: Mode,
    onSignal: (Signal<String>) -> Unit,
) {
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(!hidden) {
        val field = remember(editor) {
            editor.field
        }
        // Seeded once from the field, with null shown as empty text; later changes to field.value
        // are not read while this stays composed.
        var value by remember { mutableStateOf(field.value ?: "") }
        // Rebuilt only when onSignal changes; its lambda reads the current local text each time it
        // runs.
        val focus = remember(onSignal) { FocusManager(onSignal) { editor.value = value } }
        val clean = rememberAutoCleaner(editor, value)
        Column(Modifier.fillMaxWidth()) {
            JoyFieldHead(field)
            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                value,
                {
                    value = it
                    // Each edit marks the text as not clean before the change is signalled.
                    clean.value = false
                    onSignal(Signal.Change(it))
                },
                Modifier
                    .testTag("${field.id}-body")
                    .fillMaxWidth()
                    .onFocusChanged(focus.handler),
                readOnly = field.disabled || mode == Mode.readonly,
                minLines = 5,
            )
        }
    }
}
