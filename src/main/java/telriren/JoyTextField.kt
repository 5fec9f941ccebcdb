/*
 * Shows a single-line text input for a TextFieldEditor, with a header and spacing, and animates it
 * out while the editor's hidden flag is set. Each keystroke updates field.value and the local
 * text, clears the clean flag and emits a Change signal. editor.value is written only by the
 * callback handed to FocusManager, which receives the field's focus events. RawTextField passes
 * sentence-capitalizing keyboard options on to RawInputField.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.editors.TextFieldEditor
import telriren.shared.RawInputField
import telriren.utils.rememberAutoCleaner

@Composable
internal fun JoyTextField(editor: TextFieldEditor, mode: Mode, onSignal: (Signal<String>) -> Unit) {
	val hidden = editor.hidden.watchAsState()

	AnimatedVisibility(visible = !hidden) {
		Column(Modifier.testTag(editor.field.id).fillMaxWidth()) {
			val field = remember(editor) { editor.field }
			JoyFieldHead(field)
			Spacer(modifier = Modifier.height(2.dp))

			// Keyed on editor, so a new editor restarts from its field's value instead of keeping
			// the old text.
			var value by remember(editor) { mutableStateOf(field.value) }
			// The callback reads the delegated value when it runs, so it copies the latest text
			// rather than the text at creation.
			val focus = remember(onSignal, editor) { FocusManager(onSignal) { editor.value = value } }
			var clean by rememberAutoCleaner(editor, value)
			// The input is read-only when the field is disabled or the mode is readonly.
			RawTextField(
				value = value,
				borders = true,
				modifier = Modifier.testTag(field.id + "-body").fillMaxWidth(),
				onChange = {
					field.value = it
					clean = false
					value = it
					onSignal(Signal.Change(value))
				},
				maxLines = 1,
				readonly = field.disabled || mode == Mode.readonly,
				onFocusChanged = focus.handler
			)
			Spacer(modifier = Modifier.height(8.dp))
		}
	}
}

@Composable
internal fun RawTextField(
	value: String?,
	placeholder: String? = null,
	borders: Boolean = true,
	modifier: Modifier = Modifier,
	onChange: (String) -> Unit,
	maxLines: Int = Int.MAX_VALUE,
	readonly: Boolean = false,
	minLines: Int = 1,
	onFocusChanged: (FocusState) -> Unit
) {
	// Arguments are positional, so their order must match RawInputField's parameter list.
	RawInputField(
		value, placeholder, borders, modifier, onChange, maxLines, readonly,
		KeyboardOptions.Default.copy(capitalization = KeyboardCapitalization.Sentences),
		minLines, onFocusChanged,
	)
}
