/*
 * When showUnsupportedFields is true, shows the field's title after a yellow "! " marker;
 * otherwise it composes nothing.
 */
package telriren

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import telriren.fields.Field

@Composable
fun JoylessField(field: Field, showUnsupportedFields: Boolean) {
    if (showUnsupportedFields) {
        val annotatedString = buildAnnotatedString {
            withStyle(style = SpanStyle(color = Color.Yellow)) {
                append("! ")
            }
            // The title is appended outside the style, so it keeps the default text color.
            append(field.title)
        }
        Text(text = annotatedString)
    }
}
