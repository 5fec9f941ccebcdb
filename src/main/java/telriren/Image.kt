/*
 * Loads an image from a base64 data URI or any URL on the IO dispatcher and shows it scaled to
 * fit. While loading, or after a failure, an empty box with the same modifier takes its place.
 */
package telriren

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.net.URI
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the image [data]: a "data:image/...;base64," URI or an image URL. Until it has loaded, or
 * when it can't be read, the space stays empty.
 */
@Composable
fun Image(data: String, contentDescription: String?, modifier: Modifier = Modifier) {
    val bitmap by produceState<ImageBitmap?>(null, data) {
        // runCatching turns a bad URI, a failed read or undecodable bytes into null, so the empty
        // box is shown instead of an error.
        value = withContext(Dispatchers.IO) { runCatching { decode(data) }.getOrNull() }
    }
    bitmap?.let { androidx.compose.foundation.Image(it, contentDescription, modifier, contentScale = ContentScale.Fit) }
        ?: Box(modifier)
}

@OptIn(ExperimentalEncodingApi::class)
private fun decode(data: String): ImageBitmap {
    // For a data URI only the text after the first comma is decoded, so the media type is not
    // checked.
    val bytes = if (data.startsWith("data:")) Base64.decode(data.substringAfter(",")) else URI(data).toURL().readBytes()
    return org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
}
