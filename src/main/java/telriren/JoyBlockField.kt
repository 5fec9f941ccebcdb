/*
 * Shows one block field as a full-width line of text that animates in and out as the editor's
 * hidden value changes. An optional FieldPosition supplies styling as plain strings and numbers,
 * and private helpers turn these into Compose colour, weight, case and alignment. Each missing or
 * unrecognised setting falls back to a default, so a null position still renders plain text.
 */
package telriren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cinematic.watchAsState

import telriren.editors.BlockFieldEditor

@Composable
fun JoyBlockField(editor: BlockFieldEditor, position: FieldPosition?) {
    val hidden = editor.hidden.watchAsState()
    AnimatedVisibility(!hidden) {
        val field = editor.field
        Column(Modifier.testTag(field.id).fillMaxWidth()) {
            // Falls back to LocalContentColor when position, fontColor, or toColor's parse is
            // null.
            val color = position?.fontColor?.let { toColor(it) } ?: LocalContentColor.current
            val fontWeight = position?.fontWeight?.let { toFontWeight(it) }
            // Size defaults to 12.sp and is reused as lineHeight below, so a fontSize of 16 gives
            // 16.sp lines with no extra leading.
            val fontSize = position?.fontSize?.sp ?: 12.sp

            // A null value renders as an empty string, which still takes up one row and its
            // spacer.
            val text = field.value?.let { applyTransform(it, position?.textTransform) } ?: ""
            // Ellipsis mode forces one line; otherwise text clips and may wrap without limit.
            val ellipsis = position?.textOverflow == "elipsis"
            val align = toAlign(position?.textAlign)
            Text(
                text = text,
                Modifier.fillMaxWidth(),
                color = color,
                fontSize = fontSize,
                fontWeight = fontWeight,
                textAlign = align,
                lineHeight = fontSize,
                overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
                maxLines = if (ellipsis) 1 else Int.MAX_VALUE,
            )
            // Adds an 8dp gap under every visible field.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Drops one leading '#' and reads the first three two-digit hex pairs, so "#ff8800" gives r=255,
 * g=136, b=0, and any further pairs are ignored. A missing pair or one that isn't hex returns null,
 * and the caller falls back to LocalContentColor.
 */
private fun toColor(s: String): Color? {
    val pairs = s.replaceFirst("#", "").chunked(2)
    val r = pairs.getOrNull(0)?.toIntOrNull(16) ?: return null
    val g = pairs.getOrNull(1)?.toIntOrNull(16) ?: return null
    val b = pairs.getOrNull(2)?.toIntOrNull(16) ?: return null
    return Color(r, g, b)
}

/**
 * Only "bold", in any case, gives Bold; null leaves Text's default weight.
 */
private fun toFontWeight(s: String): FontWeight? {
    return if (s.lowercase() == "bold") FontWeight.Bold else null
}

/**
 * Matches case-insensitively, so "UpperCase" works; null or unknown values return the text
 * unchanged.
 */
private fun applyTransform(text: String, transform: String?): String {
    return when (transform?.lowercase()) {
        "uppercase" -> text.uppercase()
        "lowercase" -> text.lowercase()
        else -> text
    }
}

/**
 * Null or unknown values give Left, the same as "left".
 */
private fun toAlign(s: String?): TextAlign {
    return when (s?.lowercase()) {
        "left" -> TextAlign.Left
        "center" -> TextAlign.Center
        "right" -> TextAlign.Right
        else -> TextAlign.Left
    }
}
