/*
 * Shows a full-screen dialog where the user draws a signature, or sees an existing image taken
 * from url, and on submit returns the drawing as a base64 PNG data URI or null. Pointer callbacks
 * from onDrawing add offsets to points while a stroke is in progress, and when the stroke ends
 * they are turned into a Path and added to paths. Undo and Redo move whole paths between paths and
 * a local redo list. The on-screen Canvas and the submit bitmap both go through drawSignature, so
 * the encoded image matches what was shown. Submit depends on signatureSize, which the first
 * Canvas draw records.
 */
package telriren.shared

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import telriren.Image
import telriren.JoyRawTitle
import telriren.utils.onDrawing
import telriren.utils.toByteArray
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

@OptIn(ExperimentalEncodingApi::class)
@Composable
fun RawSignatureInput(
    onCaptured: (String?) -> Unit,
    onCanceled: () -> Unit,
    title: String,
    required: Boolean,
    modifier: Modifier = Modifier,
    url: String? = null,
    testTagId: String = ""
) {

    // Image data or URL shown until the user draws; it starts as url and is set to null only by a
    // confirmed delete.
    var value by remember { mutableStateOf(url) }

    // Offsets of the stroke being drawn right now; they become one Path in paths when the stroke
    // ends.
    val points = remember { mutableStateListOf<Offset>() }
    var drawing by remember { mutableStateOf(false) }
    // Set only by a confirmed delete, so an empty submit calls onCaptured(null) after a delete but
    // does nothing when the user simply drew nothing.
    var cleared by remember { mutableStateOf(false) }
    val paths = remember { mutableStateListOf<Path>() }
    var text by remember { mutableStateOf("") }

    val resolver = LocalFontFamilyResolver.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // Built again on each recomposition from the current font resolver, density and direction, and
    // shared by the on-screen draw and the bitmap draw.
    val measurer = TextMeasurer(resolver, density, layoutDirection)
    // Pixel size of the drawing Canvas, taken on its first draw and used as the bitmap size on
    // submit; while it is null, a non-empty submit does nothing.
    var signatureSize: Size? by remember { mutableStateOf(null) }
    val color = Color.Black
    val style =
        LocalTextStyle.current.copy(
            color = color,
            fontSize = 60.sp,
            fontFamily = FontFamily.Cursive
        )

    // Turning off the platform default width lets the Surface fill the whole window width.
    Dialog(
        onDismissRequest = onCanceled,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier =
                modifier
                    .testTag("$testTagId-capture")
                    .padding(horizontal = 8.dp, vertical = 16.dp)
                    .fillMaxSize()
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        JoyRawTitle(title, required)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Remembered inside this Row, so undone strokes stay for the life of the
                        // dialog and are emptied only by a confirmed delete.
                        val redo = remember { mutableStateListOf<Path>() }
                        var deleting by remember { mutableStateOf(false) }

                        // Undo shows only when strokes exist, no text is set and no delete
                        // confirmation is pending.
                        if (text.isEmpty() && paths.isNotEmpty() && !deleting) {
                            IconButton(
                                onClick = {
                                    paths.last().let {
                                        // The same Path object moves to redo, so Redo puts the
                                        // stroke back exactly as it was.
                                        redo.add(it)
                                        paths.remove(it)
                                    }
                                }
                            ) {
                                Text("Undo", fontSize = 10.sp)
                            }
                        }
                        if (text.isEmpty() && redo.isNotEmpty() && !deleting) {
                            IconButton(
                                onClick = {
                                    redo.last().let {
                                        paths.add(it)
                                        redo.remove(it)
                                    }
                                }
                            ) {
                                Text("Redo", fontSize = 10.sp)
                            }
                        }
                        // Delete is hidden only when there is nothing to remove: no image, no
                        // strokes and no text.
                        if (!(value == null && paths.isEmpty() && text.isEmpty())) {
                            // Confirming clears the image, strokes, undone strokes and text. It also
                            // sets cleared so a later empty submit reports null.
                            DeleteOption(
                                deleting = deleting,
                                onDelete = { deleting = true },
                                onConfirm = {
                                    value = null
                                    paths.clear()
                                    redo.clear()
                                    text = ""
                                    cleared = true
                                    deleting = false
                                },
                                onCanceled = { deleting = false },
                                testTagId = testTagId
                            )
                        }
                    }
                }
                // started sets drawing, moved adds offsets only while drawing, and ended turns the
                // points into a Path before clearing them; clearing first would add an empty
                // stroke.
                Box(
                    modifier =
                        Modifier.onDrawing(
                            started = { drawing = true },
                            ended = {
                                drawing = false
                                paths.add(toPath(points))
                                points.clear()
                            },
                            moved = { if (drawing) points.add(it) }
                        )
                            .fillMaxWidth()
                            .height(200.dp)
                            .border(
                                width = 1.dp,
                                color = Color.White,
                                shape = RoundedCornerShape(4.dp)
                            )
                ) {
                    // The existing image stays visible only until a stroke starts; once drawing is
                    // true, or any path or text exists, the Canvas replaces it.
                    if (value != null && !drawing && paths.isEmpty() && text.isEmpty()) {
                        // value is a delegated var, so the compiler cannot smart-cast it and !! is
                        // needed even after the null check.
                        Image(
                            data = value!!,
                            contentDescription = value!!,
                            modifier =
                                Modifier.fillMaxWidth()
                                    .heightIn(min = 200.dp, max = 400.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White)
                        )
                    } else {
                        Canvas(
                            modifier =
                                Modifier.fillMaxWidth()
                                    .height(200.dp)
                                    .background(Color.White),
                        ) {
                            // Recorded only once, so a later change in canvas size does not update
                            // the bitmap size used on submit.
                            if (signatureSize == null) signatureSize = size
                            // Draws the finished strokes plus the stroke still in progress, or the
                            // text if there is any.
                            drawSignature(this, measurer, style, paths, points, text, color)
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        modifier = Modifier.testTag("${testTagId}-capture-cancel"),
                        onClick = onCanceled,
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Text("Cancel")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(
                        modifier = Modifier.testTag("${testTagId}-capture-submit"),
                        onClick = {
                            if (text.isEmpty() && paths.isEmpty()) {
                                if (cleared) onCaptured(null)
                            } else {
                                signatureSize?.let {
                                    // Float size is cut to whole pixels; for example, a 1080.6 ×
                                    // 525.0 canvas gives a 1080 × 525 bitmap.
                                    val width = it.width.toInt()
                                    val height = it.height.toInt()
                                    // CanvasDrawScope draws offscreen into bmp through a Canvas
                                    // that wraps it, with left-to-right layout fixed, so the
                                    // result does not depend on the screen.
                                    val canvasDrawScope = CanvasDrawScope()
                                    val bmp = ImageBitmap(width, height)
                                    val canvas = Canvas(bmp)
                                    canvasDrawScope.draw(
                                        density = density,
                                        layoutDirection = LayoutDirection.Ltr,
                                        canvas = canvas,
                                        size = Size(width.toFloat(), height.toFloat())
                                    ) {
                                        drawSignature(this, measurer, style, paths, points, text, color)
                                    }
                                    // The bytes from toByteArray are base64-encoded and labelled
                                    // as PNG in the data URI passed to onCaptured.
                                    val image = toByteArray(bmp)
                                    onCaptured("data:image/png;base64," + Base64.encode(image))
                                }
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Text("Submit")
                    }
                }
            }
        }
    }
}

/**
 * Two-step delete: the first tap only sets deleting through onDelete, and the Cancel and Confirm
 * buttons appear until one of them resets it.
 */
@Composable
private fun DeleteOption(
    deleting: Boolean,
    onDelete: () -> Unit,
    onCanceled: () -> Unit,
    onConfirm: () -> Unit,
    testTagId: String
) {
    if (!deleting) {
        IconButton(
            onClick = onDelete,
            modifier = Modifier.testTag("${testTagId}-capture-delete")
        ) {
            Text("Delete", fontSize = 10.sp)
        }
    } else {
        OutlinedButton(
            onClick = onCanceled,
            modifier = Modifier.testTag("${testTagId}-capture-delete-cancel"),
            shape = RoundedCornerShape(8.dp)
        ) {
            Text("Cancel")
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Red text marks Confirm as the button that removes the image, strokes and text.
        OutlinedButton(
            onClick = onConfirm,
            modifier = Modifier
                .testTag("${testTagId}-capture-delete-confirm"),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color.Red
            )
        ) {
            Text("Confirm")
        }
    }
}

/**
 * The first point starts the path with moveTo and each later point adds a straight segment; an
 * empty list gives an empty path, and a single point gives only a move with no visible line.
 */
private fun toPath(points: List<Offset>): Path = Path().also { path ->
    points.forEachIndexed { i, point ->
        if (i == 0) {
            path.moveTo(point.x, point.y)
        } else {
            path.lineTo(point.x, point.y)
        }
    }
}

/**
 * Draws either the text centred in the scope or the strokes, never both, so the dialog preview and
 * the submitted bitmap use the same rules.
 */
private fun drawSignature(
    drawScope: DrawScope,
    measurer: TextMeasurer,
    style: TextStyle,
    paths: List<Path>,
    points: List<Offset>,
    text: String,
    color: Color
) {
    if (text.isNotEmpty()) {
        // Measured with the same style each time, so the measured size matches what drawText then
        // lays out.
        val textSize = measurer.measure(text, style).size
        // Halving the leftover space centres the text; for a 1000 × 500 scope and 400 × 100 text,
        // the position is (300, 200).
        val pos =
            (Offset(
                x = drawScope.size.width - textSize.width,
                y = drawScope.size.height - textSize.height,
            ) / 2f)
        drawScope.drawText(measurer, text, pos, style)
    } else {
        // Adds the stroke still in progress to the list so it is drawn live; at submit time points
        // is normally empty, which adds only an empty path.
        for (p in paths.plus(toPath(points))) {
            // Each stroke is drawn at half opacity with a 4 px line, in the preview and in the
            // bitmap alike.
            drawScope.drawPath(p, color, alpha = 0.5f, style = Stroke(width = 4f))
        }
    }
}
