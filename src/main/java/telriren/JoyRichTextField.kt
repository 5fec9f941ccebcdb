/*
 * Shows a rich text field's heading and its stored value as plain text, animating in and out as
 * the editor's hidden flag changes.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cinematic.watchAsState
import telriren.editors.RichTextFieldEditor

/** Shows a rich text field's content. */
@Composable
fun JoyRichTextField(editor: RichTextFieldEditor) {
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(visible = !hidden) {
        val field = editor.field
        Column(Modifier.testTag(field.id).fillMaxWidth()) {
            JoyFieldHead(field)
            // The value is shown as-is, with no formatting applied; null shows as empty.
            Text(field.value ?: "", Modifier.testTag("${field.id}-body"))
        }
    }
}
