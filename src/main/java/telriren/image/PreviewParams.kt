package telriren.image

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import telriren.Image

/**
 * What an image preview works with: the image URLs ([value]) and the [selected] ones, the modal's
 * state, and the upload.
 */
class PreviewParams(
    val value: MutableList<String>,
    val setModalState: (Boolean) -> Unit,
    val selected: MutableList<String>,
    val onAdded: (List<String>) -> Unit,
    val readonly: Boolean,
    val onUpload: (suspend () -> List<String>)?,
    private val scope: CoroutineScope,
) {
    fun openModal() = setModalState(true)

    fun closeModal() = setModalState(false)

    /** Uploads through [onUpload], adds the URLs it returns, then calls [done]. */
    fun onUploadHandler(done: () -> Unit) {
        val upload = onUpload ?: return
        scope.launch {
            val urls = upload()
            value.addAll(urls)
            onAdded(urls)
            done()
        }
    }
}

/** The modal's upload action: uploads unless the field is read-only. */
fun uploadClick(params: PreviewParams): () -> Unit = {
    if (!params.readonly) params.onUploadHandler {}
}

/** Selects an image URL when it is not [checked], unselects it when it is. */
fun toggleSelection(checked: Boolean, selected: MutableList<String>): (String) -> Unit = { url ->
    if (checked) selected.remove(url) else selected.add(url)
}

@Composable
fun UploadLabel(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier.border(1.dp, LocalContentColor.current.copy(alpha = 0.4f), RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Upload, contentDescription = null)
        Text("Upload")
    }
}

/** An image with a remove control while [onRemove] is given; [hasError] draws a red border. */
@Composable
fun Picture(src: String, hasError: Boolean, modifier: Modifier = Modifier, onRemove: ((String) -> Unit)?) {
    Box(modifier.fillMaxWidth().height(200.dp).border(2.dp, if (hasError) Color.Red else Color.Transparent)) {
        Image(src, src, Modifier.fillMaxWidth().height(200.dp))
        if (onRemove != null) {
            Icon(Icons.Outlined.Close, "Remove", Modifier.align(Alignment.TopEnd).padding(8.dp).clickable { onRemove(src) })
        }
    }
}

/** An image with a checkbox while [onChecked] is given; a click toggles it. */
@Composable
fun Picture(imageUrl: String, checked: Boolean, onChecked: ((String) -> Unit)?, cornerRadius: Dp, modifier: Modifier = Modifier) {
    Box(modifier.padding(4.dp).clip(RoundedCornerShape(cornerRadius)).clickable(enabled = onChecked != null) { onChecked?.invoke(imageUrl) }) {
        Image(imageUrl, imageUrl, Modifier.fillMaxWidth().height(150.dp))
        if (onChecked != null) {
            Checkbox(checked, onCheckedChange = { onChecked(imageUrl) }, Modifier.align(Alignment.TopEnd))
        }
    }
}
