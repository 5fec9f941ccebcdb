/*
 * Draws a signature field as a 120 dp bordered box holding the stored signature image, and shows
 * RawSignatureInput while signing is true. Opening the pad sends Focus. A capture stores the new
 * value in the editor and in local state, then sends Change and Blur with it. A cancel sends Blur
 * with the value kept. Local state mirrors editor.value because Compose does not observe the
 * field's property.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.SignatureFieldEditor
import telriren.shared.RawSignatureInput

/** Shows the stored signature; a click opens the signature pad, whose Submit stores the new one. */
@Composable
fun JoySignatureField(editor: SignatureFieldEditor, mode: Mode, onSignal: (Signal<String>) -> Unit) {
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(visible = !hidden) {
        val field = editor.field
        var value by remember(editor) { mutableStateOf(editor.value) }
        var signing by remember { mutableStateOf(false) }
        // Readonly covers both a disabled field and readonly mode. It disables the click and hides
        // the Sign prompt.
        val readonly = field.disabled || mode == Mode.readonly
        Column(Modifier.testTag(field.id).fillMaxWidth()) {
            JoyFieldHead(field)
            Box(
                Modifier.testTag("${field.id}-body")
                    .fillMaxWidth()
                    .height(120.dp)
                    .border(1.dp, LocalContentColor.current.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .clickable(enabled = !readonly) {
                        signing = true
                        // Focus is sent when the pad opens, pairing with the Blur that either pad
                        // callback sends.
                        onSignal(Signal.Focus)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Image accepts the data URI or URL stored in value. With no value, an editable
                // field prompts Sign and a readonly one stays blank.
                value?.let { Image(it, "signature", Modifier.fillMaxSize()) } ?: Text(if (readonly) "" else "Sign")
            }
        }
        // Both callbacks clear signing, which removes the pad from composition.
        if (signing) {
            RawSignatureInput(
                onCaptured = {
                    editor.value = it
                    value = it
                    signing = false
                    onSignal(Signal.Change(it))
                    onSignal(Signal.Blur(it))
                },
                onCanceled = {
                    signing = false
                    onSignal(Signal.Blur(value))
                },
                title = field.title,
                required = field.required,
                url = value,
                testTagId = field.id,
            )
        }
    }
}
