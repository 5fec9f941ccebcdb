package telriren.utils

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.input.pointer.pointerInput
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Reports a pointer drawing: its start, each position it moves through, and its end. */
fun Modifier.onDrawing(started: () -> Unit, ended: () -> Unit, moved: (Offset) -> Unit): Modifier = pointerInput(Unit) {
    detectDragGestures(
        onDragStart = {
            started()
            moved(it)
        },
        onDragEnd = ended,
        onDragCancel = ended,
    ) { change, _ -> moved(change.position) }
}

/** The bitmap encoded as PNG. */
fun toByteArray(bitmap: ImageBitmap): ByteArray =
    Image.makeFromBitmap(bitmap.asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)!!.bytes
