package telriren.image

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cinematic.watchAsState
import telriren.JoyFieldHead
import telriren.Mode
import telriren.Signal
import telriren.editors.ImageFieldEditor
import telriren.utils.Attachment

/**
 * JoyImageField - Complete image field with header and upload functionality.
 *
 * Combines:
 * 1. JoyFieldHead
 * 2. RawImageField (image list with upload, add and remove)
 *
 * Hidden while the editor's hidden state is true.
 *
 * @param editor ImageFieldEditor instance
 * @param mode Field mode (fill or readonly)
 * @param onUpload Suspend function to handle image upload (returns the uploaded URLs)
 * @param onSignal Callback for field events
 */
@Composable
fun JoyImageField(
    editor: ImageFieldEditor,
    mode: Mode,
    onUpload: (suspend () -> List<String>)? = null,
    onSignal: (Signal<List<Attachment>>) -> Unit
) {
    // Recomposes whenever the editor's hidden state changes, driving the show and hide animation.
    val isHidden = editor.hidden.watchAsState()

    AnimatedVisibility(visible = !isHidden) {
        // Cached per editor instance; a new editor makes this read its field again, and leaving
        // the hidden state discards the cache once the exit animation ends.
        val field = remember(editor) { editor.field }

        // Read on every recomposition, so the list follows the editor rather than the cached
        // field.
        val images = editor.value
        // Read-only mode disables editing even when the field itself is enabled.
        val readonly = field.disabled || mode == Mode.readonly

        Column(modifier = Modifier.fillMaxWidth()) {
            // JoyFieldHead
            JoyFieldHead(
                field = field
            )

            Spacer(modifier = Modifier.height(4.dp))

            // RawImageField with individual image removal
            RawImageField(
                id = field.id,
                title = field.title,
                uploaded = images,
                readonly = readonly,
                onUpload = onUpload,
                onDialog = { },
                onAdded = { newImage ->
                    editor.add(newImage)
                    onSignal(Signal.Change(field.value))
                },
                onRemoved = { imageId ->
                    editor.remove(imageId)
                    onSignal(Signal.Change(field.value))
                },
                preview = { params ->
                    FirstImagePreview(
                        id = field.id,
                        params = params,
                        onFocus = { focused ->
                            onSignal(
                                if (focused?.hasFocus == true) {
                                    // Gaining focus sends Focus; losing it sends Blur with a Unit
                                    // payload, since neither event carries a field value.
                                    Signal.Focus
                                } else {
                                    Signal.Blur(Unit)
                                }
                            )
                        },
                        onRemove = { imageId ->
                            editor.remove(imageId)
                            onSignal(Signal.Change(field.value))
                        }
                    )
                }
            )
        }
    }
}
