/*
 * Renders a form text field for barcodes that can also be filled by a scan. JoyBarcodeField hides
 * itself while the editor's hidden flag is set, shows the field header and hands the field's value
 * to RawBarcodeField, writing each edit back to field.value. RawBarcodeField keeps its own text
 * state, which is reset whenever the incoming value changes. Its trailing scanner icon runs the
 * optional capture callback in a coroutine, and a non-null result is reported through onChange
 * just like typed text.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.BarcodeFieldEditor
import telriren.legacy_compose.generated.resources.Res
import telriren.legacy_compose.generated.resources.barcode_scanner
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun JoyBarcodeField(page: Page, editor: BarcodeFieldEditor, mode: Mode, onCapture: (suspend (FieldEvent) -> String?)? = null) {
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(visible = !hidden) {
        Column(Modifier.testTag(editor.field.id).fillMaxWidth()) {
            val field = remember(editor) { editor.field }
            JoyFieldHead(field)
            Spacer(Modifier.height(2.dp))
            // Mirrors field.value in Compose state so each edit recomposes and reaches
            // RawBarcodeField as a new value. Keying on editor reseeds it when a different editor
            // is shown.
            var value by remember(editor) { mutableStateOf(field.value) }
            // Scanning is only offered when a capture handler is provided
            val barcodeHandler: (suspend () -> String?)? = if (onCapture != null) {
                // Remembered on field, page and onCapture so recompositions reuse the same lambda
                // while they are unchanged; each scan wraps this field and page in a FieldEvent.
                remember(field, page, onCapture) { suspend { onCapture(FieldEvent(field, page)) } }
            } else null
            // Typing and scanning both land here and update the model and local state together.
            // The field turns read-only when the field is disabled or the mode is readonly.
            RawBarcodeField(value, onChange = {
                field.value = it
                value = it
            }, modifier = Modifier.testTag("${field.id}-body").fillMaxWidth(), onCapture = barcodeHandler, maxLines = 1, readonly = (field.disabled || mode == Mode.readonly)
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
fun RawBarcodeField(
    value: String?, placeholder: String? = null, borders: Boolean = true, onChange: (String) -> Unit, modifier: Modifier = Modifier, onCapture: (suspend () -> String?)?, maxLines: Int = Int.MAX_VALUE, readonly: Boolean = false, keyboard: KeyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Text), minLines: Int = 1
) {
    // Keyed on value, so a new value from the caller replaces local text. A null value shows as
    // empty.
    var text by remember(value) { mutableStateOf(value ?: "") }
    val scope = rememberCoroutineScope()
    Box(modifier) {
        val colors = if (borders) OutlinedTextFieldDefaults.colors() else OutlinedTextFieldDefaults.colors(
            unfocusedBorderColor = Color.Transparent, focusedBorderColor = Color.Transparent
        )
        // singleLine is set only when maxLines is exactly 1; the default Int.MAX_VALUE allows
        // wrapping.
        OutlinedTextField(text, onValueChange = {
            text = it
            onChange.invoke(it)
        }, Modifier.fillMaxWidth().padding(4.dp), readOnly = readonly, placeholder = {
            placeholder?.let {
                Text(it, color = LocalContentColor.current.copy(alpha = 0.6f))
            }
        }, trailingIcon = { Icon(painterResource(Res.drawable.barcode_scanner), contentDescription = "Scan", Modifier.focusable(false).clickable(enabled = !readonly) {
            // The scope is tied to this composition, so a pending capture is cancelled if the
            // field leaves the screen. A null result leaves the text untouched.
            scope.launch {
                onCapture?.let {
                    it()?.let { value ->
                        text = value
                        onChange(text)
                    }
                }
            }
        }) }, keyboardOptions = keyboard, singleLine = (maxLines == 1), maxLines = maxLines, minLines = minLines, colors = colors)
    }
}
