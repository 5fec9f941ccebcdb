package telriren.utils

import androidx.compose.ui.graphics.Color

/** A choice of a select or dropdown field; a deleted one is never shown. */
data class Option(val id: String, val value: String, val deleted: Boolean = false)

/** A choice of a table column; [color] is a hex colour such as "#ff8800". */
data class Option2(val id: String, val value: String, val color: String? = null)

/** A file attached to an image field. */
data class Attachment(val url: String)

/** The colours of chart lines, taken in turn. */
val chartColors = listOf(Color(0xFF3B82F6), Color(0xFFEF4444), Color(0xFF10B981), Color(0xFFF59E0B), Color(0xFF8B5CF6))
