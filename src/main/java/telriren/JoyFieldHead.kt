/*
 * Draws a field's heading as its title followed, 4 dp apart, by its tip. Both JoyTitle overloads
 * go through JoyRawTitle; the one taking a plain string never marks the title required.
 */
package telriren

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import telriren.fields.Field

/** A field's title with its tip. */
@Composable
fun JoyFieldHead(field: Field) {
    // Centred vertically so the tip lines up with the title text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        JoyTitle(field)
        Spacer(Modifier.width(4.dp))
        JoyTip(field)
    }
}

@Composable
fun JoyTitle(field: Field, modifier: Modifier = Modifier) = JoyRawTitle(field.title, field.required, modifier)

@Composable
fun JoyTitle(title: String, modifier: Modifier = Modifier) = JoyRawTitle(title, false, modifier)

/** The title in bold, with a red "*" when the field is required. */
@Composable
fun JoyRawTitle(title: String, required: Boolean, modifier: Modifier = Modifier) {
    // Bold covers the whole text. A required field named Name shows "Name *", with only " *" in
    // red.
    val text = buildAnnotatedString {
        append(title)
        if (required) withStyle(SpanStyle(color = Color.Red)) { append(" *") }
    }
    Text(text, modifier, fontWeight = FontWeight.Bold)
}
