/*
 * Shows a text field for a barcode value that can be typed in or filled by tapping a scan icon. A
 * local state holds the shown text, seeded from the value passed in. Typing and a non-null capture
 * both write that state first and then report the new text through onChange. Capture runs as a
 * suspend call in a coroutine scope tied to this composition.
 */
package telriren.table

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import telriren.legacy_compose.generated.resources.Res
import telriren.legacy_compose.generated.resources.barcode_scanner
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
fun JoyBarcodeCell(
    value: String?,
    placeholder: String? = null,
    borders: Boolean = true,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    onCapture: (suspend () -> String?)?,
    maxLines: Int = Int.MAX_VALUE,
    readonly: Boolean = false,
    keyboard: KeyboardOptions? = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Text),
    minLines: Int = 1,
) {
    // Keyed on value, so a different value from the caller recreates the state and drops local
    // edits; a null value shows as an empty field.
    val valueState = remember(value) { mutableStateOf(value.orEmpty()) }
    // The scope is cancelled when the cell leaves composition, which also cancels a capture still
    // running.
    val scope = rememberCoroutineScope()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Without borders the outline is drawn transparent
        val colors = if (borders) OutlinedTextFieldDefaults.colors() else OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent
        )

        // The field is single-line only when maxLines is exactly 1; with maxLines 3 the text wraps
        // up to three lines, and never below minLines.
        OutlinedTextField(
            value = valueState.value,
            onValueChange = {
                valueState.value = it
                onChange(it)
            },
            modifier = Modifier.fillMaxWidth(),
            readOnly = readonly,
            placeholder = {
                if (placeholder != null) {
                    // Drawn at 60 percent of the current content colour's opacity to set it apart
                    // from real input.
                    Text(text = placeholder, color = LocalContentColor.current.copy(alpha = 0.6f))
                }
            },
            trailingIcon = {
                Icon(
                    painter = painterResource(Res.drawable.barcode_scanner),
                    contentDescription = "Scan",
                    modifier = Modifier.focusable(enabled = false).clickable(enabled = !readonly) {
                        // Launched as a coroutine because onCapture suspends, so the tap handler
                        // returns at once.
                        scope.launch {
                            // A missing onCapture or a null result ends here, leaving the current
                            // text unchanged.
                            val captured = onCapture?.invoke() ?: return@launch
                            // Writing local state before onChange keeps the scanned text visible
                            // even if the caller does not pass it back as value.
                            valueState.value = captured
                            onChange(captured)
                        }
                    },
                )
            },
            keyboardOptions = keyboard!!,
            singleLine = maxLines == 1,
            maxLines = maxLines,
            minLines = minLines,
            colors = colors,
        )
    }
}
