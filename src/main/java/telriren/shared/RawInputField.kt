/*
 * Wraps a Material 3 OutlinedTextField with its own text state, optional numeric filtering, a
 * dimmed optional placeholder and a borderless style. Each accepted edit updates the local text,
 * then passes the new string to onChange. Focus changes go straight to onFocusChanged.
 */
package telriren.shared

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import telriren.fields.Field
import telriren.isValidNumber

@Composable
fun RawInputField(
    value: String?,
    placeholder: String? = null,
    borders: Boolean = true,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
    maxLines: Int = Int.MAX_VALUE,
    readonly: Boolean = false,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    minLines: Int = 1,
    onFocusChanged: (FocusState) -> Unit,
    columnType: Field.Type? = Field.Type.text,
) {
    // Keyed on value, so a new value from the caller resets the local text, with null becoming an
    // empty string. Between such changes, v holds what the user typed.
    var v by remember(value) { mutableStateOf(value ?: "") }

    OutlinedTextField(
        modifier = modifier
            .onFocusChanged(onFocusChanged),
        value = v,
        onValueChange = {
            if (columnType == Field.Type.number && !it.isValidNumber()) return@OutlinedTextField

            v = it
            onChange.invoke(it)
        },
        placeholder = {
            if (placeholder != null) {
                Text(
                    placeholder,
                    color = LocalContentColor.current.copy(alpha = 0.6f)
                )
            }
        },
        readOnly = readonly,
        keyboardOptions = keyboard,
        singleLine = maxLines == 1,
        minLines = minLines,
        maxLines = maxLines,
        colors = if (borders) {
            OutlinedTextFieldDefaults.colors()
        } else {
            // Only the two border colors are overridden. All other colors keep their defaults.
            OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
            )
        }
    )
}
