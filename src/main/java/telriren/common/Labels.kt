/*
 * Parses "#rrggbb" into an opaque colour, so "#ff8800" gives 0xFFFF8800, and supplies the Cancel
 * and Submit labels.
 */
package telriren.common

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** A hex colour such as "#ff8800". */
fun String.toColor(): Color = Color(removePrefix("#").toLong(16) or 0xFF000000)

@Composable
fun cancelLabel() = Text("Cancel")

@Composable
fun submitLabel() = Text("Submit")
