/*
 * Compose number inputs. JoyNumberField keeps the typed text in local state and, on each accepted
 * keystroke, writes the parsed Double into the field and emits a change signal; the editor gets
 * its value only through the callback passed to FocusManager. RawNumberField is a stateless
 * wrapper over RawInputField that shows a Double as plain decimal text and passes on only text
 * that parses. isValidNumber screens each keystroke before any state changes.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType

import cinematic.watchAsState

import com.ionspin.kotlin.bignum.decimal.BigDecimal

import telriren.editors.NumberFieldEditor
import telriren.fields.Field
import telriren.shared.RawInputField
import telriren.utils.rememberAutoCleaner

@Composable
internal fun JoyNumberField(
    editor: NumberFieldEditor,
    mode: Mode,
    onSignal: (Signal<Double>) -> Unit
) {
    // When hidden becomes true, AnimatedVisibility animates the whole field out.
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(visible = !hidden) {
        val field = remember(editor) { editor.field }

        // The text is held apart from the Double so that such partial input survives. Keyed on
        // editor, so switching editors resets the text to that field's stored value.
        var value by remember(editor) { mutableStateOf(field.value?.toString() ?: "") }

        var clean by rememberAutoCleaner(editor, value.toDoubleOrNull())

        // Keyed on onSignal and editor, so it is not rebuilt on each keystroke; the lambda reads
        // the value delegate when called, so it sees the latest text.
        val focus = remember(onSignal, editor) {
            FocusManager(onSignal) {
                editor.value = value.toDoubleOrNull()
            }
        }

        Column(modifier = Modifier.fillMaxWidth()) {
            JoyFieldHead(field = field)

            OutlinedTextField(
                value = value,
                onValueChange = { newValue ->
                    if(!newValue.isValidNumber()){
                        // The new text is dropped, so the field keeps showing the previous text.
                        return@OutlinedTextField
                    }
                    value = newValue
                    field.value = newValue.toDoubleOrNull()
                    clean = false
                    onSignal(Signal.Change(newValue.toDoubleOrNull()))
                },
                modifier = Modifier
                    .testTag(field.id + "-body")
                    .fillMaxWidth()
                    .onFocusChanged(focus.handler),
                readOnly = (field.disabled || mode == Mode.readonly),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            )
        }
    }
}

@Composable
fun RawNumberField(
    value: Double?,
    placeholder: String? = null,
    borders: Boolean = true,
    modifier: Modifier = Modifier,
    onChange: (Double) -> Unit = {},
    maxLines:Int = Int.MAX_VALUE,
    readonly: Boolean = false,
    minLines: Int = 3,
    onFocusChanged: (FocusState) -> Unit = {}
) {
    // A null value is shown as zero, and plain-string form avoids exponent notation.
    RawInputField(
        value = BigDecimal.fromDouble(value ?: 0.0).toPlainString(),
        placeholder = placeholder,
        borders = borders,
        modifier = modifier,
        onChange = { it.toDoubleOrNull()?.let(onChange) },
        maxLines = maxLines,
        readonly = readonly,
        keyboard = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Decimal),
        minLines = minLines,
        onFocusChanged = onFocusChanged,
        columnType = Field.Type.number
    )
}

/**
 * An empty string returns true, so clearing the field is allowed; order is not checked, so "--1"
 * passes too.
 */
fun String.isValidNumber(): Boolean {
    // Allow only digits, decimal point, minus sign, and commas
    return this.all { it.isDigit() || it == '.' || it == '-' || it == ',' }
}
