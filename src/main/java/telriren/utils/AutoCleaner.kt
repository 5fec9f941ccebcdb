package telriren.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import telriren.editors.ValueEditor

/**
 * The "clean" flag of a field's pending edit. An edit sets it to false; once [value] has stayed the
 * same for a short pause it is stored in [editor] and the flag is clean again.
 */
@Composable
fun <T> rememberAutoCleaner(editor: ValueEditor<T>, value: T): MutableState<Boolean> {
    val clean = remember(editor) { mutableStateOf(true) }
    LaunchedEffect(editor, value, clean.value) {
        if (!clean.value) {
            delay(500)
            editor.value = value
            clean.value = true
        }
    }
    return clean
}
